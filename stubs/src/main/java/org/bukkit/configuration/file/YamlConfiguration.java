// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        var yaml = new YamlConfiguration();
        try {
            // A file that cannot be read or parsed silently gives an empty configuration, and
            // nested maps stay single top-level values. Bukkit instead logs load errors other than
            // a missing file and resolves dotted paths into sections.
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> map)
                map.forEach((key, value) -> yaml.values.put(String.valueOf(key), value));
        } catch (Exception ignored) {}
        return yaml;
    }

    private Object get(String path) { return values.getOrDefault(path, defaults.get(path)); }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { return Objects.toString(get(path), def); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().filter(Objects::nonNull).map(String::valueOf).toList()
                : List.of();
    }

    public boolean isSet(String path) { return values.containsKey(path); }
    public void set(String path, Object value) { values.compute(path, (key, old) -> value); }
    public void addDefault(String path, Object value) { defaults.put(path, value); }
    public YamlConfigurationOptions options() { return options; }

    public void save(File file) throws IOException {
        if (options.copyDefaults) defaults.forEach(values::putIfAbsent);
        var text = new StringBuilder();
        if (options.header != null) {
            options.header.lines().forEach(line -> text.append(("# " + line).strip()).append('\n'));
            text.append('\n');
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), text.append(new Yaml().dumpAsMap(values)));
    }
}
