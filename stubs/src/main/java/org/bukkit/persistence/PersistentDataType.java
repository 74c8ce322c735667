// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataType): the type of a value in a PersistentDataContainer.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;

    Class<C> getComplexType();
}
