/*
 * Exercises the EternalDeathDrops plug-in end to end on the stub server. Each test calls start
 * with config lines, drives players, ticks and commands through run, then checks the item
 * entities, their persistent data tags, the console text in out and the backup zips. A death drop
 * carries eternal_death_drop, eternal_owner, creation_time and eternal_time. The tests cover two
 * expiry modes: a global mode tied to creation time, and a timer mode that counts only while the
 * drop's chunk is loaded. Chunks load only where a player stands, as in the World stub's
 * updateChunks, so the helpers dies and alexWatches decide which chunks stay loaded.
 */
package net.zendalio.framework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.PluginTest;

class FrameworkTest extends PluginTest {
    FrameworkTest() {
        // The NamespacedKey stub lowercases this name into the key namespace, giving keys such as
        // eternaldeathdrops:eternal_time.
        super("EternalDeathDrops");
    }

    /** A player dies at x 64 x with these stacks and respawns at 0 64 0. */
    private void dies(String name, int x, String... stacks) {
        run("join " + name);
        for (String stack : stacks) run("give " + name + " " + stack);
        // The kill comes last so the stacks drop at x 64 x. After the respawn at 0 64 0 this
        // player no longer stands in that chunk, so only another player there keeps it loaded.
        run("tp " + name + " " + x + " 64 " + x, "kill " + name);
    }

    /** Alex stands near 100 64 100, out of pickup reach, keeping that chunk loaded. */
    private void alexWatches() {
        // 100 >> 4 and 104 >> 4 are both 6, so Alex shares the death chunk 6,6 while standing four
        // blocks off on each axis.
        run("join Alex", "tp Alex 104 64 104");
    }

    @Test
    void startWritesTheConfigMakesBackupFoldersAndRegistersTheCommands() throws IOException {
        start();
        try (InputStream resource = getClass().getResourceAsStream("/config.yml")) {
            // The written config.yml must match the bundled /config.yml byte for byte, comments
            // and layout included.
            assertArrayEquals(resource.readAllBytes(), Files.readAllBytes(file("config.yml").toPath()));
        }
        assertTrue(file("hourly_backups/world_the_end").isDirectory());
        for (String command : List.of("backup", "cleareternaldrops", "eternaldeathdrops")) {
            // assertSame requires the plug-in object itself to be the executor of all three
            // commands.
            assertSame(plugin, plugin.getCommand(command).getExecutor());
        }
    }

    @Test
    void deathDropsAreDroppedAgainSpreadTaggedAndGlowing() throws IOException {
        // With a spread of x 2, y 1, z 2, the check below accepts each drop within one block of
        // 100 on x and z, and exactly at y 65, one above the death height of 64.
        start("eternal-lifetime-ticks: 1000", "do-items-glow: true", "death-item-spread: {x: 2, y: 1, z: 2}");
        dies("Steve", 100, "diamond 3", "dirt 5");
        assertEquals(2, items().size());
        for (Item item : items()) {
            Location at = item.getLocation();
            assertTrue(Math.abs(at.getX() - 100) <= 1 && Math.abs(at.getZ() - 100) <= 1 && at.getY() == 65, at.getX() + " " + at.getZ());
            assertEquals((byte) 1, tag(item, "eternal_death_drop", PersistentDataType.BYTE));
            assertEquals(server.player("Steve").getUniqueId().toString(), tag(item, "eternal_owner", PersistentDataType.STRING));
            assertNotNull(tag(item, "creation_time", PersistentDataType.LONG));
            // A fresh drop starts at 0; the reload test below sets this value to 1000 to make a
            // drop count as expired.
            assertEquals(0L, tag(item, "eternal_time", PersistentDataType.LONG));
            assertTrue(item.isGlowing());
        }
    }

    @Test
    void taggedDropsNeverDespawnWhileOtherItemsDo() throws IOException {
        start();
        alexWatches();
        dies("Steve", 100, "diamond 3");
        world.dropItemNaturally(new Location(world, 102, 64, 102), new ItemStack(Material.STONE, 1));
        // 6001 ticks is one past the 6000 ticks after which ordinary Minecraft items despawn, so
        // the stone must be gone while the tagged diamond stays.
        run("tick sprint 6001");
        assertEquals(Material.DIAMOND, items().get(0).getItemStack().getType());
        assertEquals(1, items().size());
    }

    @Test
    void globalModeExpiresByCreationTickAndOnChunkLoad() throws IOException {
        start("eternal-lifetime-ticks: 40", "time-between-checks: 5", "do-items-only-tick-in-loaded-chunks: false");
        alexWatches();
        dies("Steve", 100, "diamond 1");
        // The second death, at 300 64 300, lands in chunk 18,18 (300 >> 4 = 18), where no player
        // stands, so the dirt lies in an unloaded chunk.
        run("give Steve dirt 1", "tp Steve 300 64 300", "kill Steve", "tick sprint 30");
        assertEquals(2, items().size());
        // After 30 ticks both drops are under 40 ticks old. 20 more make 50, so the diamond in
        // Alex's loaded chunk is removed, while the dirt, just as old, survives in its unloaded
        // chunk.
        run("tick sprint 20");
        assertEquals(Material.DIRT, items().get(0).getItemStack().getType());
        assertEquals(1, items().size());
        // 303 >> 4 is also 18, so moving Alex loads chunk 18,18. The expired dirt must go on that
        // load alone, with no tick in between.
        run("tp Alex 303 64 303");
        assertTrue(items().isEmpty());
    }

    @Test
    void globalModeKeepsCountingAcrossARestart() throws IOException {
        start("eternal-lifetime-ticks: 40", "time-between-checks: 5", "do-items-only-tick-in-loaded-chunks: false");
        // These 100 ticks make creation_time nonzero, so the result depends on the game time that
        // the World stub keeps in level.dat over the stop and start.
        run("tick sprint 100");
        dies("Steve", 100, "diamond 1");
        run("tick sprint 30");
        server.stop();
        start();
        alexWatches();
        assertEquals(1, items().size());
        // 30 ticks before the stop plus 20 after make 50, past the 40-tick lifetime.
        run("tick sprint 20");
        assertTrue(items().isEmpty());
    }

    @Test
    void timerModeCountsOnlyWhileTheChunkIsLoadedAndRemovesAllDueItemsInOnePass() throws IOException {
        start("eternal-lifetime-ticks: 40", "time-between-checks: 5");
        dies("Steve", 100, "diamond 1", "dirt 1", "stone 1");
        // No player is near 100 64 100 for all 200 ticks, so in timer mode none of the three drops
        // may age.
        run("tick sprint 200");
        assertEquals(3, items().size());
        alexWatches();
        int ticks = 0;
        // The loop stops on the first tick the count leaves 3. The empty check after it proves all
        // three went in one pass, and the 100-tick cap ends a run in which nothing expires.
        while (items().size() == 3 && ticks < 100) {
            server.tick();
            ticks++;
        }
        assertTrue(ticks >= 40, "expired after " + ticks + " loaded ticks");
        assertTrue(items().isEmpty());
    }

    @Test
    void ownerPicksUpAndLosesTheTagsWhileOthersAndMobsAreStopped() throws IOException {
        start("can-other-players-pickup-death-drops: false", "can-other-mobs-pickup-death-drops: false");
        dies("Steve", 100, "diamond 3");
        Item drop = items().get(0);
        // Alex and a zombie stand on the drop for 20 ticks, past the 10-tick pickup delay of the
        // World stub, yet the stack must stay.
        run("join Alex", "tp Alex 100 64 100", "summon zombie 100 64 100", "tick sprint 20");
        assertEquals(1, items().size());
        // The pickup delay has already passed, so one tick is enough for Steve, the owner, to take
        // all three diamonds.
        run("tp Steve 100 64 100", "tick sprint 1");
        assertTrue(items().isEmpty());
        assertEquals("3 DIAMOND", server.player("Steve").getInventory().get(0).toString());
        // drop still points at the entity Steve picked up, and both tags must be gone from it.
        assertNull(tag(drop, "eternal_death_drop", PersistentDataType.BYTE));
        assertNull(tag(drop, "eternal_owner", PersistentDataType.STRING));
    }

    public static class CancelsPickups implements Listener {
        /**
         * HIGH runs after LOW and NORMAL handlers, so handlers at those priorities see the pickup
         * before this cancels it.
         */
        @EventHandler(priority = EventPriority.HIGH)
        public void onPickup(EntityPickupItemEvent event) {
            event.setCancelled(true);
        }
    }

    @Test
    void whatDoesNotFitAndCancelledPickupsKeepTheTags() throws IOException {
        start();
        dies("Steve", 100, "diamond 5");
        stevePicksUpWithRoomForTwoDiamonds();
        Item drop = items().get(0);
        // Of 5 diamonds 2 fit, so 3 stay on the ground, still tagged.
        assertEquals(3, drop.getItemStack().getAmount());
        assertEquals((byte) 1, tag(drop, "eternal_death_drop", PersistentDataType.BYTE));
        // With this listener every pickup is cancelled, so Alex standing on the drop must leave
        // the same entity in place with its owner tag.
        server.getPluginManager().registerEvents(new CancelsPickups(), plugin);
        run("join Alex", "tp Alex 100 64 100", "tick sprint 1");
        assertEquals(List.of(drop), items());
        assertNotNull(tag(drop, "eternal_owner", PersistentDataType.STRING));
    }

    @Test
    void scanAfterServerReloadRemovesExpiredDropsAndTracksTheRest() throws IOException {
        start("eternal-lifetime-ticks: 40", "time-between-checks: 5");
        alexWatches();
        dies("Steve", 100, "diamond 1", "dirt 1");
        // Index 1 is the dirt, since only the diamond is found later. An eternal_time of 1000 puts
        // it far past the 40-tick lifetime.
        items().get(1).getPersistentDataContainer().set(new NamespacedKey(plugin, "eternal_time"), PersistentDataType.LONG, 1000L);
        // After the reload the dirt must go within 20 ticks. The diamond is still tracked and goes
        // once 60 more loaded ticks carry it past 40.
        run("reload", "tick sprint 20");
        assertEquals(Material.DIAMOND, items().get(0).getItemStack().getType());
        assertEquals(1, items().size());
        run("tick sprint 60");
        assertTrue(items().isEmpty());
    }

    @Test
    void clearEternalDropsRemovesOnlyTaggedItems() throws IOException {
        start();
        alexWatches();
        dies("Steve", 100, "diamond 1", "dirt 1");
        world.dropItemNaturally(new Location(world, 102, 64, 102), new ItemStack(Material.STONE, 1));
        run("cleareternaldrops");
        assertTrue(out.toString().contains("Removed 2 eternal death drops."));
        assertEquals(Material.STONE, items().get(0).getItemStack().getType());
        assertEquals(1, items().size());
    }

    @Test
    void playersHaveNoPermissionAndDisabledFeaturesAreRefused() throws IOException {
        start("features: {backup: false, eternal-items: false}");
        run("join Alex");
        for (String command : List.of("backup", "cleareternaldrops", "eternaldeathdrops reload")) {
            server.dispatchCommand(server.player("Alex"), command);
        }
        // With limit -1 the trailing empty piece is kept, so the piece count minus one counts the
        // matches: "a X b X" splits into three pieces, giving 2.
        assertEquals(3, out.toString().split("\\[to Alex\\] No permission!", -1).length - 1);
        run("backup", "cleareternaldrops");
        assertTrue(out.toString().contains("Backup feature is disabled in config."));
        assertTrue(out.toString().contains("Eternal items feature is disabled in config."));
    }

    @Test
    void backupZipsEachWorldWithoutLockFilesAndKeepsTheNewest() throws Exception {
        // Keeping two manual zips per world leaves the new zip and the newer of the two old ones.
        start("max-backups: {manual: 2}", "stability-checks: 1", "post-stability-delay: 0");
        Files.writeString(Path.of("world/session.lock"), "lock");
        File folder = file("manual_backups/world");
        for (int i = 1; i <= 2; i++) {
            File old = new File(folder, "old" + i + ".zip");
            Files.write(old.toPath(), new byte[1]);
            // Modification times of 1,000,000 and 2,000,000 ms make old1 the older, so it is the
            // one pruned.
            old.setLastModified(1_000_000L * i);
        }
        run("backup");
        tickUntil(() -> !new File(folder, "old1.zip").exists() && zips("manual_backups", "world_the_end").length == 1);
        String[] kept = zips("manual_backups", "world");
        assertEquals("old2.zip", kept[1]);
        assertTrue(out.toString().contains("Saved the game"));
        try (ZipFile zip = new ZipFile(new File(folder, kept[0]))) {
            // level.dat is the only entry expected, so world/session.lock must be left out of the
            // archive.
            assertEquals(List.of("level.dat"), zip.stream().map(entry -> entry.getName()).toList());
        }
    }

    @Test
    void scheduledBackupsRunOnTheirIntervalsAndAtStartup() throws Exception {
        start("hourly-interval: 620", "stability-checks: 1", "post-stability-delay: 0",
                "custom-categories: {nightly: {enabled: true, interval: 640, folder-name: night}, weekly: {interval: 10}}");
        run("tick sprint 600");
        tickUntil(() -> zips("startup_backups", "world_the_end").length == 1 && zips("hourly_backups", "world_the_end").length == 1
                && zips("night", "world_the_end").length == 1);
        assertFalse(file("weekly_backups").exists());
    }

    @Test
    void reloadCommandAppliesTheChangedConfig() throws IOException {
        // A lifetime of 0 must keep the drop through the 100 ticks below.
        start("eternal-lifetime-ticks: 0");
        alexWatches();
        dies("Steve", 100, "diamond 1");
        run("tick sprint 100", "eternaldeathdrops what");
        assertEquals(1, items().size());
        assertTrue(out.toString().contains("Usage: /eternaldeathdrops reload"));
        // The file is rewritten directly. Since 30 ticks exceed the new 20-tick lifetime, the drop
        // vanishes only if the reload reads this file.
        Files.write(file("config.yml").toPath(), List.of("eternal-lifetime-ticks: 20", "time-between-checks: 5"));
        run("eternaldeathdrops reload", "tick sprint 30");
        assertTrue(items().isEmpty());
    }

    @Test
    void tabCompletionOffersReload() throws IOException {
        start();
        run("eternaldeathdrops \t");
        assertTrue(out.toString().lines().anyMatch("reload"::equals));
    }

    @Test
    void stopEndsTheExpiryCheckerAndLogsThatItIsDisabled() throws IOException {
        start("eternal-lifetime-ticks: 20");
        server.stop();
        // The checker's stop message must come directly before the disabled message.
        assertTrue(out.toString().contains("[EternalDeathDrops] Expiration checker stopped.\n[EternalDeathDrops] EternalDeathDrops disabled."));
    }
}
