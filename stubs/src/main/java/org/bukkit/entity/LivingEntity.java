// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity): an entity that can die, and who killed it.
package org.bukkit.entity;

public interface LivingEntity {
    Player getKiller();
}
