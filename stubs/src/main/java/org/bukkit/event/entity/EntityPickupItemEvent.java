// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityPickupItemEvent: a living entity is about to pick up an item.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityPickupItemEvent implements Cancellable {
    private final LivingEntity entity;
    private final Item item;
    private final int remaining;
    private boolean cancelled;

    /** Remaining is the amount that does not fit and stays on the ground. */
    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) {
        this.entity = entity;
        this.item = item;
        this.remaining = remaining;
    }

    public LivingEntity getEntity() { return entity; }
    public Item getItem() { return item; }
    public int getRemaining() { return remaining; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
