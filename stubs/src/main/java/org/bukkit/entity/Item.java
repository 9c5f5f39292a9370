// Stand-in for the Bukkit API type org.bukkit.entity.Item: a dropped stack that ages and can be picked up.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;
    private int age;
    private int pickupDelay = 10;
    private boolean willAge = true;
    private boolean unlimitedLifetime;

    public Item(Location location, ItemStack stack) {
        this(UUID.randomUUID(), location, stack);
    }

    public Item(UUID id, Location location, ItemStack stack) {
        super(id, stack.getType().name(), location);
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack; }
    public void setWillAge(boolean willAge) { this.willAge = willAge; }
    public void setUnlimitedLifetime(boolean unlimited) { this.unlimitedLifetime = unlimited; }

    /**
     * One tick in a loaded chunk: ageing and despawn at 6000, then pickup by a living entity within 1.5 blocks. A player
     * holds 36 stacks of up to 64 and takes what fits; the rest stays on the ground.
     */
    public void tick() {
        if (pickupDelay > 0) pickupDelay--;
        if (willAge && ++age >= 6000 && !unlimitedLifetime) {
            ItemDespawnEvent despawn = new ItemDespawnEvent(this);
            Bukkit.getServer().getPluginManager().callEvent(despawn);
            if (!despawn.isCancelled()) {
                remove();
                return;
            }
            age = 0;
        }
        if (pickupDelay > 0) return;
        Location here = getLocation();
        for (Entity entity : getWorld().getEntities()) {
            Location there = entity.getLocation();
            if (!(entity instanceof LivingEntity living) || !living.isValid() || Math.abs(there.getX() - here.getX()) > 1.5
                    || Math.abs(there.getY() - here.getY()) > 1.5 || Math.abs(there.getZ() - here.getZ()) > 1.5) continue;
            int room = stack.getAmount();
            if (living instanceof Player player) {
                // Every free slot counts as room for 64, whatever the material, unlike the game's
                // per-material stack limit.
                room = 64 * (36 - player.getInventory().size());
                for (ItemStack held : player.getInventory()) if (held.getType() == stack.getType()) room += Math.max(0, 64 - held.getAmount());
                if (room <= 0) continue;
            }
            EntityPickupItemEvent pickup = new EntityPickupItemEvent(living, this, Math.max(0, stack.getAmount() - room));
            Bukkit.getServer().getPluginManager().callEvent(pickup);
            if (pickup.isCancelled()) continue;
            ItemStack taken = new ItemStack(stack.getType(), stack.getAmount() - pickup.getRemaining());
            // Only a player receives the items, as one entry that can exceed 64; for other living
            // entities they vanish, whereas in the game a mob keeps what it picks up.
            if (living instanceof Player player) player.getInventory().add(taken);
            System.out.println(living.getName() + " picked up " + taken);
            if (pickup.getRemaining() > 0) stack.setAmount(pickup.getRemaining());
            else remove();
            return;
        }
    }
}
