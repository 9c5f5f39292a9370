// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityRemoveEvent: an entity left its world.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityRemoveEvent {
    private final Entity entity;

    public EntityRemoveEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
