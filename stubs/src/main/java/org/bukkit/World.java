// Stand-in for the Bukkit API type org.bukkit.World: a world's entities and loaded chunks in memory; its game time and
// item entities are kept in level.dat over a restart.
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.yaml.snakeyaml.Yaml;

public class World {
    private final String name;
    private final File folder;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<List<Integer>, Chunk> chunks = new HashMap<>();
    private final Set<Chunk> loadedChunks = new LinkedHashSet<>();
    private long gameTime;

    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() { return name; }
    public File getWorldFolder() { return folder; }
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    public long getGameTime() { return gameTime; }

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

    /** One server tick: the game time advances, and items in loaded chunks age and are picked up. */
    public void tick() {
        gameTime++;
        for (Entity entity : getEntities()) {
            if (entity instanceof Item item && item.isValid()) item.tick();
        }
    }

    /** Reads the game time and the item entities, with their data, from level.dat when it is there. */
    public void load() {
        File file = new File(folder, "level.dat");
        if (!file.exists()) return;
        Map<?, ?> level;
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            level = new Yaml().load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        gameTime = ((Number) level.get("Time")).longValue();
        for (Object each : level.get("Items") instanceof List<?> list ? list : List.of()) {
            Map<?, ?> saved = (Map<?, ?>) each;
            Item item = new Item(UUID.fromString((String) saved.get("id")), new Location(this, (Double) saved.get("x"), (Double) saved.get("y"),
                    (Double) saved.get("z")), new ItemStack(Material.valueOf((String) saved.get("type")), (Integer) saved.get("amount")));
            item.setGlowing((Boolean) saved.get("glowing"));
            PersistentDataContainer data = item.getPersistentDataContainer();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) saved.get("data")).entrySet()) {
                NamespacedKey key = NamespacedKey.fromString((String) entry.getKey());
                String value = (String) entry.getValue();
                switch (value.charAt(0)) {
                    case 'B' -> data.set(key, PersistentDataType.BYTE, Byte.valueOf(value.substring(1)));
                    case 'L' -> data.set(key, PersistentDataType.LONG, Long.valueOf(value.substring(1)));
                    default -> data.set(key, PersistentDataType.STRING, value.substring(1));
                }
            }
            addEntity(item);
        }
    }

    /** Writes level.dat: the name, the game time and the item entities, each data value led by B, L or S for its type. */
    public void save() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (!(entity instanceof Item item)) continue;
            Map<String, Object> data = new LinkedHashMap<>();
            PersistentDataContainer container = item.getPersistentDataContainer();
            for (NamespacedKey key : container.getKeys()) {
                Byte b = container.get(key, PersistentDataType.BYTE);
                Long l = container.get(key, PersistentDataType.LONG);
                data.put(key.toString(), b != null ? "B" + b : l != null ? "L" + l : "S" + container.get(key, PersistentDataType.STRING));
            }
            Location at = item.getLocation();
            items.add(Map.of("id", item.getUniqueId().toString(), "x", at.getX(), "y", at.getY(), "z", at.getZ(), "type",
                    item.getItemStack().getType().name(), "amount", item.getItemStack().getAmount(), "glowing", item.isGlowing(), "data", data));
        }
        Map<String, Object> level = new LinkedHashMap<>();
        level.put("LevelName", name);
        level.put("Time", gameTime);
        if (!items.isEmpty()) level.put("Items", items);
        try {
            Files.writeString(new File(folder, "level.dat").toPath(), new Yaml().dump(level));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
