package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs a part in the stand-in server, started in the test's working directory, as its console and players
 * use it; what the server prints is kept in out.
 */
public abstract class PluginTest {
    private static final PrintStream STDOUT = System.out;
    protected final ByteArrayOutputStream out = new ByteArrayOutputStream();
    protected StandInServer server;
    protected JavaPlugin plugin;
    protected World world;
    private final String folder;

    protected PluginTest(String pluginName) {
        folder = "plugins/" + pluginName + "/";
    }

    @BeforeEach
    void clean() throws IOException {
        for (String dir : List.of("plugins", "world", "world_nether", "world_the_end")) {
            if (!Files.exists(Path.of(dir))) continue;
            try (Stream<Path> walk = Files.walk(Path.of(dir))) {
                walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void stop() {
        server.stop();
        System.setOut(STDOUT);
    }

    /** Starts the server with the part loaded; config lines, when given, are its config.yml. */
    protected void start(String... config) throws IOException {
        server = new StandInServer(new File("").getAbsoluteFile());
        world = server.getWorlds().get(0);
        if (config.length > 0) {
            Files.createDirectories(Path.of(folder));
            Files.write(Path.of(folder + "config.yml"), List.of(config));
        }
        plugin = server.load(getClass().getClassLoader());
    }

    protected void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    /** Steve, his inventory full but for room for 2 diamonds, stands at 100 64 100 for 10 ticks. */
    protected void stevePicksUpWithRoomForTwoDiamonds() {
        for (int i = 0; i < 35; i++) run("give Steve stone 64");
        run("give Steve diamond 62", "tp Steve 100 64 100", "tick sprint 10");
    }

    protected List<Item> items() {
        return world.getEntities().stream().filter(Item.class::isInstance).map(Item.class::cast).toList();
    }

    protected <T> T tag(Item item, String key, PersistentDataType<T> type) {
        return item.getPersistentDataContainer().get(new NamespacedKey(plugin, key), type);
    }

    protected File file(String path) {
        return new File(folder + path);
    }

    protected String[] zips(String category, String worldName) {
        String[] names = file(category + "/" + worldName).list((dir, name) -> name.endsWith(".zip"));
        Arrays.sort(names);
        return names;
    }

    /** Ticks, giving the asynchronous backups time, until done holds or 10 seconds pass. */
    protected void tickUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            server.tick();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
