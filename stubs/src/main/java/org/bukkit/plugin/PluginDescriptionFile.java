// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Parses plugin.yml with SnakeYAML; a missing name, version or main becomes the text "null", where
 * Bukkit throws InvalidDescriptionException.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = Map.of();
        this.permissions = Map.of();
    }

    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> yaml = new Yaml().load(reader);
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        this.commands = sections(yaml.get("commands"));
        this.permissions = sections(yaml.get("permissions"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, props) -> result.put(String.valueOf(key), props instanceof Map ? (Map<String, Object>) props : Map.of()));
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name to its properties (usage, permission, permission-message, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Permission name to its properties (description, default, ...). */
    public Map<String, Map<String, Object>> getPermissions() {
        // Raw property maps here; Bukkit returns a list of Permission objects.
        return permissions;
    }
}
