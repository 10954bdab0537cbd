// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
}
