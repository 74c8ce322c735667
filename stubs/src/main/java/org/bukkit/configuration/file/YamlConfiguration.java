// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): YAML files read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads and writes YAML through SnakeYAML in block style; a save with copy-defaults lays the own
 * values over the defaults through merge, and an empty result writes only the header.
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(4096);
        return new Yaml(dumper);
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = toMap();
        if (options.copyDefaults() && defaults != null) {
            data = merge(defaults, data);
        }
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) out.append("# ").append(line).append('\n');
            out.append('\n');
        }
        return data.isEmpty() ? out.toString() : out.append(yaml().dump(data)).toString();
    }

    /** The defaults with the own values over them (bStats saves its defaults this way). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(ConfigurationSection defaults, Map<String, Object> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : defaults.getKeys(false)) {
            Object def = defaults.get(key, null);
            Object own = values.get(key);
            result.put(key, def instanceof ConfigurationSection section
                    ? merge(section, own instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()) : def);
        }
        values.forEach((key, own) -> {
            if (!(result.get(key) instanceof Map && own instanceof Map)) result.put(key, own);
        });
        return result;
    }

    public void loadFromString(String contents) {
        Object data = yaml().load(contents);
        map.clear();
        if (data == null) return;
        // A top level that is not a map throws IllegalArgumentException here, where Bukkit throws
        // its checked InvalidConfigurationException.
        if (!(data instanceof Map<?, ?> values)) throw new IllegalArgumentException("Top level is not a Map.");
        values.forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** An empty configuration when the file is missing; a broken file is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        try (reader) {
            for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
