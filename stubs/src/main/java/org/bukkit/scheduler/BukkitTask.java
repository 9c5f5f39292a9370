// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
