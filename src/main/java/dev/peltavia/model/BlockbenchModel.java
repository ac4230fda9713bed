/*
 * Holds only the source file path of a model.
 */
package dev.peltavia.model;

import java.nio.file.Path;

public record BlockbenchModel(Path source) {}
