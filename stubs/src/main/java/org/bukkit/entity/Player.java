// Stand-in for the Bukkit API type org.bukkit.entity.Player: a player who holds no permission.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class Player extends LivingEntity implements CommandSender {
    private final List<ItemStack> inventory = new ArrayList<>();

    /** Joins with the offline-mode UUID of the name. */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, location);
    }

    public List<ItemStack> getInventory() { return inventory; }

    @Override
    public boolean hasPermission(String permission) { return false; }

    @Override
    public void sendMessage(String message) { System.out.println("[to " + getName() + "] " + message.replaceAll("§.", "")); }
}
