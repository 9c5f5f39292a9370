// Stand-in for the Bukkit API type org.bukkit.Material: AIR and a handful of item kinds.
package org.bukkit;

public enum Material {
    AIR, DIAMOND, DIRT, STONE, IRON_INGOT, GOLD_INGOT, BREAD, DIAMOND_SWORD;

    public boolean isAir() { return this == AIR; }
}
