/*
 * Wraps the given path in a model without reading the file.
 */
package dev.peltavia.model;

import java.nio.file.Path;

public final class BlockbenchParser {
    public BlockbenchModel parse(Path path) {
        return new BlockbenchModel(path);
    }
}
