/*
 * Runs two features from one config.yml: tagging of player death drops, handled by
 * EternalListener, and timed ZIP backups of world folders. onEnable must first create the data
 * folder and read the configuration, because every flag, lifetime and backup category is set there
 * before listeners, commands and timers are registered. A backup runs in two phases. save-all is
 * sent on the main thread while an asynchronous task polls world files until their modification
 * times stop changing. It then zips each world folder, checks the archive and hands pruning of old
 * archives back to the main thread. Two commands start a manual backup or remove every tagged drop
 * in loaded worlds.
 */
package net.zendalio.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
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
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Framework extends JavaPlugin implements CommandExecutor {

    /**
     * Keyed by category type. The LinkedHashMap keeps built-ins first in insertion order, so
     * scheduling and folder creation follow the same order on each load. A custom category with a
     * built-in's key replaces that entry but keeps its position.
     */
    private final Map<String, BackupCategory> categories = new LinkedHashMap<>();
    /**
     * Folder names are resolved against the process working directory, not looked up as Bukkit
     * worlds. A non-empty worlds list in the config replaces the whole array.
     */
    private String[] worldFolders = {"world", "world_nether", "world_the_end"}; // default
    /**
     * Fallback limit for both built-in and custom categories when the config gives none.
     */
    private int defaultMaxBackups = 5;

    /**
     * How long waitForSaveCompletion waits for files to settle, converted at 50 ms per tick: 600
     * ticks gives 30000 ms.
     */
    private long saveTimeoutTicks = 600L;
    /**
     * Deflate level handed to ZipOutputStream; loadConfiguration clamps it to the range 0 to 9.
     */
    private int compressionLevel = 6;
    /**
     * Read by EternalListener through getEternalLifetimeTicks. 0 means drops never expire, and a
     * negative config value is turned into 0.
     */
    private int eternalLifetimeTicks = 0;
    private EternalListener eternalListener;
    private File dataFolder;
    private File configFile;
    private FileConfiguration config;

    // Flags for enabling/disabling major features
    private boolean backupEnabled = true;
    /**
     * Both flags are read only in loadConfiguration during onEnable, so they stay fixed while the
     * plugin runs.
     */
    private boolean eternalItemsEnabled = true;

    @Override
    public void onEnable() {
        // Must run first: it sets dataFolder and config, which loadConfiguration reads without
        // null checks.
        initDataFolder();
        loadConfiguration();

        // Initialize eternal listener (always, but register only if enabled)
        eternalListener = new EternalListener(this);
        // The listener is built either way so onDisable can shut it down, but it only receives
        // events when the feature is on.
        if (eternalItemsEnabled) {
            getServer().getPluginManager().registerEvents(eternalListener, this);
            getLogger().info("Eternal items feature is enabled.");
        } else {
            getLogger().info("Eternal items feature is disabled in config.");
        }
        // Cleanup expired items on startup (only if feature enabled)
        if (eternalItemsEnabled) {
            // Runs once, 20 ticks (one second at 20 ticks per second) after enable. It scans every
            // loaded world for tagged drops whose stored creation tick is already past the
            // lifetime.
            Bukkit.getScheduler().runTaskLater(this, () -> eternalListener.cleanupAllExpiredItems(), 20L);
        }

        // Register commands (always, but they will check feature flags)
        Objects.requireNonNull(getCommand("backup")).setExecutor(this);
        Objects.requireNonNull(getCommand("cleareternaldrops")).setExecutor(this);

        // Schedule backups only if backup feature is enabled
        if (backupEnabled) {
            for (BackupCategory cat : categories.values()) {
                // A category gets a timer only with both a positive interval and a positive limit,
                // so startup and manual (interval 0) are never timed. The hourly default of 72000
                // ticks is one hour at 20 ticks per second. The first run comes after one full
                // interval, not at enable.
                if (cat.interval > 0 && cat.maxBackups > 0) {
                    final String type = cat.type;
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            createBackup(type);
                        }
                    }.runTaskTimer(this, cat.interval, cat.interval);
                    getLogger().info("Scheduled backup '" + type + "' every " + cat.interval + " ticks");
                }
            }

            // Startup backup (delayed 30 seconds)
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Still skipped inside createBackup when max-backups.startup is 0 or less.
                    createBackup("startup");
                }
            }.runTaskLater(this, 600L);
            getLogger().info("Backup feature is enabled.");
        } else {
            getLogger().info("Backup feature is disabled in config.");
        }

        getLogger().info("EternalItems loaded! Data stored in " + dataFolder.getAbsolutePath());
    }

    /**
     * Ensures the plugin folder and config.yml exist, copying the bundled config.yml from the JAR
     * on first run, then loads it. If copying fails, the loaded configuration has no keys and
     * every read in loadConfiguration uses its inline default.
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
                    Files.copy(in, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    getLogger().info("Created default config " + configFile.getAbsolutePath());
                } else {
                    getLogger().warning("Resource config.yml not found in JAR, creating empty config");
                    // An empty file means all defaults: for example, the three default world
                    // folders backed up by the hourly category every 72000 ticks.
                    configFile.createNewFile();
                }
            } catch (IOException e) {
                getLogger().severe("Failed to create config: " + e.getMessage());
            }
        }
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Order matters here: categories are rebuilt before the limit loop and the folder creation
     * loop, which both walk the finished map.
     */
    private void loadConfiguration() {
        // Read feature flags
        backupEnabled = config.getBoolean("features.backup", true);
        eternalItemsEnabled = config.getBoolean("features.eternal-items", true);

        // Read eternal item lifetime
        eternalLifetimeTicks = config.getInt("eternal-lifetime-ticks", 0);

        // Ensure it's not negative
        if (eternalLifetimeTicks < 0) eternalLifetimeTicks = 0;
        // Read world list from config
        List<String> worldsFromConfig = config.getStringList("worlds");
        // A missing or empty worlds list keeps the default folder names.
        if (worldsFromConfig != null && !worldsFromConfig.isEmpty()) {
            worldFolders = worldsFromConfig.toArray(new String[0]);
            getLogger().info("Using custom world list: " + String.join(", ", worldFolders));
        } else {
            getLogger().info("Using default world list: " + String.join(", ", worldFolders));
        }

        // Add built-in categories
        categories.clear();
        // startup and manual have interval 0, so they run only from onEnable's delayed task and
        // the backup command.
        addCategory("startup", "startup_backups", 0, false);
        // Interval in ticks; 0 or less leaves hourly without a timer.
        addCategory("hourly", "hourly_backups", config.getInt("hourly-interval", 72000), false);
        addCategory("manual", "manual_backups", 0, false);

        // Read custom categories
        if (config.contains("custom-categories")) {
            ConfigurationSection section = config.getConfigurationSection("custom-categories");
            if (section != null) {
                // Only direct children are read. Each enabled entry becomes a category whose type
                // is the key, and whose folder defaults to the key plus "_backups": key nightly
                // gives folder nightly_backups. A key equal to startup, hourly or manual replaces
                // that built-in.
                for (String key : section.getKeys(false)) {
                    String path = "custom-categories." + key;
                    boolean enabled = config.getBoolean(path + ".enabled", false);
                    // Custom categories stay off unless enabled is set true.
                    if (!enabled) continue;

                    int interval = config.getInt(path + ".interval", 0);
                    String folder = config.getString(path + ".folder-name", key + "_backups");
                    // Custom limits are taken as given. A value of 0 or below still disables the
                    // category, because onEnable and createBackup both require maxBackups above 0.
                    int maxBackups = config.getInt(path + ".max_backups", defaultMaxBackups);

                    BackupCategory cat = new BackupCategory(key, folder, interval, true);
                    cat.maxBackups = maxBackups;
                    categories.put(key, cat);
                }
            }
        }

        // Load max-backups for each built-in category
        for (BackupCategory cat : categories.values()) {
            // Skipped so a custom max_backups, including one that replaced a built-in key, is not
            // overwritten by max-backups.<type>.
            if (cat.isCustom) continue;
            int max = config.getInt("max-backups." + cat.type, defaultMaxBackups);
            // Negative limits fold into 0, which createBackup treats as disabled.
            cat.maxBackups = (max <= 0) ? 0 : max;
        }

        // Read timeout, stability settings and compression level
        saveTimeoutTicks = config.getLong("save-timeout-ticks", 600L);
        // Falls back to 600 ticks, which is 30000 ms of waiting.
        if (saveTimeoutTicks <= 0) {
            saveTimeoutTicks = 600L;
            getLogger().warning("save-timeout-ticks was set to <= 0, using default 600 ticks.");
        }
        // At least one quiet poll is required. 10 checks at 200 ms each means about two seconds
        // without any file change.
        stabilityChecksRequired = config.getInt("stability-checks", 10);
        if (stabilityChecksRequired < 1) stabilityChecksRequired = 1;

        // Extra wait after stability, in 50 ms ticks: 20 gives 1000 ms. 0 skips it.
        postStabilityDelayTicks = config.getInt("post-stability-delay", 20);
        if (postStabilityDelayTicks < 0) postStabilityDelayTicks = 0;
        compressionLevel = config.getInt("compression-level", 6);
        if (compressionLevel < 0) compressionLevel = 0;
        if (compressionLevel > 9) compressionLevel = 9;

        // Create folders for backups
        for (BackupCategory cat : categories.values()) {
            // Creates dataFolder/<folder>/<world> for every category and world up front.
            // createBackup calls mkdirs again, so a failure here does not stop a backup.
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

    /**
     * Read by EternalListener on each death, chunk load and cleanup scan.
     */
    public int getEternalLifetimeTicks() {
        return eternalLifetimeTicks;
    }

    /**
     * Instance field initializers run at construction, before onEnable. These defaults therefore
     * hold until loadConfiguration overwrites them, even though they are declared after it.
     */
    private int stabilityChecksRequired = 10;
    private int postStabilityDelayTicks = 20;

    /**
     * Shared entry point for timers, the startup task and /backup. It returns at once, and the
     * actual work continues on scheduler tasks.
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

        final long startTime = System.currentTimeMillis();
        getLogger().info("Starting backup '" + type + "'...");

        // save-all must be dispatched on the main thread; runTask queues it for a coming tick. The
        // asynchronous task below watches files on its own schedule, so the stability loop, not
        // call order, decides when saving is over.
        Bukkit.getScheduler().runTask(this, () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all");
        });

        // Runs off the main thread so sleeping and zipping do not stall ticks. Bukkit is touched
        // there only through the logger and runTask.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            boolean saved = waitForSaveCompletion();
            if (!saved) {
                getLogger().warning("Save timeout! Continuing with backup, but data may be incomplete.");
            }

            for (String worldName : worldFolders) {
                // Relative to the working directory, the same path waitForSaveCompletion scans.
                File worldFolder = new File(worldName);
                if (!worldFolder.exists()) {
                    getLogger().warning("World " + worldName + " not found, skipping.");
                    continue;
                }

                File targetFolder = new File(dataFolder, cat.folderName + File.separator + worldName);
                targetFolder.mkdirs();

                // Taken per world with one-second resolution, giving names such as
                // manual_world_<stamp>.zip.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                String backupName = type + "_" + worldName + "_" + timestamp + ".zip";
                File backupFile = new File(targetFolder, backupName);

                boolean success = createWorldZip(worldFolder, backupFile);
                if (success) {
                    long fileSize = backupFile.length();
                    getLogger().info("Backup for " + worldName + " created: " + backupName +
                            " (size: " + String.format("%.2f", fileSize / (1024.0 * 1024.0)) + " MB)");
                    // An archive that opens but holds no entries also counts as corrupt. A world
                    // whose files were all skipped or failed therefore leaves no archive.
                    if (!validateZip(backupFile)) {
                        getLogger().severe("Archive corrupted, deleting: " + backupName);
                        backupFile.delete();
                    } else {
                        // Pruning runs only after a valid archive was written, so a failed run
                        // never removes older archives.
                        Bukkit.getScheduler().runTask(this, () -> {
                            cleanupOldBackups(targetFolder, cat.maxBackups);
                        });
                    }
                } else {
                    getLogger().severe("Failed to create backup for " + worldName);
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            getLogger().info("Backup '" + type + "' completed in " + duration + " ms.");
        });
    }

    /**
     * Returns false only on timeout. An interrupt during polling ends the loop early and still
     * reports success after the post-stability delay.
     */
    private boolean waitForSaveCompletion() {
        Set<File> watchFiles = new HashSet<>();
        for (String worldName : worldFolders) {
            File worldDir = new File(worldName);
            if (!worldDir.exists()) continue;

            File regionDir = new File(worldDir, "region");
            if (regionDir.exists() && regionDir.isDirectory()) {
                File[] regionFiles = regionDir.listFiles((dir, name) -> name.endsWith(".mca"));
                if (regionFiles != null) {
                    watchFiles.addAll(Arrays.asList(regionFiles));
                }
            }
            File playerDataDir = new File(worldDir, "playerdata");
            if (playerDataDir.exists() && playerDataDir.isDirectory()) {
                File[] datFiles = playerDataDir.listFiles((dir, name) -> name.endsWith(".dat"));
                if (datFiles != null) {
                    watchFiles.addAll(Arrays.asList(datFiles));
                }
            }
        }

        // With no region or playerdata files, a fixed 5000 ms sleep replaces the check, and
        // success is reported.
        if (watchFiles.isEmpty()) {
            getLogger().info("No files to watch, waiting 5 seconds...");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            return true;
        }

        // Baseline modification times that each poll compares against.
        Map<File, Long> lastModifiedMap = new ConcurrentHashMap<>();
        for (File f : watchFiles) {
            lastModifiedMap.put(f, f.lastModified());
        }

        int stableCount = 0;
        final long CHECK_INTERVAL_MS = 200;
        long startTime = System.currentTimeMillis();
        // The timeout is measured from here, not from when save-all runs: 600 ticks gives 30000
        // ms.
        long timeoutMs = saveTimeoutTicks * 50;

        while (true) {
            if (System.currentTimeMillis() - startTime > timeoutMs) {
                getLogger().warning("Save timeout exceeded (" + timeoutMs + " ms)");
                return false;
            }

            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }

            // Rescanned on every poll, so region or player files created during the save are
            // watched too.
            Set<File> currentFiles = new HashSet<>();
            for (String worldName : worldFolders) {
                File worldDir = new File(worldName);
                if (!worldDir.exists()) continue;

                File regionDir = new File(worldDir, "region");
                if (regionDir.exists() && regionDir.isDirectory()) {
                    File[] regionFiles = regionDir.listFiles((dir, name) -> name.endsWith(".mca"));
                    if (regionFiles != null) {
                        currentFiles.addAll(Arrays.asList(regionFiles));
                    }
                }
                File playerDataDir = new File(worldDir, "playerdata");
                if (playerDataDir.exists() && playerDataDir.isDirectory()) {
                    File[] datFiles = playerDataDir.listFiles((dir, name) -> name.endsWith(".dat"));
                    if (datFiles != null) {
                        currentFiles.addAll(Arrays.asList(datFiles));
                    }
                }
            }

            // Three kinds of change count: a file vanished, a modification time differs, or a new
            // file appeared. Any of them resets stableCount, so stabilityChecksRequired
            // consecutive quiet polls are needed. With 10 required, a write seen at the seventh
            // quiet poll restarts the count from zero.
            boolean changed = false;
            List<File> toRemove = new ArrayList<>();
            for (File f : lastModifiedMap.keySet()) {
                if (!f.exists()) {
                    changed = true;
                    toRemove.add(f);
                } else {
                    long current = f.lastModified();
                    Long previous = lastModifiedMap.get(f);
                    if (previous == null || current != previous) {
                        changed = true;
                        lastModifiedMap.put(f, current);
                    }
                }
            }
            // Deletions are applied in a second pass, after the loop over keySet.
            for (File f : toRemove) {
                lastModifiedMap.remove(f);
            }
            for (File f : currentFiles) {
                if (!lastModifiedMap.containsKey(f)) {
                    changed = true;
                    lastModifiedMap.put(f, f.lastModified());
                }
            }

            if (changed) {
                stableCount = 0;
            } else {
                stableCount++;
                if (stableCount >= stabilityChecksRequired) {
                    break;
                }
            }
        }

        // Gives writers a further pause after the files settle, e.g. 20 ticks = 1000 ms.
        if (postStabilityDelayTicks > 0) {
            long delayMs = postStabilityDelayTicks * 50L;
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
            }
        }

        getLogger().info("Save completed (stability achieved)");
        return true;
    }

    /**
     * Archives every non-directory file under the world folder. It returns true even when single
     * files failed, since those are only logged. It returns false only when opening or walking
     * fails. Resources close in reverse order, so the ZipOutputStream writes its central directory
     * before the file stream closes.
     */
    private boolean createWorldZip(File worldFolder, File zipFile) {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos);
             Stream<Path> paths = Files.walk(worldFolder.toPath(), FileVisitOption.FOLLOW_LINKS)) {
            zos.setLevel(compressionLevel);
            Path worldPath = worldFolder.toPath();
            paths
                    .filter(path -> !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .forEach(path -> {
                        try {
                            String fileName = path.getFileName().toString();
                            // Lock files are left out of the archive.
                            if (fileName.equals("session.lock") || fileName.endsWith(".lock")) {
                                return;
                            }
                            // Entry names are relative to the world folder and use forward
                            // slashes, as ZIP paths do: region\r.0.0.mca on Windows becomes
                            // region/r.0.0.mca.
                            String relativePath = worldPath.relativize(path).toString().replace('\\', '/');
                            ZipEntry zipEntry = new ZipEntry(relativePath);
                            zos.putNextEntry(zipEntry);
                            Files.copy(path, zos);
                            zos.closeEntry();
                        } catch (IOException e) {
                            getLogger().warning("Failed to add file: " + path + " (" + e.getMessage() + ")");
                        }
                    });
            return true;
        } catch (Exception e) {
            getLogger().severe("Error creating ZIP for " + worldFolder.getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Valid means the file opens as a ZIP and lists at least one entry; entry contents are not
     * read.
     */
    private boolean validateZip(File zipFile) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            return zip.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps the newest maxBackups .zip files by modification time. With 7 archives and a limit of
     * 5, the array is sorted oldest first and the first 2 are deleted. A missing folder yields
     * null and nothing happens. A failed delete is not logged.
     */
    private void cleanupOldBackups(File folder, int maxBackups) {
        File[] backups = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        if (backups == null || backups.length <= maxBackups) return;

        Arrays.sort(backups, Comparator.comparingLong(File::lastModified));
        int toDelete = backups.length - maxBackups;
        for (int i = 0; i < toDelete; i++) {
            if (backups[i].delete()) {
                getLogger().info("Deleted old backup: " + backups[i].getName());
            }
        }
    }

    /**
     * Returns true for both handled commands, even on refusal, so Bukkit prints no usage text; any
     * other command name returns false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("backup")) {
            if (!sender.hasPermission("eternalitems.backup")) {
                // § codes are Minecraft chat colours: §c red, §a green.
                sender.sendMessage("§cNo permission!");
                return true;
            }
            if (!backupEnabled) {
                sender.sendMessage("§cBackup feature is disabled in config.");
                return true;
            }
            sender.sendMessage("§aStarting manual backup...");
            createBackup("manual");
            return true;
        }

        if (command.getName().equalsIgnoreCase("cleareternaldrops")) {
            if (!sender.hasPermission("eternalitems.clear")) {
                sender.sendMessage("§cNo permission!");
                return true;
            }
            if (!eternalItemsEnabled) {
                sender.sendMessage("§cEternal items feature is disabled in config.");
                return true;
            }
            // Remove all items with eternal key
            int count = 0;
            // Removes every tagged drop in loaded worlds regardless of age. Removal tasks still
            // pending in the listener later find the item invalid and do nothing.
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
        }
        return false;
    }

    /**
     * eternalListener stays null if onEnable failed before creating it.
     */
    @Override
    public void onDisable() {
        if (eternalListener != null) {
            eternalListener.shutdown();
        }
        getLogger().info("EternalItems disabled.");
    }

    /**
     * One backup schedule. type is also the map key, and interval is in ticks. maxBackups is
     * filled in by loadConfiguration after construction. isCustom marks entries from
     * custom-categories so the built-in limit loop skips them.
     */
    private static class BackupCategory {
        final String type;
        final String folderName;
        final int interval;
        int maxBackups = 5;
        final boolean isCustom;

        BackupCategory(String type, String folderName, int interval, boolean isCustom) {
            this.type = type;
            this.folderName = folderName;
            this.interval = interval;
            this.isCustom = isCustom;
        }
    }
}
