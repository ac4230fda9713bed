/*
 * Pairs a built resource pack zip path with its SHA-1 hash bytes.
 */
package dev.peltavia.resourcepack;

import java.nio.file.Path;

public record PackBuildResult(Path zipPath, byte[] sha1) {
}
