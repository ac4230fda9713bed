package dev.peltavia.registry;

/**
 * The plugin's own namespaced id. Its text form "namespace:value" is written to blocks.yml and item
 * tags and parsed back by parse.
 */
public record PeltaViaKey(String namespace, String value) {
    /**
     * The part before the first ':' is the namespace; without a ':' the default namespace is used.
     */
    public static PeltaViaKey parse(String raw, String defaultNamespace) {
        int colon = raw.indexOf(':');
        if (colon < 0) {
            return new PeltaViaKey(defaultNamespace, raw);
        }
        return new PeltaViaKey(raw.substring(0, colon), raw.substring(colon + 1));
    }

    /**
     * The file of this key inside the resource pack, for example
     * "assets/peltavia/models/item/ruby_shard.json".
     */
    public String path(String folder, String extension) {
        return "assets/" + namespace + "/" + folder + "/" + value + extension;
    }

    @Override
    public String toString() {
        return namespace + ":" + value;
    }
}
