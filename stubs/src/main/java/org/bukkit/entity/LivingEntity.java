// Stand-in for the Bukkit API type org.bukkit.entity.LivingEntity: a player or a mob.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(UUID id, String name, Location location) {
        super(id, name, location);
    }
}
