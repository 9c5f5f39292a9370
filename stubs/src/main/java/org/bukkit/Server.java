// Stand-in for the Bukkit API type org.bukkit.Server: what a plug-in asks of its host.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    /** The entity with this UUID, or null when there is none or its chunk is not loaded. */
    Entity getEntity(UUID id);
    List<World> getWorlds();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    boolean dispatchCommand(CommandSender sender, String line);
    CommandSender getConsoleSender();
    File getWorldContainer();
    int getCurrentTick();
    ScoreboardManager getScoreboardManager();
}
