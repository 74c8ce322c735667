// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfigurationOptions): header and copy-defaults options (used by bStats).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    String header() {
        return header;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }
}
