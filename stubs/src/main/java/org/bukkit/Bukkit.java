// Stand-in for the Bukkit API type org.bukkit.Bukkit: static access to the one running server.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * This stub replaces the server on every call, unlike Bukkit, which throws once a server has
     * been set.
     */
    public static void setServer(Server running) { server = running; }
    public static Server getServer() { return server; }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
}
