// Stand-in for a Minecraft server that runs Bukkit plug-ins; the game itself is not rebuilt. It loads
// plugins/*.jar from its working directory, ticks 20 times a second, fires the events of the API stand-in
// and runs the console commands that README.md lists. Tests drive it in-process.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class StandInServer implements Server {
    private final File root;
    private final List<World> worlds = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<ClassLoader> classpathPlugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(String message) { System.out.println(message.replaceAll("§.", "")); }
    };
    private int tick;
    private volatile boolean running = true;

    /** A server in this folder, with its three worlds and plugins/. */
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            World world = new World(name, new File(root, name));
            world.getWorldFolder().mkdirs();
            world.load();
            worlds.add(world);
        }
        saveAll();
        new File(root, "plugins").mkdirs();
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File("").getAbsoluteFile());
        server.loadPlugins();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) input.add(line);
            } catch (IOException e) {
                System.out.println("Console closed: " + e.getMessage());
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done! Type a command; stop ends the server.");
        while (server.running) {
            long start = System.nanoTime();
            for (String line = input.poll(); line != null && server.running; line = input.poll()) {
                if (line.isBlank()) continue;
                try {
                    server.run(line);
                } catch (RuntimeException e) {
                    System.out.println("Error: " + e);
                }
            }
            if (server.running) server.tick();
            long rest = 50 - (System.nanoTime() - start) / 1_000_000;
            if (rest > 0) Thread.sleep(rest);
        }
    }

    /** Loads every plugins/*.jar, then the plug-ins loaded from a class path, and enables them. */
    public void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
                enable(loader, loader.findResource("plugin.yml"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ClassLoader loader : classpathPlugins) enable(loader, loader.getResource("plugin.yml"));
    }

    /** Loads and enables the plug-in whose plugin.yml and classes that class loader holds. */
    public JavaPlugin load(ClassLoader loader) {
        classpathPlugins.add(loader);
        return enable(loader, loader.getResource("plugin.yml"));
    }

    /**
     * Each plug-in is enabled as soon as its plugin.yml is read, in the order found; Bukkit first
     * loads them all, orders them by depend and softdepend, and enables them afterwards.
     */
    private JavaPlugin enable(ClassLoader loader, URL description) {
        YamlConfiguration yml;
        try (Reader reader = new InputStreamReader(description.openStream(), StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = yml.getString("name", null);
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        ConfigurationSection section = yml.getConfigurationSection("commands");
        // Only each command's usage is read from plugin.yml; aliases and permission are ignored
        // here, while Bukkit registers aliases and checks the permission before running the
        // command.
        for (String command : section == null ? List.<String>of() : section.getKeys(false)) {
            commands.put(command, new PluginCommand(command, section.getString(command + ".usage", "/" + command)));
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) loader.loadClass(yml.getString("main", null)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + name, e);
        }
        plugin.init(this, name, new File(root, "plugins" + File.separator + name), loader, commands);
        plugins.add(plugin);
        System.out.println("Enabling " + name);
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            System.out.println("Error enabling " + name);
            e.printStackTrace(System.out);
            disable(plugin);
        }
        return plugin;
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        System.out.println("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        plugin.setEnabled(false);
    }

    public void disablePlugins() {
        // Plug-ins are disabled in the order they were enabled; Bukkit disables them in reverse
        // order.
        for (JavaPlugin plugin : plugins) disable(plugin);
        plugins.clear();
    }

    /** Disables the plug-ins and saves the worlds, which a server started in the same folder loads again. */
    public void stop() {
        running = false;
        disablePlugins();
        saveAll();
    }

    /** One server tick: due tasks run, then items age and are picked up. */
    public void tick() {
        scheduler.tick(++tick);
        for (World world : worlds) world.tick();
    }

    /** Runs a console line as the console. */
    public void run(String line) { dispatchCommand(console, line); }

    public Player player(String name) {
        for (World world : worlds) {
            for (Player player : world.getEntitiesByClass(Player.class)) if (player.getName().equalsIgnoreCase(name)) return player;
        }
        throw new IllegalArgumentException("No player named " + name);
    }

    /** Runs a command line; one that ends in a Tab character prints its completions instead. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String body = line.stripLeading().replaceFirst("^/", "");
        boolean tab = body.endsWith("\t");
        String[] words = (tab ? body.substring(0, body.length() - 1) : body.strip()).split(" +", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = null;
        // When two enabled plug-ins declare the same label the last one wins here; in Bukkit the
        // first keeps the plain label and the other is reachable only as plugin:label.
        for (JavaPlugin plugin : plugins) if (plugin.isEnabled() && plugin.getCommand(label) != null) command = plugin.getCommand(label);
        if (command != null && tab) {
            TabCompleter completer = command.getTabCompleter();
            // With no completer the reply is empty here; Bukkit next tries the executor as a
            // TabCompleter and otherwise offers matching online player names.
            sender.sendMessage(String.join(" ", completer == null ? List.of() : completer.onTabComplete(sender, command, label, args)));
        } else if (command != null) {
            // The usage is sent as written; Bukkit replaces <command> in it with the label and
            // sends nothing when it is empty.
            if (!command.getExecutor().onCommand(sender, command, label, args)) sender.sendMessage(command.getUsage());
        } else if (!tab) {
            return builtin(sender, label, args);
        }
        return command != null;
    }

    private boolean builtin(CommandSender sender, String label, String[] args) {
        World world = worlds.get(0);
        switch (label) {
            case "join" -> {
                world.addEntity(new Player(args[0], world.getSpawnLocation()));
                world.updateChunks();
                System.out.println(args[0] + " joined the game");
            }
            case "give" -> {
                ItemStack stack = new ItemStack(Material.valueOf(args[1].toUpperCase(Locale.ROOT)), args.length > 2 ? Integer.parseInt(args[2]) : 1);
                player(args[0]).getInventory().add(stack);
                sender.sendMessage("Gave " + stack + " to " + args[0]);
            }
            case "tp" -> {
                Player player = player(args[0]);
                player.teleport(new Location(player.getWorld(), Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3])));
                sender.sendMessage("Teleported " + player.getName());
            }
            case "summon" -> {
                if (!args[0].equalsIgnoreCase("zombie")) throw new IllegalArgumentException("Only zombie can be summoned");
                Location at = new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
                LivingEntity zombie = new LivingEntity(UUID.randomUUID(), "Zombie", at);
                world.addEntity(zombie);
                sender.sendMessage("Summoned Zombie " + zombie.getUniqueId());
            }
            case "kill" -> kill(player(args[0]));
            case "tick" -> {
                if (!args[0].equals("sprint")) throw new IllegalArgumentException("Usage: tick sprint <ticks>");
                for (int i = Integer.parseInt(args[1]); i > 0; i--) tick();
                sender.sendMessage("Sprinted " + args[1] + " ticks, now at tick " + tick);
            }
            case "save-all" -> {
                saveAll();
                sender.sendMessage("Saved the game");
            }
            case "items" -> {
                for (World each : worlds) {
                    for (Item item : each.getEntities().stream().filter(Item.class::isInstance).map(Item.class::cast).toList()) {
                        Location at = item.getLocation();
                        sender.sendMessage(String.format(Locale.ROOT, "%s %s %.2f %.2f %.2f %s x%d %s glowing=%b %s", item.getUniqueId(),
                                each.getName(), at.getX(), at.getY(), at.getZ(), item.getItemStack().getType(), item.getItemStack().getAmount(),
                                item.isValid() ? "loaded" : "unloaded", item.isGlowing(), item.getPersistentDataContainer()));
                    }
                }
            }
            case "reload" -> {
                disablePlugins();
                loadPlugins();
                sender.sendMessage("Reload complete.");
            }
            case "stop" -> stop();
            default -> {
                sender.sendMessage("Unknown command");
                return false;
            }
        }
        return true;
    }

    /** The inventory is dropped through PlayerDeathEvent; the player respawns at the world spawn. */
    private void kill(Player player) {
        PlayerDeathEvent death = new PlayerDeathEvent(player, new ArrayList<>(player.getInventory()));
        player.getInventory().clear();
        pluginManager.callEvent(death);
        Location spot = player.getLocation();
        for (ItemStack stack : death.getDrops()) spot.getWorld().dropItemNaturally(spot, stack);
        System.out.println(player.getName() + " died");
        // The player is moved to spawn at once, with no respawn screen or PlayerRespawnEvent as on
        // a real server.
        player.teleport(worlds.get(0).getSpawnLocation());
    }

    private void saveAll() {
        for (World world : worlds) world.save();
    }

    @Override
    public Entity getEntity(UUID id) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) if (entity.getUniqueId().equals(id) && entity.isValid()) return entity;
        }
        return null;
    }

    @Override
    public List<World> getWorlds() { return worlds; }
    @Override
    public PluginManager getPluginManager() { return pluginManager; }
    @Override
    public BukkitScheduler getScheduler() { return scheduler; }
    @Override
    public CommandSender getConsoleSender() { return console; }
    @Override
    public File getWorldContainer() { return root; }
    @Override
    public int getCurrentTick() { return tick; }
    @Override
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
}
