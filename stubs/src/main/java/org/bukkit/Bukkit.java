// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public class Bukkit {
    private static Server server;

    /** Stand-in hook: each stand-in server registers itself. */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static Server getServer() { return server; }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static String getName() { return "StandIn"; }
    public static String getVersion() { return "StandIn (MC: " + getBukkitVersion().split("-")[0] + ")"; }
    /**
     * Always true in this stub, unlike Bukkit, which reports the server's configured online mode.
     */
    public static boolean getOnlineMode() { return true; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
}
