// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(InputStream pluginYml) { yml = new Yaml().load(pluginYml); }
    /**
     * A missing key yields the string "null" here, while Bukkit's constructor throws
     * InvalidDescriptionException.
     */
    public String getName() { return String.valueOf(yml.get("name")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getMain() { return String.valueOf(yml.get("main")); }
}
