// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
}
