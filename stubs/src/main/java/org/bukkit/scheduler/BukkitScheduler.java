// Stand-in for Paper's API (stubs/): tasks for the main thread by tick, and tasks on another thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    /** A delay below one tick runs on the next tick. */
    public synchronized void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(task);
    }

    public long currentTick() {
        return currentTick;
    }

    /** Called by the main thread once a tick: runs the tasks now due, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.dueTick() <= currentTick && due.add(task));
        }
        for (Task task : due) {
            try {
                task.runnable().run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    public void shutdown() {
        async.shutdownNow();
    }

    private record Task(long dueTick, Runnable runnable) {
    }
}
