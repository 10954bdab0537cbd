// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the server thread (skipped if the plug-in is disabled by then). */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
