// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section over a map of maps. Values missing here are looked up in the defaults, the same section
 * of the plug-in's bundled file, unless the caller passes its own default.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map;
    protected MemorySection defaults;

    protected MemorySection(Map<String, Object> map, MemorySection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof Map) {
                for (String sub : section(e.getValue(), null).getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public Object get(String path) {
        Object val = find(path);
        if (val == null && defaults != null) return defaults.get(path);
        return val;
    }

    private Object get(String path, Object def) {
        Object val = find(path);
        return val == null ? def : val;
    }

    @SuppressWarnings("unchecked")
    private Object find(String path) {
        Map<String, Object> current = map;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) return null;
            current = (Map<String, Object>) next;
        }
        return current.get(parts[parts.length - 1]);
    }

    @Override
    public String getString(String path) {
        Object val = get(path);
        return val != null ? val.toString() : null;
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        // Any non-null value, a section or list included, gives its toString here, whereas Bukkit
        // returns def unless the value is a string or a primitive wrapper.
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (!(get(path) instanceof List<?> list)) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = find(path);
        MemorySection defSection = defaults != null ? (MemorySection) defaults.getConfigurationSection(path) : null;
        if (val instanceof Map) return section(val, defSection);
        // When the path is missing here, this stub returns the defaults' own section, so set on it
        // writes into the defaults; Bukkit instead creates a new section at that path in this
        // configuration.
        return val == null ? defSection : null;
    }

    @SuppressWarnings("unchecked")
    private static MemorySection section(Object map, MemorySection defaults) {
        return new MemorySection((Map<String, Object>) map, defaults);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> current = map;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        if (value == null) current.remove(parts[parts.length - 1]);
        else current.put(parts[parts.length - 1], value);
    }
}
