// Stand-in for the Bukkit API type org.bukkit.event.entity.PlayerDeathEvent: a player died with these drops.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent {
    private final Player player;
    private final List<ItemStack> drops;

    public PlayerDeathEvent(Player player, List<ItemStack> drops) {
        this.player = player;
        this.drops = drops;
    }

    public Player getEntity() { return player; }
    /** The stacks the server drops after the event; handlers may change the list. */
    public List<ItemStack> getDrops() { return drops; }
}
