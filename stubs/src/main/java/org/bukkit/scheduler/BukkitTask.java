// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.scheduler;

public interface BukkitTask {
    /** Keeps the task from running if it has not started yet. */
    void cancel();
}
