// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The name, version and main class of a plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;

    /** @throws IllegalArgumentException when the YAML is not a mapping or lacks name, version or main */
    public PluginDescriptionFile(InputStream pluginYml) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(pluginYml);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a mapping");
        }
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml lacks " + key);
        }
        return value.toString();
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
}
