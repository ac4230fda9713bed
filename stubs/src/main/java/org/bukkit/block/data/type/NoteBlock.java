// Stand-in for Paper's API (stubs/): note block data (instrument, note, powered).
package org.bukkit.block.data.type;

import java.util.Locale;

import org.bukkit.Instrument;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.block.data.BlockData;

public final class NoteBlock extends BlockData {
    private Instrument instrument = Instrument.PIANO;
    private Note note = new Note(0);
    private boolean powered;

    public NoteBlock() {
        super(Material.NOTE_BLOCK);
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    @Override
    public String toString() {
        // Prints enum names, so PIANO shows as piano where Minecraft's block state says harp.
        return super.toString() + "[instrument=" + instrument.name().toLowerCase(Locale.ROOT) + ",note=" + note.getId()
                + ",powered=" + powered + "]";
    }
}
