// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (Exception e) {
            // Like the real server: a broken file is reported and read as empty.
            if (Bukkit.getServer() != null) Bukkit.getLogger().severe("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader);
        return config;
    }

    private void load(Reader reader) {
        Object root = new Yaml().load(reader);
        map.clear();
        if (root instanceof Map<?, ?> m) setAll("", m);
    }

    // Like the real host, each key read goes through the dotted-path set, so a key such as
    // "10.0.0.5" becomes nested sections that the same dotted path reads back. YAML keys may be
    // numbers or booleans; sections are addressed by string paths.
    private void setAll(String prefix, Map<?, ?> in) {
        for (Map.Entry<?, ?> e : in.entrySet()) {
            String path = prefix + e.getKey();
            if (e.getValue() instanceof Map<?, ?> sub && !sub.isEmpty()) setAll(path + ".", sub);
            else set(path, e.getValue()); // an empty map stays an empty section
        }
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        String dump = map.isEmpty() ? "" : new Yaml(options).dump(map);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), dump, StandardCharsets.UTF_8);
    }
}
