// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getBukkitVersion();
    Collection<? extends Player> getOnlinePlayers();
    BukkitScheduler getScheduler();
}
