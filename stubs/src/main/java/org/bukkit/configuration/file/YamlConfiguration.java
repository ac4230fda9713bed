// Stand-in for Paper's API (stubs/): a YAML file read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() {
    }

    /** A missing file gives an empty configuration; an unreadable one is reported and gives an empty one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (!file.exists()) {
            return configuration;
        }
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> map) {
                map.forEach((key, value) -> configuration.set(String.valueOf(key), value));
            }
        } catch (IOException | YAMLException exception) {
            System.err.println("Cannot load " + file + ": " + exception.getMessage());
        }
        return configuration;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()));
    }
}
