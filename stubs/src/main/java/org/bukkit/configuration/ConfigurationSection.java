// Stand-in for Paper's API (stubs/): a section of a YAML document, keys kept in file order, dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name;

    protected ConfigurationSection() {
        this(null, "");
    }

    private ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /** Only the keys of this section itself; nested keys are not listed. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public String getCurrentPath() {
        if (parent == null) {
            return "";
        }
        String parentPath = parent.getCurrentPath();
        return parentPath.isEmpty() ? name : parentPath + "." + name;
    }

    /**
     * Unlike Paper, an empty path gives null rather than this section, and no default values are
     * consulted when a key is missing.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    /** Creates the sections on the way; a null value removes the entry. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (values.get(head) instanceof ConfigurationSection child) {
                child.set(path.substring(dot + 1), value);
            } else if (value != null) {
                ConfigurationSection child = new ConfigurationSection(this, head);
                values.put(head, child);
                child.set(path.substring(dot + 1), value);
            }
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, wrap(path, value));
        }
    }

    protected Object wrap(String key, Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return value;
        }
        ConfigurationSection section = new ConfigurationSection(this, key);
        map.forEach((childKey, childValue) -> section.values.put(String.valueOf(childKey), section.wrap(String.valueOf(childKey), childValue)));
        return section;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }
}
