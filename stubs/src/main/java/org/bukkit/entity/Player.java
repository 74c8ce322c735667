// Stand-in for the Bukkit API (org.bukkit.entity.Player): an online player (the host implements it).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
