// Stand-in for Paper's API (stubs/): a note block pitch, 0 to 24.
package org.bukkit;

public final class Note {
    private final int id;

    public Note(int id) {
        if (id < 0 || id > 24) {
            throw new IllegalArgumentException("Note must be 0 to 24, got " + id);
        }
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
