// Stand-in for the Bukkit API type org.bukkit.entity.Entity: an entity with a UUID, a place and persistent data.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID id;
    private final String name;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private boolean removed;
    private boolean glowing;

    public Entity(UUID id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isDead() { return removed; }

    /** False once removed, and while its chunk is not loaded. */
    public boolean isValid() { return !removed && getWorld().isChunkLoaded(location.getChunk()); }

    public boolean teleport(Location target) {
        World from = getWorld();
        from.removeEntity(this);
        location = target.clone();
        getWorld().addEntity(this);
        if (this instanceof Player) {
            from.updateChunks();
            getWorld().updateChunks();
        }
        return true;
    }

    /** Takes the entity out of its world and fires EntityRemoveEvent at once. */
    public void remove() {
        if (removed) return;
        removed = true;
        getWorld().removeEntity(this);
        Bukkit.getServer().getPluginManager().callEvent(new EntityRemoveEvent(this));
    }
}
