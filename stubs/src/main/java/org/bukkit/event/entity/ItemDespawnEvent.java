// Stand-in for the Bukkit API type org.bukkit.event.entity.ItemDespawnEvent: an item reached its despawn age.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemDespawnEvent {
    private final Item item;
    private boolean cancelled;

    public ItemDespawnEvent(Item item) { this.item = item; }

    public Item getEntity() { return item; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
