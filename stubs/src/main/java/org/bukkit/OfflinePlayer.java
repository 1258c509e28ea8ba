/* Stand-in for the Bukkit API (Minecraft server), written for DKLojaPlayer2's tests and console: only the members the plug-in calls. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();
}
