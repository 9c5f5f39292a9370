/*
 * Exercises the EternalItems plug-in on the stub server: start with config lines, run commands and
 * ticks, then check item entities, their tags, the console text and the backup zips. A death drop
 * carries eternal_death_drop and creation_time, and creation_time is the world's game time. The
 * tests expect a drop to expire by its own removal task, when its chunk loads again, or by a scan
 * 20 ticks after enable, and to age by game time across a restart. steveDies builds each scene
 * with Alex keeping the death chunk loaded.
 */
package net.zendalio.framework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.PluginTest;

class FrameworkTest extends PluginTest {
    FrameworkTest() {
        // The NamespacedKey stub lowercases this name, so the keys live in the eternalitems
        // namespace.
        super("EternalItems");
    }

    /** Steve dies at x 64 x with these stacks, while Alex, out of pickup reach, keeps 100 64 100 loaded. */
    private void steveDies(int x, String... stacks) {
        // Alex joins first at 104 64 104, which is in chunk 6,6 like 100 64 100, so the death
        // chunk stays loaded after Steve respawns at 0 64 0.
        run("join Alex", "tp Alex 104 64 104", "join Steve");
        for (String stack : stacks) run("give Steve " + stack);
        run("tp Steve " + x + " 64 " + x, "kill Steve");
    }

    @Test
    void startWritesTheConfigMakesBackupFoldersAndRegistersTheCommands() throws IOException {
        start();
        try (InputStream resource = getClass().getResourceAsStream("/config.yml")) {
            assertArrayEquals(resource.readAllBytes(), Files.readAllBytes(file("config.yml").toPath()));
        }
        assertTrue(file("manual_backups/world_nether").isDirectory());
        assertSame(plugin, plugin.getCommand("backup").getExecutor());
        assertSame(plugin, plugin.getCommand("cleareternaldrops").getExecutor());
    }

    @Test
    void deathDropsAreTaggedNearTheDeathSpotAndNeverAge() throws IOException {
        start("eternal-lifetime-ticks: 100000");
        steveDies(100, "diamond 3", "dirt 5");
        assertEquals(2, items().size());
        for (Item item : items()) {
            Location at = item.getLocation();
            // Each drop must land within 0.25 of the death spot on x and z, and at y 64.2, 0.2
            // above it.
            assertTrue(Math.abs(at.getX() - 100) <= 0.25 && Math.abs(at.getZ() - 100) <= 0.25 && at.getY() == 64.2);
            assertEquals((byte) 1, tag(item, "eternal_death_drop", PersistentDataType.BYTE));
            // No tick passes between the death and this check, so creation_time must equal the
            // current game time.
            assertEquals(world.getGameTime(), tag(item, "creation_time", PersistentDataType.LONG));
        }
        // 6001 ticks passes the 6000-tick age at which ordinary items despawn, yet both tagged
        // drops must remain.
        run("tick sprint 6001");
        assertEquals(2, items().size());
    }

    @Test
    void dropsExpireByTheirOwnTaskOrWhenTheirChunkLoadsAgain() throws IOException {
        start("eternal-lifetime-ticks: 40");
        steveDies(100, "diamond 1");
        // The dirt drops at 300 64 300, in chunk 18,18, where no player stands.
        run("give Steve dirt 1", "tp Steve 300 64 300", "kill Steve", "tick sprint 39");
        assertEquals(2, items().size());
        // 39 ticks leave both drops under 40. 10 more pass the lifetime, and only the diamond, in
        // a loaded chunk, is removed.
        run("tick sprint 10");
        assertEquals(1, items().size());
        // 303 >> 4 is 18 too, so loading that chunk alone must remove the expired dirt.
        run("tp Alex 303 64 303");
        assertTrue(items().isEmpty());
    }

    @Test
    void dropsExpireByTheWorldsGameTimeAfterARestart() throws IOException {
        start("eternal-lifetime-ticks: 40");
        // These 100 ticks make creation_time nonzero. 30 ticks before the stop and 20 after then
        // total 50, past 40.
        run("tick sprint 100");
        steveDies(100, "diamond 1");
        run("tick sprint 30");
        server.stop();
        start();
        run("join Alex", "tp Alex 104 64 104");
        assertEquals(1, items().size());
        run("tick sprint 20");
        assertTrue(items().isEmpty());
    }

    @Test
    void whatDoesNotFitStaysTagged() throws IOException {
        start("eternal-lifetime-ticks: 1000");
        steveDies(100, "diamond 5");
        stevePicksUpWithRoomForTwoDiamonds();
        assertEquals(3, items().get(0).getItemStack().getAmount());
        assertEquals((byte) 1, tag(items().get(0), "eternal_death_drop", PersistentDataType.BYTE));
    }

    @Test
    void playerPickupStripsTheTags() throws IOException {
        start("eternal-lifetime-ticks: 1000");
        steveDies(100, "diamond 3");
        Item drop = items().get(0);
        // 10 ticks match the pickup delay that the World stub gives dropped items.
        run("tp Steve 100 64 100", "tick sprint 10");
        assertTrue(items().isEmpty());
        assertEquals("3 DIAMOND", server.player("Steve").getInventory().get(0).toString());
        assertNull(tag(drop, "eternal_death_drop", PersistentDataType.BYTE));
        assertNull(tag(drop, "creation_time", PersistentDataType.LONG));
    }

    @Test
    void scanTwentyTicksAfterEnableRemovesDropsPastTheirLifetime() throws IOException {
        start("eternal-lifetime-ticks: 40");
        steveDies(100, "diamond 1");
        // While the plug-in is disabled, 50 ticks carry the drop past 40 with no task running.
        // After loadPlugins, tick 19 must leave it and tick 20 must remove it.
        server.disablePlugins();
        run("tick sprint 50");
        server.loadPlugins();
        run("tick sprint 19");
        assertEquals(1, items().size());
        run("tick sprint 1");
        assertTrue(items().isEmpty());
    }

    @Test
    void clearEternalDropsRemovesOnlyTaggedItems() throws IOException {
        start();
        steveDies(100, "diamond 1", "dirt 1");
        world.dropItemNaturally(new Location(world, 102, 64, 102), new ItemStack(Material.STONE, 1));
        run("cleareternaldrops");
        assertTrue(out.toString().contains("Removed 2 eternal death drops."));
        assertEquals(Material.STONE, items().get(0).getItemStack().getType());
        assertEquals(1, items().size());
    }

    @Test
    void disabledFeaturesLeaveDropsUntaggedAndPlayersHaveNoPermission() throws IOException {
        start("features: {backup: false, eternal-items: false}");
        steveDies(100, "diamond 1");
        // With eternal-items off, the drop must get no tag at all.
        assertNull(tag(items().get(0), "eternal_death_drop", PersistentDataType.BYTE));
        server.dispatchCommand(server.player("Alex"), "backup");
        server.dispatchCommand(server.player("Alex"), "cleareternaldrops");
        // With limit -1 the trailing empty piece is kept, so the piece count minus one counts the
        // two refusals.
        assertEquals(2, out.toString().split("\\[to Alex\\] No permission!", -1).length - 1);
        run("backup", "cleareternaldrops");
        assertTrue(out.toString().contains("Backup feature is disabled in config."));
        assertTrue(out.toString().contains("Eternal items feature is disabled in config."));
    }

    @Test
    void backupZipsEachWorldWithoutLockFilesAndKeepsTheNewestFive() throws Exception {
        start("stability-checks: 1", "post-stability-delay: 0");
        Files.createDirectories(Path.of("world/region"));
        // The region file gives the archive a nested entry, expected as region/r.0.0.mca.
        Files.writeString(Path.of("world/region/r.0.0.mca"), "region");
        Files.writeString(Path.of("world/session.lock"), "lock");
        File folder = file("manual_backups/world");
        for (int i = 1; i <= 5; i++) {
            File old = new File(folder, "old" + i + ".zip");
            Files.write(old.toPath(), new byte[1]);
            // Times of 1,000,000 to 5,000,000 ms make old1 the oldest, so adding the new zip must
            // prune it to keep five.
            old.setLastModified(1_000_000L * i);
        }
        run("backup");
        tickUntil(() -> !new File(folder, "old1.zip").exists() && zips("manual_backups", "world_the_end").length == 1);
        String[] kept = zips("manual_backups", "world");
        // kept[0] is the new zip; the rest must be old2 through old5 in order.
        assertEquals(List.of("old2.zip", "old3.zip", "old4.zip", "old5.zip"), List.of(kept).subList(1, 5));
        assertTrue(out.toString().contains("Saved the game"));
        try (ZipFile zip = new ZipFile(new File(folder, kept[0]))) {
            // Sorting makes the check independent of entry order, and session.lock must be absent.
            assertEquals(List.of("level.dat", "region/r.0.0.mca"), zip.stream().map(entry -> entry.getName()).sorted().toList());
        }
    }

    @Test
    void scheduledBackupsRunOnTheirIntervalsAndAtStartup() throws Exception {
        start("hourly-interval: 620", "stability-checks: 1", "post-stability-delay: 0",
                "custom-categories: {nightly: {enabled: true, interval: 640, folder-name: night}}");
        Files.createDirectories(Path.of("world/region"));
        Files.writeString(Path.of("world/region/r.0.0.mca"), "region");
        run("tick sprint 600");
        tickUntil(() -> zips("startup_backups", "world_the_end").length == 1 && zips("hourly_backups", "world_the_end").length == 1
                && zips("night", "world_the_end").length == 1);
    }

    @Test
    void stopCancelsRemovalTasksAndLogsThatItIsDisabled() throws IOException {
        start("eternal-lifetime-ticks: 40");
        steveDies(100, "diamond 1");
        server.stop();
        assertTrue(out.toString().contains("[EternalItems] EternalItems disabled."));
        // 50 ticks carry the drop past 40, but it must remain, so stopping has ended its removal
        // task.
        run("tick sprint 50");
        assertEquals(1, items().size());
    }
}
