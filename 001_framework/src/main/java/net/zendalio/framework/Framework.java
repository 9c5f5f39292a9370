/*
 * Runs a server plugin with two features: zipped backups of world folders, and support state for
 * death drops that last until a lifetime runs out. On enable it loads config.yml into fields,
 * starts a per-tick counter and registers an EternalListener, which reads these settings through
 * the getters at the end. It then schedules backup timers and a delayed startup backup. Each
 * backup runs save-all on the main thread, then on an async thread waits for world files to stop
 * changing, zips each configured world, checks the archive and prunes old ones. The reload command
 * repeats the loading and scheduling steps.
 */
package net.zendalio.framework;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts both as the plugin entry point and as executor for the three commands wired in onEnable, so
 * onCommand branches on the command's registered name rather than the typed label, and aliases
 * reach the same branch.
 */
public class Framework extends JavaPlugin implements CommandExecutor, TabCompleter {
    // ---- Timestamp format ----
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    // ---- Configurable backup settings ----
    private final int defaultMaxBackups = 3;
    /**
     * Keyed by category type; LinkedHashMap keeps insertion order, so startup, hourly and manual
     * come before custom categories when scheduling and creating folders. A custom key equal to a
     * built-in name replaces that entry.
     */
    private final Map<String, BackupCategory> categories = new LinkedHashMap<>();
    /**
     * Folder names relative to the server's world container; a non-empty worlds list in config
     * replaces the whole array, otherwise the current value stays.
     */
    private String[] worldFolders = new String[]{"world", "world_nether", "world_the_end"};
    private long saveTimeoutTicks = 600;          // Total timeout for save wait (ticks)
    /**
     * Deflater level handed to ZipOutputStream.setLevel; clamped to 0..9 on load.
     */
    private int compressionLevel = 6;
    /**
     * Consecutive quiet 200 ms polls needed before a save counts as finished; never below 1.
     */
    private int stabilityChecksRequired = 10;
    /**
     * Extra wait after stability, converted at 50 ms per tick, so 20 gives 1000 ms.
     */
    private int postStabilityDelayTicks = 20;

    // ---- Eternal items ----
    private int eternalLifetimeTicks = 0;
    /**
     * Concurrent set from ConcurrentHashMap, so it can be read and changed from several threads
     * without outside locking; handed out live through getLoadedChunks.
     */
    private final Set<chunkCoords> loadedChunks = ConcurrentHashMap.newKeySet();
    private long currentTick = 0L;
    /**
     * Interval in ticks read by the listener; values below 1 fall back to 20, not to 1.
     */
    private long timeBeetweenChecks = 20L;
    private boolean doItemsTickOnlyInLoadedChunks = true;
    private boolean canOthersPickupDeathsDrops = true;
    private boolean canOtherMobsPickupDeathsDrops = true;
    private boolean doItemsGlow = false;
    private EternalListener eternalListener;

    // ---- Data folder ----
    private File dataFolder;
    private File configFile;
    private FileConfiguration config;

    // ---- Item death settings ----
    private double deathItemSpreadX = 0.5;
    private double deathItemSpreadY = 0.2;
    private double deathItemSpreadZ = 0.5;

    // ---- Feature flags ----
    private boolean backupEnabled = true;
    private boolean eternalItemsEnabled = true;

    /**
     * One running timer per scheduled category type, kept so scheduleBackupTasks and onDisable can
     * cancel all of them.
     */
    private final Map<String, BukkitTask> backupTasks = new HashMap<>();

    @Override
    public void onEnable() {
        // Must come first: loadConfiguration reads the config field that initDataFolder sets.
        initDataFolder();
        loadConfiguration();

        // Start tick counter
        startTickCounter();

        // Eternal items
        eternalListener = new EternalListener(this);
        // The listener is created even when eternal items are disabled, because the reload command
        // and onDisable call into it unconditionally.
        getServer().getPluginManager().registerEvents(eternalListener, this);
        // Chunks loaded before this enable fire no ChunkLoadEvent, so they are recorded here.
        for (World world : getServer().getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) loadedChunks.add(new chunkCoords(chunk));
        }
        // Only start expiration task if feature enabled
        if (eternalItemsEnabled) {
            eternalListener.startExpirationChecker();
            getLogger().info("Eternal items feature is enabled.");
        } else {
            getLogger().info("Eternal items feature is disabled in config.");
        }

        // Clean up expired items from previous session (if enabled)
        if (eternalItemsEnabled) {
            // Runs on the main thread 20 ticks after enable rather than inside onEnable itself.
            Bukkit.getScheduler().runTaskLater(this, () -> eternalListener.cleanupAllExpiredItems(), 20L);
        }

        // Commands
        Objects.requireNonNull(getCommand("backup")).setExecutor(this);
        // requireNonNull makes enable fail at once if a command is missing from the plugin
        // descriptor, since getCommand returns null for it.
        Objects.requireNonNull(getCommand("cleareternaldrops")).setExecutor(this);
        Objects.requireNonNull(getCommand("eternaldeathdrops")).setExecutor(this);
        Objects.requireNonNull(getCommand("eternaldeathdrops")).setTabCompleter(this);

        // Start automatic backups and startup backup if backup enabled
        if (backupEnabled) {
            // Timers first, then a one-off startup backup 600 ticks later (30 seconds at 20 ticks
            // per second); it runs even though startup has interval 0, because createBackup only
            // requires maxBackups above 0.
            scheduleBackupTasks();
            new BukkitRunnable() {
                @Override
                public void run() {
                    createBackup("startup");
                }
            }.runTaskLater(this, 600L);
            getLogger().info("Backup feature is enabled.");
        } else {
            getLogger().info("Backup feature is disabled in config.");
        }

        getLogger().info("EternalDeathDrops loaded! Data stored in " + dataFolder.getAbsolutePath());
    }
    /**
     * get(0) throws if the server has no worlds loaded at this point.
     */
    private void startTickCounter() {
        // Starts from the main world's game time, which is saved with the world, so creation
        // ticks stored on items before a restart or reload stay comparable.
        currentTick = getServer().getWorlds().get(0).getGameTime();
        new BukkitRunnable() {
            @Override
            public void run() {
                // Advances once per server tick on the main thread, in step with the game time.
                currentTick++;
            }
        }.runTaskTimer(this, 0L, 1L);
    }

    /**
     * Creates the plugin folder, copies the bundled config.yml there if none exists, and loads it.
     * A folder or copy failure is only logged; loading a missing or unreadable file gives an empty
     * configuration, so every default in loadConfiguration applies.
     */
    private void initDataFolder() {
        dataFolder = getDataFolder();
        if (!dataFolder.exists()) {
            if (dataFolder.mkdirs()) {
                getLogger().info("Created folder " + dataFolder.getAbsolutePath());
            } else {
                getLogger().severe("Failed to create folder " + dataFolder.getAbsolutePath());
            }
        }

        configFile = new File(dataFolder, "config.yml");
        if (!configFile.exists()) {
            try (InputStream in = getResource("config.yml")) {
                if (in != null) {
                    // REPLACE_EXISTING only matters if the file appears between the exists check
                    // and the copy.
                    Files.copy(in, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    getLogger().info("Created default config " + configFile.getAbsolutePath());
                } else {
                    getLogger().warning("Resource config.yml not found in JAR, creating empty config");
                    configFile.createNewFile();
                }
            } catch (IOException e) {
                getLogger().severe("Failed to create config: " + e.getMessage());
            }
        }
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Copies every setting from config into fields, normalising out-of-range values, then rebuilds
     * the category map and creates each category's world subfolders. It runs at enable and on
     * reload: categories are cleared each time, while worldFolders keeps its previous array when
     * the new list is empty.
     */
    private void loadConfiguration() {
        // Feature flags
        backupEnabled = config.getBoolean("features.backup", true);
        eternalItemsEnabled = config.getBoolean("features.eternal-items", true);

        // Eternal items settings (loaded even if the feature is disabled)
        eternalLifetimeTicks = config.getInt("eternal-lifetime-ticks", 0);
        // Negative lifetimes become 0.
        if (eternalLifetimeTicks < 0) eternalLifetimeTicks = 0;
        doItemsTickOnlyInLoadedChunks = config.getBoolean("do-items-only-tick-in-loaded-chunks", true);
        canOthersPickupDeathsDrops = config.getBoolean("can-other-players-pickup-death-drops", true);
        canOtherMobsPickupDeathsDrops = config.getBoolean("can-other-mobs-pickup-death-drops", true);
        doItemsGlow = config.getBoolean("do-items-glow", false);
        timeBeetweenChecks = config.getLong("time-between-checks", 20L);
        if (timeBeetweenChecks < 1) timeBeetweenChecks = 20L;

        // Item death spread settings
        deathItemSpreadX = config.getDouble("death-item-spread.x", 0.5);
        // Each axis resets to its own default only when negative; 0 is kept, so x = -1 becomes 0.5
        // while x = 0 stays 0.
        if (deathItemSpreadX < 0) deathItemSpreadX = 0.5;
        deathItemSpreadY = config.getDouble("death-item-spread.y", 0.2);
        if (deathItemSpreadY < 0) deathItemSpreadY = 0.2;
        deathItemSpreadZ = config.getDouble("death-item-spread.z", 0.5);
        if (deathItemSpreadZ < 0) deathItemSpreadZ = 0.5;

        // Backup worlds list
        List<String> worldsFromConfig = config.getStringList("worlds");
        // An empty or missing list keeps the current array: the three built-in names at first
        // load, or the previous list after a reload.
        if (worldsFromConfig != null && !worldsFromConfig.isEmpty()) {
            worldFolders = worldsFromConfig.toArray(new String[0]);
            getLogger().info("Using custom world list: " + String.join(", ", worldFolders));
        } else {
            getLogger().info("Using default world list: " + String.join(", ", worldFolders));
        }

        // Backup categories
        categories.clear();
        // startup and manual have interval 0, so they never get a timer and run only through the
        // startup task or /backup; hourly defaults to 72000 ticks, one hour at 20 ticks per
        // second.
        addCategory("startup", "startup_backups", 0, false);
        addCategory("hourly", "hourly_backups", config.getInt("hourly-interval", 72000), false);

        addCategory("manual", "manual_backups", 0, false);

        // Custom configurable categories
        if (config.contains("custom-categories")) {
            ConfigurationSection section = config.getConfigurationSection("custom-categories");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    String path = "custom-categories." + key;
                    boolean enabled = config.getBoolean(path + ".enabled", false);
                    if (!enabled) continue;
                    int interval = config.getInt(path + ".interval", 0);
                    String folder = config.getString(path + ".folder-name", key + "_backups");
                    int maxBackups = config.getInt(path + ".max_backups", defaultMaxBackups);

                    BackupCategory cat = new BackupCategory(key, folder, interval, true);
                    cat.maxBackups = maxBackups;
                    categories.put(key, cat);
                }
            }
        }

        // Built-in limits come from max-backups.<type>, e.g. max-backups.hourly; negatives become
        // 0, which stops both scheduling and createBackup for that category. Custom categories are
        // skipped so their own max_backups stays.
        for (BackupCategory cat : categories.values()) {
            if (cat.isCustom) continue;
            int max = config.getInt("max-backups." + cat.type, defaultMaxBackups);
            cat.maxBackups = max <= 0 ? 0 : max;
        }

        // Read in ticks and converted at 50 ms per tick while waiting, so 600 means 30 seconds of
        // polling.
        saveTimeoutTicks = config.getLong("save-timeout-ticks", 600);
        if (saveTimeoutTicks <= 0) {
            saveTimeoutTicks = 600;
            getLogger().warning("save-timeout-ticks was set to <= 0, using default 600 ticks.");
        }
        stabilityChecksRequired = config.getInt("stability-checks", 10);
        if (stabilityChecksRequired < 1) stabilityChecksRequired = 1;
        postStabilityDelayTicks = config.getInt("post-stability-delay", 20);
        if (postStabilityDelayTicks < 0) postStabilityDelayTicks = 0;
        compressionLevel = config.getInt("compression-level", 6);
        if (compressionLevel < 0) compressionLevel = 0;
        if (compressionLevel > 9) compressionLevel = 9;

        // Creates <category folder>/<world> for every pair, including worlds with no folder on
        // disk; createBackup calls mkdirs again before writing.
        for (BackupCategory cat : categories.values()) {
            File baseFolder = new File(dataFolder, cat.folderName);
            baseFolder.mkdirs();
            for (String world : worldFolders) {
                new File(baseFolder, world).mkdirs();
            }
        }
    }

    private void addCategory(String type, String folderName, int interval, boolean isCustom) {
        categories.put(type, new BackupCategory(type, folderName, interval, isCustom));
    }

    public int getEternalLifetimeTicks() {
        return eternalLifetimeTicks;
    }

    /**
     * Cancels and forgets every existing timer first, so calling it on reload leaves no
     * duplicates, and a reload that turns the feature off stops all timers. Only categories with
     * positive interval and maxBackups get a timer, first firing one interval after scheduling:
     * hourly at 72000 runs first after an hour, not at once.
     */
    private void scheduleBackupTasks() {
        for (BukkitTask task : backupTasks.values()) {
            task.cancel();
        }
        backupTasks.clear();

        if (!backupEnabled) {
            getLogger().info("Backup tasks stopped because backup feature is disabled.");
            return;
        }

        for (BackupCategory cat : categories.values()) {
            if (cat.interval > 0 && cat.maxBackups > 0) {
                // Captures the type string, so each run looks the category up again and uses the
                // settings current at that moment.
                final String type = cat.type;
                BukkitTask task = new BukkitRunnable() {
                    @Override
                    public void run() {
                        createBackup(type);
                    }
                }.runTaskTimer(this, cat.interval, cat.interval);
                backupTasks.put(type, task);
                getLogger().info("Scheduled backup '" + type + "' every " + cat.interval + " ticks");
            }
        }
    }

    /**
     * Checks the flag, category and limit on the calling thread, then runs save-all on the main
     * thread and all file work on an async thread. Each world becomes its own archive at
     * <dataFolder>/<category folder>/<world>/<type>_<world>_<yyyy-MM-dd_HH-mm-ss>.zip.
     */
    private void createBackup(String type) {
        if (!backupEnabled) {
            getLogger().warning("Backup attempted but feature is disabled in config.");
            return;
        }

        BackupCategory cat = categories.get(type);
        if (cat == null) {
            getLogger().warning("Unknown backup category: " + type);
            return;
        }
        if (cat.maxBackups <= 0) {
            getLogger().info("Backup category '" + type + "' is disabled (maxBackups <= 0). Skipping.");
            return;
        }

        long startTime = System.currentTimeMillis();
        getLogger().info("Starting backup '" + type + "'...");

        // dispatchCommand must run on the main thread, hence runTask; waiting and zipping then
        // move off it so the server keeps ticking meanwhile.
        Bukkit.getScheduler().runTask(this, () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all");
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                // A timeout is only logged; the backup goes on with whatever is on disk.
                boolean saved = waitForSaveCompletion();
                if (!saved) {
                    getLogger().warning("Save timeout! Continuing with backup, but data may be incomplete.");
                }

                for (String worldName : worldFolders) {
                    File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
                    if (!worldFolder.exists()) {
                        getLogger().warning("World " + worldName + " not found, skipping.");
                        continue;
                    }

                    File targetFolder = new File(dataFolder, cat.folderName + File.separator + worldName);
                    targetFolder.mkdirs();

                    // The timestamp is taken per world, so worlds in one run can carry different
                    // seconds in their names.
                    String timestamp = TIMESTAMP_FORMAT.format(ZonedDateTime.now(ZoneId.systemDefault()));
                    String backupName = type + "_" + worldName + "_" + timestamp + ".zip";
                    File backupFile = new File(targetFolder, backupName);

                    boolean success = createWorldZip(worldFolder, backupFile);
                    if (success) {
                        long fileSize = backupFile.length();
                        getLogger().info("Backup for " + worldName + " created: " + backupName +
                                " (size: " + String.format("%.2f", fileSize / 1024.0 / 1024.0) + " MB)");

                        // An archive ZipFile cannot open, or one with no entries, is deleted;
                        // pruning is only queued after a valid archive, so a failed run never
                        // removes older backups.
                        if (!validateZip(backupFile)) {
                            getLogger().severe("Archive corrupted, deleting: " + backupName);
                            backupFile.delete();
                        } else {
                            // One async prune per world folder, keeping cat.maxBackups zips in
                            // that folder.
                            Bukkit.getScheduler().runTaskAsynchronously(this,
                                    () -> cleanupOldBackups(targetFolder, cat.maxBackups));
                        }
                    } else {
                        getLogger().severe("Failed to create backup for " + worldName);
                        if (backupFile.exists()) {
                            backupFile.delete();
                        }
                    }
                }

                // Covers the save wait plus zipping of every world in this run.
                long duration = System.currentTimeMillis() - startTime;
                getLogger().info("Backup '" + type + "' completed in " + duration + " ms.");
            });
        });
    }
    /**
     * Detects the end of a save by watching modification times of region .mca files, playerdata
     * .dat files and level.dat in each configured world. It polls every 200 ms, rescans the
     * listing every fifth poll, about once a second, and returns true once stabilityChecksRequired
     * polls in a row see no change, after the optional extra delay. With defaults a quiet world
     * needs 10 × 200 ms = 2 s plus 20 × 50 ms = 1 s; timeout or interruption returns false.
     */
    private boolean waitForSaveCompletion() {
        List<File> baseFiles = new ArrayList<>();
        File container = Bukkit.getWorldContainer();
        for (String worldName : worldFolders) {
            File worldDir = new File(container, worldName);
            if (worldDir.exists()) {
                File regionDir = new File(worldDir, "region");
                if (regionDir.exists() && regionDir.isDirectory()) {
                    File[] regionFiles = regionDir.listFiles((dir, name) -> name.endsWith(".mca"));
                    if (regionFiles != null) baseFiles.addAll(Arrays.asList(regionFiles));
                }
                File playerDataDir = new File(worldDir, "playerdata");
                if (playerDataDir.exists() && playerDataDir.isDirectory()) {
                    File[] datFiles = playerDataDir.listFiles((dir, name) -> name.endsWith(".dat"));
                    if (datFiles != null) baseFiles.addAll(Arrays.asList(datFiles));
                }
                File levelDat = new File(worldDir, "level.dat");
                if (levelDat.exists()) baseFiles.add(levelDat);
            }
        }

        // With nothing to watch no save can be detected, so it waits a fixed 5 seconds and reports
        // success.
        if (baseFiles.isEmpty()) {
            getLogger().info("No files to watch, waiting 5 seconds...");
            try {
                Thread.sleep(5000);
                return true;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread still shows it after the sleep was cut
                // short.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        Map<File, Long> lastModifiedMap = new HashMap<>();
        for (File f : baseFiles) lastModifiedMap.put(f, f.lastModified());

        int stableCount = 0;
        long CHECK_INTERVAL_MS = 200;
        long startTime = System.currentTimeMillis();
        // e.g. 600 ticks gives 30000 ms, measured in wall-clock time, so sleeps and scans count
        // toward it.
        long timeoutMs = saveTimeoutTicks * 50;  // ticks → ms
        int cycleCounter = 0;

        while (true) {
            if (System.currentTimeMillis() - startTime > timeoutMs) {
                getLogger().warning("Save timeout exceeded (" + timeoutMs + " ms)");
                return false;
            }

            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                getLogger().warning("Save completion check interrupted.");
                return false;
            }

            cycleCounter++;

            // The rescan merges the fresh listing into the map: vanished files are dropped and new
            // ones enter with their current time, so a newly created file does not count as a
            // change by itself.
            if (cycleCounter % 5 == 0) {
                List<File> currentFiles = new ArrayList<>();
                for (String worldName : worldFolders) {
                    File worldDir = new File(container, worldName);
                    if (worldDir.exists()) {
                        // Регионы
                        File regionDir = new File(worldDir, "region");
                        if (regionDir.exists() && regionDir.isDirectory()) {
                            File[] regionFiles = regionDir.listFiles((dir, name) -> name.endsWith(".mca"));
                            if (regionFiles != null) currentFiles.addAll(Arrays.asList(regionFiles));
                        }
                        // Данные игроков
                        File playerDataDir = new File(worldDir, "playerdata");
                        if (playerDataDir.exists() && playerDataDir.isDirectory()) {
                            File[] datFiles = playerDataDir.listFiles((dir, name) -> name.endsWith(".dat"));
                            if (datFiles != null) currentFiles.addAll(Arrays.asList(datFiles));
                        }
                        // level.dat
                        File levelDat = new File(worldDir, "level.dat");
                        if (levelDat.exists()) currentFiles.add(levelDat);
                    }
                }

                Set<File> currentSet = new HashSet<>(currentFiles);
                lastModifiedMap.keySet().removeIf(f -> !currentSet.contains(f));
                for (File f : currentFiles) {
                    if (!lastModifiedMap.containsKey(f)) {
                        lastModifiedMap.put(f, f.lastModified());
                    }
                }
            }

            // A file deleted since the last poll counts as a change and leaves the map; any
            // differing lastModified also counts.
            boolean changed = false;
            Iterator<Map.Entry<File, Long>> iter = lastModifiedMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<File, Long> entry = iter.next();
                File f = entry.getKey();
                if (!f.exists()) {
                    changed = true;
                    iter.remove();
                    continue;
                }
                long current = f.lastModified();
                // getValue returns a boxed Long; comparing it with a primitive long unboxes it, so
                // the comparison is numeric.
                if (entry.getValue() != current) {
                    entry.setValue(current);
                    changed = true;
                }
            }

            // Any change restarts the count: with 10 required, a change on poll 9 means 10 more
            // quiet polls.
            if (changed) {
                stableCount = 0;
            } else {
                stableCount++;
                if (stableCount >= stabilityChecksRequired) {
                    if (postStabilityDelayTicks > 0) {
                        // The 50L literal keeps the multiplication in long arithmetic.
                        long delayMs = postStabilityDelayTicks * 50L;
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            getLogger().warning("Post-stability delay interrupted.");
                            return false;
                        }
                    }
                    getLogger().info("Save completed (stability achieved)");
                    return true;
                }
            }
        }
    }
    /**
     * Streams every non-directory path under the world folder into one archive, naming entries by
     * their path relative to the world folder. Files ending in .lock, session.lock among them, are
     * skipped. An IOException on one file is logged and that file is left out while the method
     * still returns true; only failures opening the archive or walking the tree return false.
     */
    private boolean createWorldZip(File worldFolder, File zipFile) {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            // Applies to every entry written after this call, which is all of them here.
            zos.setLevel(compressionLevel);

            Path worldPath = worldFolder.toPath();
            try (Stream<Path> paths = Files.walk(worldPath)) {
                paths.filter(path -> !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                        .forEach(path -> {
                            try {
                                String fileName = path.getFileName().toString();

                                if (fileName.equals("session.lock")) return;
                                if (fileName.endsWith(".lock")) {
                                    return;
                                }

                                // Separators become forward slashes so entries read the same on
                                // every OS, e.g. region\r.0.0.mca becomes region/r.0.0.mca.
                                String relativePath = worldPath.relativize(path).toString()
                                        .replace('\\', '/');

                                zos.putNextEntry(new ZipEntry(relativePath));
                                try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
                                    // 8192-byte copy buffer; the loop ends when read signals end
                                    // of file.
                                    byte[] buffer = new byte[8192];
                                    int len;
                                    while ((len = in.read(buffer)) > 0) {
                                        zos.write(buffer, 0, len);
                                    }
                                }
                                zos.closeEntry();
                            } catch (IOException e) {
                                getLogger().warning("Failed to add file: " + path + " (" + e.getMessage() + ")");
                            }
                        });
            }
            return true;
        } catch (Exception e) {
            getLogger().severe("Error creating ZIP for " + worldFolder.getName() + ": " + e.getMessage());
            return false;
        }
    }
    /**
     * Valid means ZipFile can open the archive and its central directory lists at least one entry;
     * entry contents are not decompressed or checked.
     */
    private boolean validateZip(File zipFile) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            return zip.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Keeps the newest maxBackups zips in one folder and deletes the rest, oldest first by
     * last-modified time with name as tie-breaker: 5 zips with maxBackups 3 lose the two earliest.
     * Every .zip there counts, whatever its name; listFiles gives null for a missing or unreadable
     * folder, and nothing is deleted then.
     */
    private void cleanupOldBackups(File folder, int maxBackups) {
        try {
            File[] backups = folder.listFiles((dir, name) -> name.endsWith(".zip"));
            if (backups == null || backups.length <= maxBackups) {
                return;
            }

            Arrays.sort(backups, Comparator.comparingLong(File::lastModified)
                    .thenComparing(File::getName));

            int toDelete = backups.length - maxBackups;
            for (int i = 0; i < toDelete; i++) {
                // A failed delete is silent, so the folder can stay above the limit until a later
                // run.
                if (backups[i].delete()) {
                    getLogger().info("Deleted old backup: " + backups[i].getName());
                }
            }
        } catch (Exception e) {
            getLogger().warning("Got exception while deleting old backup: " + e.getMessage());
        }
    }

    /**
     * Command handler.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each branch returns true after messaging the sender, so Bukkit prints no usage text;
        // false is returned only for a command this class does not handle.
        if (command.getName().equalsIgnoreCase("backup")) {
            if (!sender.hasPermission("eternaldeathdrops.backup")) {
                sender.sendMessage("§cNo permission!");
                return true;
            }
            if (!backupEnabled) {
                sender.sendMessage("§cBackup feature is disabled in config.");
                return true;
            }
            sender.sendMessage("§aStarting manual backup...");
            // Runs the manual category; if max-backups.manual is 0 or less the sender still sees
            // the start message, but createBackup only logs and returns.
            createBackup("manual");
            return true;
        } else if (command.getName().equalsIgnoreCase("cleareternaldrops")) {
            if (!sender.hasPermission("eternaldeathdrops.clear")) {
                sender.sendMessage("§cNo permission!");
                return true;
            }
            if (!eternalItemsEnabled) {
                sender.sendMessage("§cEternal items feature is disabled in config.");
                return true;
            }
            // Scans every Item entity in every loaded world and removes those the listener
            // recognises; only entities currently loaded are reached.
            int count = 0;
            for (World world : getServer().getWorlds()) {
                for (Item item : world.getEntitiesByClass(Item.class)) {
                    if (eternalListener.hasEternalKey(item)) {
                        item.remove();
                        count++;
                    }
                }
            }
            sender.sendMessage("§aRemoved " + count + " eternal death drops.");
            return true;
        } else if (command.getName().equalsIgnoreCase("eternaldeathdrops")) {
            if (!sender.hasPermission("eternaldeathdrops.reload")) {
                sender.sendMessage("§cNo permission!");
                return true;
            }
            // Order matters: the file is re-read into config, loadConfiguration copies it into
            // fields, scheduleBackupTasks uses the new categories and flag, and the listener
            // reloads last. The tick counter and the chunk set are left as they are.
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                config = YamlConfiguration.loadConfiguration(configFile);
                loadConfiguration();
                scheduleBackupTasks();
                eternalListener.reloadState();
                sender.sendMessage("§aConfiguration reloaded successfully!");
                return true;
            } else {
                sender.sendMessage("§cUsage: /eternaldeathdrops reload");
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Offers reload as the only first argument without filtering by what was typed; everything
        // else gets an empty list, which also suppresses default player-name suggestions.
        if (command.getName().equalsIgnoreCase("eternaldeathdrops") && args.length == 1) {
            return Collections.singletonList("reload");
        }
        return Collections.emptyList();
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped before the listener was created.
        if (eternalListener != null) {
            eternalListener.stopExpirationChecker();
            eternalListener.shutdown();
        }
        for (BukkitTask task : backupTasks.values()) task.cancel();
        backupTasks.clear();
        getLogger().info("EternalDeathDrops disabled.");
    }

    // ---- Getters for other classes ----
    public boolean isEternalItemsEnabled() { return eternalItemsEnabled; }
    public boolean getCanOthers() { return canOthersPickupDeathsDrops; }
    public boolean getCanMobs() { return canOtherMobsPickupDeathsDrops; }
    /**
     * Returns the live set, not a copy, so changes made through it are seen by isChunkLoaded.
     */
    public Set<chunkCoords> getLoadedChunks() { return loadedChunks; }
    public boolean doItemsTickOnlyInLoadedChunks() { return doItemsTickOnlyInLoadedChunks; }
    public boolean isChunkLoaded(chunkCoords coords) { return loadedChunks.contains(coords); }
    public long getCurrentTick() { return currentTick; }
    public long getTimeBeetweenChecks() { return timeBeetweenChecks; }
    public double getDeathItemSpreadX() { return deathItemSpreadX; }
    public double getDeathItemSpreadY() { return deathItemSpreadY; }
    public double getDeathItemSpreadZ() { return deathItemSpreadZ; }
    public boolean getDoItemsGlow() { return doItemsGlow; }


    /**
     * type is the key in categories and backupTasks and the prefix of archive names; interval is
     * in ticks, and 0 or less means no timer.
     */
    private static class BackupCategory {
        final String type;
        final String folderName;
        final int interval;
        /**
         * This 5 never survives loading: built-ins take max-backups.<type> and custom ones their
         * max_backups.
         */
        int maxBackups = 5;
        final boolean isCustom;

        BackupCategory(String type, String folderName, int interval, boolean isCustom) {
            this.type = type;
            this.folderName = folderName;
            this.interval = interval;
            this.isCustom = isCustom;
        }
    }

    /**
     * Hash key for chunk positions: equals and hashCode use x and z only, so chunks at the same
     * coordinates in different worlds compare equal.
     */
    public static class chunkCoords {
        final int x;
        final int z;
        chunkCoords(int x, int z) { this.x = x; this.z = z; }
        chunkCoords(Chunk chunk) { this.x = chunk.getX(); this.z = chunk.getZ(); }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Pattern-matching instanceof is false for null, so null is rejected here too.
            if (!(o instanceof chunkCoords that)) return false;
            return x == that.x && z == that.z;
        }
        @Override
        public int hashCode() { return Objects.hash(x, z); }
    }
}
