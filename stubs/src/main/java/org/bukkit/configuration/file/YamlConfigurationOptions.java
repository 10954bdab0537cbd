// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    boolean copyDefaults;
    String header;

    YamlConfigurationOptions() {
    }

    /** Whether save(File) first copies the defaults added with addDefault into the values. */
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    /** Lines save(File) writes as "# " comments above the values; null for none. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }
}
