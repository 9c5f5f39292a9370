package net.zendalio.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps a player's death drops on the ground by tagging each dropped entity with a byte under
 * eternalKey. With a finite lifetime it also stores a creation tick, so expiry can be checked
 * again after chunk loads or a restart.
 */
public class EternalListener implements Listener {

    private final Framework plugin;
    private final NamespacedKey eternalKey;
    private final NamespacedKey creationTimeKey;
    private final Map<UUID, Set<UUID>> playerDeathItems = new HashMap<>();
    private final Map<UUID, BukkitTask> removalTasks = new HashMap<>();
    // The server's tick counter starts at 0 on every start; adding the main world's game time,
    // which is saved with the world, keeps creation ticks stored before a restart comparable.
    private final long tickOffset = Bukkit.getWorlds().get(0).getGameTime() - Bukkit.getCurrentTick();

    public EternalListener(Framework plugin) {
        this.plugin = plugin;
        this.eternalKey = new NamespacedKey(plugin, "eternal_death_drop");
        this.creationTimeKey = new NamespacedKey(plugin, "creation_time");
    }

    /**
     * HIGHEST runs after the lower priorities, so the copied drops already include changes made by
     * other handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();

        // Get original drops before modification
        List<ItemStack> drops = new ArrayList<>(event.getDrops());
        // Clearing after the copy stops the server dropping the stacks itself; each one is dropped
        // again below and tagged.
        event.getDrops().clear(); // Prevent natural drops

        Location deathLoc = player.getLocation();
        Set<UUID> droppedItemIds = new HashSet<>();
        final int lifetimeTicks = plugin.getEternalLifetimeTicks();

        for (ItemStack stack : drops) {
            if (stack == null || stack.getType().isAir()) continue;

            // Slight random offset to avoid stacking
            Item item = player.getWorld().dropItemNaturally(
                    deathLoc.clone().add((Math.random() - 0.5) * 0.5, 0.2, (Math.random() - 0.5) * 0.5),
                    stack
            );

            // Mark as eternal death drop
            item.getPersistentDataContainer().set(eternalKey, PersistentDataType.BYTE, (byte) 1);

            // Zero means items never expire; loadConfiguration raises negative values to 0, so
            // this branch covers every non-positive setting.
            if (lifetimeTicks == 0) {
                // Infinite lifetime
                item.setWillAge(false);
                item.setUnlimitedLifetime(true);
            } else {
                // Finite lifetime: save the current tick as creation time
                item.setWillAge(false);
                // Natural despawn is off in both branches; finite expiry comes only from the task
                // below, onChunkLoad and cleanupAllExpiredItems.
                item.setUnlimitedLifetime(true);
                // The tick is stored on the entity so the age can be worked out again later. For
                // example, created at tick 1000 with a lifetime of 6000, the item is due at tick
                // 7000.
                long currentTick = Bukkit.getCurrentTick() + tickOffset;
                item.getPersistentDataContainer().set(creationTimeKey, PersistentDataType.LONG, currentTick);

                // Schedule removal after lifetimeTicks
                BukkitTask task = new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Remove task from map (garbage)
                        removalTasks.remove(item.getUniqueId());
                        // Check if item still exists (not picked up or removed)
                        if (item.isValid() && !item.isDead()) {
                            // Get creation time and check age again (in case of lag)
                            Long creation = item.getPersistentDataContainer().get(creationTimeKey, PersistentDataType.LONG);
                            if (creation != null) {
                                long age = Bukkit.getCurrentTick() + tickOffset - creation;
                                // If the age is still short, nothing is rescheduled; only a later
                                // chunk load or the startup scan can remove the item.
                                if (age >= lifetimeTicks) {
                                    item.remove();
                                }
                            }
                        }
                    }
                }.runTaskLater(plugin, lifetimeTicks);
                // Keyed by the item entity's UUID so pickup and chunk-load handling can cancel it.
                removalTasks.put(item.getUniqueId(), task);
            }
            droppedItemIds.add(item.getUniqueId());
        }

        // A later death of the same player replaces the earlier set.
        playerDeathItems.put(playerId, droppedItemIds);

        // Remove from map after a while to keep it small
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Drops the entry after 12000 ticks (10 minutes at 20 TPS), whether or not its items
            // are still on the ground.
            playerDeathItems.remove(playerId);
        }, 12000L);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        int lifetimeTicks = plugin.getEternalLifetimeTicks();
        // Without a lifetime there is no creation tick to compare, so the scan is skipped.
        if (lifetimeTicks <= 0) return; // infinite time → no need to check

        for (Entity entity : event.getChunk().getEntities()) {
            if (!(entity instanceof Item item)) continue;
            if (!item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) continue;

            // Get item creation time
            Long creation = item.getPersistentDataContainer().get(creationTimeKey, PersistentDataType.LONG);
            // Items tagged while the lifetime was 0 have no creation tick and never expire here.
            if (creation == null) continue;

            long age = Bukkit.getCurrentTick() + tickOffset - creation;
            if (age >= lifetimeTicks) {
                item.remove();
                // Remove scheduler task if exists
                BukkitTask task = removalTasks.remove(item.getUniqueId());
                if (task != null) task.cancel();
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
        // Only player pickups of the whole stack clear the tags; items picked up by mobs, and
        // what does not fit, keep them.
        if (!(event.getEntity() instanceof Player) || event.getRemaining() > 0) return;
        Item item = event.getItem();
        if (item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) {
            // Item was picked up – remove the eternal tag.
            item.getPersistentDataContainer().remove(eternalKey);
            item.getPersistentDataContainer().remove(creationTimeKey);
            item.setUnlimitedLifetime(false);
            item.setWillAge(true);

            // Cancel removal task if any
            BukkitTask task = removalTasks.remove(item.getUniqueId());
            if (task != null) task.cancel();

            // Remove from death items tracking
            for (Set<UUID> set : playerDeathItems.values()) {
                set.remove(item.getUniqueId());
            }
        }
    }

    public boolean hasEternalKey(Item item) {
        return item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE);
    }

    /**
     * Manual cleanup — useful if server restarts and we need to remove items immediately.
     */
    public void cleanupAllExpiredItems() {
        // Covers only entities in chunks loaded at call time; chunks loaded later go through
        // onChunkLoad.
        int lifetimeTicks = plugin.getEternalLifetimeTicks();
        if (lifetimeTicks <= 0) return;

        for (World world : Bukkit.getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                if (!item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) continue;
                Long creation = item.getPersistentDataContainer().get(creationTimeKey, PersistentDataType.LONG);
                if (creation == null) continue;
                long age = Bukkit.getCurrentTick() + tickOffset - creation;
                if (age >= lifetimeTicks) {
                    item.remove();
                    BukkitTask task = removalTasks.remove(item.getUniqueId());
                    if (task != null) task.cancel();
                }
            }
        }
    }

    // Clean up on disable
    public void shutdown() {
        // Items keep their tags, so after a restart expiry resumes through chunk loads and the
        // startup scan.
        for (BukkitTask task : removalTasks.values()) {
            task.cancel();
        }
        removalTasks.clear();
        playerDeathItems.clear();
    }
}
