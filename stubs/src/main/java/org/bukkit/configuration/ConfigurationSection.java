// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection): a section of a configuration, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores values in a linked map, with nested sections for dotted paths, and looks missing values
 * up in the root's defaults at the same full path; the separator is always a dot here, while
 * Bukkit lets the options change it.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    /** Set on the root only: where values missing here are looked up (the jar's config.yml for getConfig). */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * Defaults never count here, while Bukkit's isSet counts them when the root copies defaults.
     */
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /**
     * An empty path is treated as a plain key here, while Bukkit returns the section itself for
     * it.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    /** A null value removes the path; a Map becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            Object child = map.get(key);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection(this, key);
                map.put(key, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection section = new ConfigurationSection(this, path);
            map.put(path, section);
            values.forEach((key, child) -> section.set(String.valueOf(key), child));
        } else {
            map.put(path, value);
        }
    }

    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new ConfigurationSection();
        root.defaults.set(fullPath.isEmpty() ? path : fullPath + "." + path, value);
    }

    private Object getDefault(String path) {
        return root.defaults == null ? null : root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        if (!(getDefault(path) instanceof ConfigurationSection)) return null;
        set(path, Map.of());
        return (ConfigurationSection) get(path, null);
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    private List<?> getList(String path) {
        Object def = getDefault(path);
        Object value = get(path, def);
        return value instanceof List<?> list ? list : def instanceof List<?> defList ? defList : List.of();
    }

    /** Strings, numbers, booleans and characters of the list as text; anything that is not a list gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object o : getList(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    public List<Long> getLongList(String path) {
        List<Long> result = new ArrayList<>();
        // Characters are dropped here, while Bukkit's getLongList turns them into their char
        // codes.
        for (Object o : getList(path)) {
            if (o instanceof Number n) {
                result.add(n.longValue());
            } else if (o instanceof String s) {
                try {
                    result.add(Long.valueOf(s));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result;
    }

    /** The section as nested maps, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof ConfigurationSection s ? s.toMap() : value));
        return result;
    }
}
