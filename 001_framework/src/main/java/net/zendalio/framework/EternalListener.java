/*
 * Keeps items dropped on a player's death lying on the ground as tagged eternal drops that cannot
 * despawn naturally and can be limited to their owner, then removes them once a configured
 * lifetime is used up. Age is measured in one of two modes: a global one, where a repeating task
 * compares each item's stored creation tick with the plugin's current tick through a tick-ordered
 * index, and a loaded-chunk one, where each item carries its own timer that only grows while its
 * chunk is loaded. Item persistent data is the lasting record. The in-memory sets are rebuilt from
 * it on chunk load and by the full-world cleanup that reloadState runs before restarting the
 * timer.
 */
package net.zendalio.framework;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Listener for death drops, despawn, pickup, removal and chunk events, plus the timer task that
 * ages eternal items.
 */
public class EternalListener implements Listener {
    private final Framework plugin;
    /**
     * The presence of this byte flag is the single test for whether an item entity is an eternal
     * drop.
     */
    private final NamespacedKey eternalKey;
    /**
     * Plugin tick at which the item was dropped, read in global mode to compute its age.
     */
    private final NamespacedKey creationTimeKey;
    private final NamespacedKey ownerKey;
    /**
     * Ticks the item has spent in loaded chunks, advanced by tickLoadedItems in loaded-chunk mode.
     */
    private final NamespacedKey timeKey;
    private final NamespacedKey colorKey;

    /**
     * Global-mode tracking. addEternalItem and removeEternalItem keep this map and itemsByCreation
     * in step, and both are indexed only while the lifetime is positive.
     */
    private final Map<UUID, EternalItemData> eternalItems = new ConcurrentHashMap<>();
    // Map of creation tick -> set of item UUIDs, ordered by tick
    private final ConcurrentSkipListMap<Long, Set<UUID>> itemsByCreation = new ConcurrentSkipListMap<>();
    /**
     * UUIDs of eternal items whose chunk is loaded, used by tickLoadedItems. It is touched from
     * event handlers and the timer task.
     */
    private final Set<UUID> loadedEtItems = new HashSet<>();

    /**
     * Handle of the running timer, or null when no checker is active.
     */
    private BukkitTask expirationTask;

    public EternalListener(Framework plugin) {
        this.plugin = plugin;
        this.eternalKey = new NamespacedKey(plugin, "eternal_death_drop");
        this.creationTimeKey = new NamespacedKey(plugin, "creation_time");
        this.ownerKey = new NamespacedKey(plugin, "eternal_owner");
        this.timeKey = new NamespacedKey(plugin, "eternal_time");
        this.colorKey = new NamespacedKey(plugin, "eternal_color");
    }

    /**
     * Cancels any existing timer first so two never run at once. Each run calls both checks, but
     * each returns early outside its own mode, so only one of them does work.
     */
    public void startExpirationChecker() {
        stopExpirationChecker();
        if (!plugin.isEnabled() || plugin.getEternalLifetimeTicks() <= 0) return;

        plugin.getLogger().info("Starting expiration checker (every " + plugin.getTimeBeetweenChecks() + " ticks)");
        // The first run comes after one full period, then repeats every period.
        expirationTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkExpiredItems();
                tickLoadedItems();
            }
        }.runTaskTimer(plugin, plugin.getTimeBeetweenChecks(), plugin.getTimeBeetweenChecks());
    }

    /**
     * Safe to call repeatedly. It logs only when a task was actually cancelled.
     */
    public void stopExpirationChecker() {
        if (expirationTask != null) {
            expirationTask.cancel();
            expirationTask = null;
            plugin.getLogger().info("Expiration checker stopped.");
        }
    }

    /**
     * Clears the index before the cleanup so the cleanup rebuilds it from item data with the
     * current settings. If the feature is disabled, tracking stays empty and no timer starts.
     */
    public void reloadState() {
        stopExpirationChecker();
        eternalItems.clear();
        itemsByCreation.clear();
        if (!plugin.isEternalItemsEnabled()) return;

        cleanupAllExpiredItems();
        startExpirationChecker();
    }
    // Tick loaded items if the config option is enabled
    private void tickLoadedItems() {
        if (!plugin.doItemsTickOnlyInLoadedChunks()) return;
        Set<UUID> remove = new HashSet<>();
        // Iterates a copy, so the tracked set can change while items are removed without breaking
        // the loop.
        for (UUID itemId : new ArrayList<>(loadedEtItems)) {
            // A null result means the entity is no longer available, so its UUID is dropped from
            // the set.
            Entity entity = Bukkit.getServer().getEntity(itemId);
            if (entity == null) {
                remove.add(itemId);
                continue;
            }
            // Only item UUIDs are ever added to this set, so the cast holds.
            Item item = (Item)entity;
            PersistentDataContainer container = item.getPersistentDataContainer();
            Long timer = container.get(timeKey, PersistentDataType.LONG);
            if (timer == null) timer = 0L;
            // With a lifetime of 6000 and a period of 20, the timer reads 20 times (k minus 1) on
            // run k, so the item is removed on run 301.
            if (timer >= plugin.getEternalLifetimeTicks()) {
                item.remove();
                remove.add(itemId);
                continue;
            }
            // Adds one period per run rather than the exact elapsed ticks.
            container.set(timeKey,PersistentDataType.LONG,(timer+plugin.getTimeBeetweenChecks()));
        }
        for (UUID uuid : remove) loadedEtItems.remove(uuid);
    }

    // Check for expired items and remove them if configured
    private void checkExpiredItems() {
        if (!plugin.isEternalItemsEnabled()) return;

        final int lifetimeTicks = plugin.getEternalLifetimeTicks();
        if (lifetimeTicks <= 0) return;
        // Global mode only. In loaded-chunk mode, tickLoadedItems handles expiry.
        if (plugin.doItemsTickOnlyInLoadedChunks()) return;

        final long currentTick = plugin.getCurrentTick();
        // With the current tick at 10000 and a lifetime of 6000, the threshold is 4000, so every
        // bucket up to and including tick 4000 holds items aged at least 6000.
        final long threshold = currentTick - lifetimeTicks;

        // Get all creation ticks <= threshold (oldest items)
        final NavigableMap<Long, Set<UUID>> expiredMap = itemsByCreation.headMap(threshold, true);
        if (expiredMap.isEmpty()) return;

        // Collect all expired UUIDs
        final List<UUID> toRemove = new ArrayList<>();
        for (Set<UUID> uuidSet : expiredMap.values()) {
            for (UUID uuid : uuidSet) {
                EternalItemData data = eternalItems.get(uuid);
                if (data == null) continue;

                Entity entity = Bukkit.getEntity(uuid);
                // Items that are unloaded or invalid are skipped but stay indexed, so later runs
                // or onChunkLoad deal with them.
                if (entity instanceof Item item && item.isValid() &&
                        item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) {
                    toRemove.add(uuid);
                }
            }
        }

        // Remove from map + world
        for (UUID uuid : toRemove) {
            removeEternalItem(uuid);
            Entity entity = Bukkit.getEntity(uuid);
            if (entity instanceof Item item) {
                item.getPersistentDataContainer().remove(eternalKey);
                item.remove();
            }
        }
    }
    /**
     * An unknown UUID is a no-op. An emptied bucket is deleted so headMap does not keep returning
     * empty sets.
     */
    public void removeEternalItem(UUID uuid) {
        EternalItemData data = eternalItems.remove(uuid);
        if (data != null && plugin.getEternalLifetimeTicks() > 0) {
            Set<UUID> set = itemsByCreation.get(data.creationTick);
            if (set != null) {
                set.remove(uuid);
                if (set.isEmpty()) itemsByCreation.remove(data.creationTick);
            }
        }
    }

    private void addEternalItem(UUID uuid, EternalItemData data) {
        // putIfAbsent keeps the first creation tick when a UUID is added twice. The map entry is
        // stored even when the lifetime is not positive, but only indexed by tick when it is.
        if (eternalItems.putIfAbsent(uuid, data) == null &&
                plugin.getEternalLifetimeTicks() > 0) {
            itemsByCreation.computeIfAbsent(data.creationTick, k -> ConcurrentHashMap.newKeySet())
                    .add(uuid);
        }
    }

    /**
     * Runs last among death handlers, takes the final drop list and spawns each stack itself so it
     * can be tagged.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!plugin.isEternalItemsEnabled()) return;

        final Player player = event.getEntity();
        final UUID playerId = player.getUniqueId();
        Location deathLoc = player.getLocation();
        if (deathLoc == null) {
            plugin.getLogger().warning("Player location is null on death for " + player.getName() + ". Using world spawn as fallback.");
            deathLoc = player.getWorld().getSpawnLocation();
        }
        final int lifetimeTicks = plugin.getEternalLifetimeTicks();

        // Copied before clearing, because clearing the event's list removes the default drops.
        final List<ItemStack> drops = new ArrayList<>(event.getDrops());
        event.getDrops().clear();

        Bukkit.getScoreboardManager().getMainScoreboard();

        for (ItemStack stack : drops) {
            if (stack == null || stack.getType().isAir()) continue;

            // Math.random() minus 0.5 lies in the range from -0.5 up to but not including 0.5, so
            // a spread of 2 gives an offset from -1 up to 1 on that axis. The vertical spread is
            // applied as a fixed raise.
            Item item = player.getWorld().dropItemNaturally(deathLoc.clone().add((Math.random() - 0.5) * plugin.getDeathItemSpreadX(), plugin.getDeathItemSpreadY(), (Math.random() - 0.5) * plugin.getDeathItemSpreadZ()), stack);
            if (item == null) {
                plugin.getLogger().warning("Failed to drop item " + stack.getType() + " on death. Skipping.");
                continue;
            }
            Location itemLoc = item.getLocation();
            Chunk ichunk = itemLoc.getChunk();
            if (itemLoc == null || ichunk == null) {
                plugin.getLogger().warning("Item chunk is null after death, using world spawn as fallback.");
                itemLoc = player.getWorld().getSpawnLocation();
                item.teleport(itemLoc);
                ichunk = itemLoc.getChunk();
            }
            // In loaded-chunk mode, the item starts ticking only if its chunk is in the plugin's
            // loaded-chunk set.
            if (plugin.doItemsTickOnlyInLoadedChunks() && plugin.getLoadedChunks().contains(new Framework.chunkCoords(ichunk))) {
                loadedEtItems.add(item.getUniqueId());
            }
            UUID uuid = item.getUniqueId();
            item.getPersistentDataContainer().set(eternalKey, PersistentDataType.BYTE, (byte) 1);
            item.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, playerId.toString());
            if (plugin.getDoItemsGlow())
                item.setGlowing(true);
            // The creation tick is written only when a lifetime applies. The per-item timer starts
            // at 0 only in loaded-chunk mode.
            long creationTick = plugin.getCurrentTick();
            if (lifetimeTicks > 0) {
                if (plugin.doItemsTickOnlyInLoadedChunks())
                    item.getPersistentDataContainer().set(timeKey, PersistentDataType.LONG, 0L);
                item.getPersistentDataContainer().set(creationTimeKey, PersistentDataType.LONG, creationTick);
            }

            Framework.chunkCoords coords = new Framework.chunkCoords(itemLoc.getChunk().getX(), itemLoc.getChunk().getZ());
            // Indexed in both modes, but checkExpiredItems ignores the index in loaded-chunk mode.
            addEternalItem(uuid, new EternalItemData(creationTick, coords));
        }
    }

    @EventHandler
    public void onItemDespawn(ItemDespawnEvent event) {
        // Cancelling natural despawn leaves lifetime expiry or pickup as the ways the plugin ends
        // an eternal drop.
        if (event.getEntity().getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Recorded before the enabled check so the plugin's loaded-chunk set stays accurate even
        // with the feature off.
        plugin.getLoadedChunks().add(new Framework.chunkCoords(event.getChunk()));

        if (!plugin.isEternalItemsEnabled()) return;

        boolean tickOnlyInLoadedChunks = plugin.doItemsTickOnlyInLoadedChunks();
        final int lifetimeTicks = plugin.getEternalLifetimeTicks();
        final long currentTick = plugin.getCurrentTick();

        for (Entity entity : event.getChunk().getEntities()) {
            if (!(entity instanceof Item item)) continue;
            if (!item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) continue;
            // Added in both modes. In global mode tickLoadedItems returns early, so this set is
            // not used.
            loadedEtItems.add(item.getUniqueId());

            final UUID uuid = item.getUniqueId();

            Long creation = item.getPersistentDataContainer().get(creationTimeKey, PersistentDataType.LONG);
            String ownerStr = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            Long timer = null;

            // A missing timer is written as 0 so ticking can resume from it.
            if (tickOnlyInLoadedChunks && lifetimeTicks > 0) {
                timer = item.getPersistentDataContainer().get(timeKey, PersistentDataType.LONG);
                if (timer == null) {
                    timer = 0L;
                    item.getPersistentDataContainer().set(timeKey, PersistentDataType.LONG, 0L);
                }
            }

            // Re-apply data
            if (lifetimeTicks > 0 && creation == null) {
                creation = currentTick;
                item.getPersistentDataContainer().set(creationTimeKey, PersistentDataType.LONG, creation);
            }
            // An owner of "unknown" passes the owner check in onItemPickup, so anyone may take it.
            if (ownerStr == null) {
                item.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, "unknown");
            }
            if (plugin.getDoItemsGlow()) item.setGlowing(true);

            // Dont add invalid items
            Location loc = item.getLocation();
            if (loc == null || loc.getChunk() == null) continue;
            // If we arent doing ticking, we have to actually track the item
            if (!plugin.doItemsTickOnlyInLoadedChunks()) {
                // An item that aged out while its chunk was unloaded is removed on load. For
                // example, created at 1000 with a lifetime of 6000 and loaded at 8000, it is 7000
                // old and is removed. Otherwise it joins the index if it is not there yet.
                if (lifetimeTicks > 0 && creation != null && currentTick - creation >= lifetimeTicks) {
                    item.remove();
                } else if (lifetimeTicks > 0 && !eternalItems.containsKey(uuid)) {
                    addEternalItem(uuid, new EternalItemData(creation != null ? creation : currentTick,
                            new Framework.chunkCoords(loc.getChunk().getX(), loc.getChunk().getZ())));
                }
            } else {
                // The timer does not grow while unloaded, so only items already at the limit are
                // removed here.
                if (lifetimeTicks > 0 && timer >= lifetimeTicks) {
                    item.remove();
                    loadedEtItems.remove(uuid);
                }
            }
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // The global index is left untouched. Only loaded-chunk ticking stops for items in this
        // chunk.
        plugin.getLoadedChunks().remove(new Framework.chunkCoords(event.getChunk()));
        for (Entity item : event.getChunk().getEntities()) {
            if (item instanceof Item && item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) {
                loadedEtItems.remove(item.getUniqueId());
            }
        }
    }

    /**
     * Skips pickups that earlier handlers already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
        if (!plugin.isEternalItemsEnabled()) return;

        final LivingEntity entity;
        final Item item = event.getItem();

        if (!item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) return;

        final UUID uuid = item.getUniqueId();

        entity = event.getEntity();
        // Non-player pickups are blocked unless mobs are allowed. Even when allowed, they return
        // before the tags are stripped.
        if (!(entity instanceof Player player)) {
            if (!plugin.getCanMobs())
                event.setCancelled(true);
            return;
        }

        if (!plugin.getCanOthers()) {
            // The owner is either the owner UUID, "unknown", or null
            String ownerStr = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            // A null or "unknown" owner lets any player take the item.
            if (ownerStr != null && !ownerStr.equals("unknown") && !player.getUniqueId().toString().equals(ownerStr)) {
                event.setCancelled(true);
                return;
            }
        }

        // Once picked up whole, the item loses its eternal tags and is dropped from all tracking.
        // What does not fit stays on the ground as an eternal drop.
        if (event.getRemaining() > 0) return;
        // Only the eternal, creation and owner keys are removed here.
        item.getPersistentDataContainer().remove(eternalKey);
        item.getPersistentDataContainer().remove(creationTimeKey);
        item.getPersistentDataContainer().remove(ownerKey);

        // Reached only for a whole pickup, since a partial one returned above and stays tracked
        // with a smaller stack.
        loadedEtItems.remove(uuid);
        removeEternalItem(uuid);
    }

    @EventHandler
    public void onEntityRemove(EntityRemoveEvent event) {
        // Keeps both tracking structures in step whenever a tagged item entity is removed from the
        // world.
        if (!(event.getEntity() instanceof Item item)) return;
        if (item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) {
            removeEternalItem(item.getUniqueId());
            loadedEtItems.remove(item.getUniqueId());
        }
    }
    /**
     * Lets other code test for the eternal tag without access to the key.
     */
    public boolean hasEternalKey(Item item) {
        return item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE);
    }

    /**
     * Scans the item entities currently present in every world, repairs missing tags, removes
     * expired items and rebuilds tracking for the rest.
     */
    public void cleanupAllExpiredItems() {
        if (!plugin.isEternalItemsEnabled()) return;

        final int lifetimeTicks = plugin.getEternalLifetimeTicks();
        // Because of this return, every lifetimeTicks > 0 check below is always true.
        if (lifetimeTicks < 1) return;
        final long currentTick = plugin.getCurrentTick();

        for (World world : Bukkit.getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                if (!item.getPersistentDataContainer().has(eternalKey, PersistentDataType.BYTE)) continue;

                final UUID uuid = item.getUniqueId();
                Long creation = item.getPersistentDataContainer().get(creationTimeKey, PersistentDataType.LONG);
                String ownerStr = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                Long timer = null;

                // Loaded-chunk mode: expired items are removed, and the rest join loadedEtItems
                // only if their chunk is in the plugin's loaded-chunk set.
                if (plugin.doItemsTickOnlyInLoadedChunks()) {
                    timer = item.getPersistentDataContainer().get(timeKey, PersistentDataType.LONG);
                    Location loc = item.getLocation();
                    if (timer == null) {
                        timer = 0L;
                        item.getPersistentDataContainer().set(timeKey, PersistentDataType.LONG, 0L);
                    }
                    if (lifetimeTicks > 0 && timer < lifetimeTicks) {
                        Framework.chunkCoords coords = new Framework.chunkCoords(loc.getChunk().getX(), loc.getChunk().getZ());
                        if (plugin.getLoadedChunks().contains(coords)) loadedEtItems.add(uuid);
                    }
                    if (timer >= lifetimeTicks) {
                        item.remove();
                        loadedEtItems.remove(uuid);
                        continue;
                    }
                }

                // Two different checks depending if we are ticking only in loaded chunks
                if (lifetimeTicks > 0 && creation == null) {
                    creation = currentTick;
                    item.getPersistentDataContainer().set(creationTimeKey, PersistentDataType.LONG, creation);
                }
                if (ownerStr == null) {
                    item.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, "unknown");
                }

                Location loc = item.getLocation();
                if (loc == null || loc.getChunk() == null) continue;

                // Global mode applies the same age rule as onChunkLoad, using the stored creation
                // tick.
                if (!plugin.doItemsTickOnlyInLoadedChunks()) {
                    if (lifetimeTicks > 0 && creation != null && currentTick - creation >= lifetimeTicks) {
                        item.remove();
                    } else if (lifetimeTicks > 0 && !eternalItems.containsKey(uuid)) {
                        addEternalItem(uuid, new EternalItemData(creation != null ? creation : currentTick,
                                new Framework.chunkCoords(loc.getChunk().getX(), loc.getChunk().getZ())));
                    }
                } else if (timer >= lifetimeTicks) {
                    item.remove();
                }
            }
        }
    }

    /**
     * Drops only in-memory state. Tags in item persistent data carry each item's state to the next
     * start.
     */
    public void shutdown() {
        stopExpirationChecker();
        eternalItems.clear();
        itemsByCreation.clear();
    }

    /**
     * Index entry for one item. creationTick locates its bucket in itemsByCreation when the item
     * is removed.
     */
    private static class EternalItemData {
        final long creationTick;
        final Framework.chunkCoords chunkCoords;
        EternalItemData(long creationTick, Framework.chunkCoords chunkCoords) {
            this.creationTick = creationTick;
            this.chunkCoords = chunkCoords;
        }
    }
}
