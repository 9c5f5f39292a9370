// Stand-in for the Bukkit API type org.bukkit.World: a world's entities and loaded chunks in memory.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final File folder;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<List<Integer>, Chunk> chunks = new HashMap<>();
    private final Set<Chunk> loadedChunks = new LinkedHashSet<>();

    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() { return name; }
    public File getWorldFolder() { return folder; }
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }

    /** Spawns the stack exactly at the location; it can be picked up after 10 ticks. */
    public Item dropItemNaturally(Location location, ItemStack stack) {
        Item item = new Item(location, stack);
        addEntity(item);
        return item;
    }

    /** A new collection of the entities of that class in loaded chunks. */
    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.isValid()) found.add(type.cast(entity));
        }
        return found;
    }

    /** Every entity of this world, in loaded chunks or not. */
    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public void addEntity(Entity entity) { entities.put(entity.getUniqueId(), entity); }
    public void removeEntity(Entity entity) { entities.remove(entity.getUniqueId()); }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(List.of(x, z), key -> new Chunk(this, x, z));
    }

    public Chunk[] getLoadedChunks() { return loadedChunks.toArray(new Chunk[0]); }
    public boolean isChunkLoaded(Chunk chunk) { return loadedChunks.contains(chunk); }

    /** Loads the chunks that players stand in and unloads the others, firing their events. */
    public void updateChunks() {
        Set<Chunk> wanted = new LinkedHashSet<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player) wanted.add(entity.getLocation().getChunk());
        }
        for (Chunk chunk : wanted) {
            if (loadedChunks.add(chunk)) Bukkit.getServer().getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        for (Chunk chunk : getLoadedChunks()) {
            if (wanted.contains(chunk)) continue;
            Bukkit.getServer().getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
            loadedChunks.remove(chunk);
        }
    }

    /** One server tick: items in loaded chunks age and are picked up. */
    public void tick() {
        for (Entity entity : getEntities()) {
            if (entity instanceof Item item && item.isValid()) item.tick();
        }
    }
}
