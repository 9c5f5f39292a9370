// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitScheduler: runs tasks on the main thread by
// server ticks, and asynchronous tasks on other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final class Task implements BukkitTask {
        final JavaPlugin plugin;
        final Runnable runnable;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(JavaPlugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = now + Math.max(1, delay);
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }

        void run() {
            try {
                if (!cancelled) runnable.run();
            } catch (Throwable e) {
                System.out.println("Task of " + plugin.getName() + " threw an exception");
                e.printStackTrace(System.out);
            }
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long now;

    private synchronized BukkitTask add(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable runnable) { return add(plugin, runnable, 0, 0); }
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) { return add(plugin, runnable, delay, 0); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        // A zero or negative period becomes 1 here; Bukkit also raises zero to 1 but runs a task
        // with a negative period once.
        return add(plugin, runnable, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable, 0, 0);
        // The task is kept off the list, so cancelTasks does not reach it here, whereas Bukkit's
        // cancelTasks also covers a plug-in's pending asynchronous tasks.
        async.execute(task::run);
        return task;
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        for (Task task : tasks) if (task.plugin == plugin) task.cancel();
    }

    /** Runs on the main thread once a tick: every task due by this tick, timers keeping their schedule. */
    public void tick(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            now = tick;
            for (Task task : tasks) if (task.due <= tick) due.add(task);
        }
        for (Task task : due) {
            task.run();
            synchronized (this) {
                if (task.period > 0) task.due += task.period;
                else task.cancel();
            }
        }
        synchronized (this) {
            tasks.removeIf(task -> task.cancelled);
        }
    }
}
