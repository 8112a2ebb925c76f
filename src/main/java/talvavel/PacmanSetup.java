/*
 * Shows three checkboxes for music, sound effects and vibration, and stores them as three booleans
 * in one record of the SETUP record store. loadConfig reads that record into static flags held by
 * Sound and PacmanMIDlet, then copies the flags into the checkboxes. Save copies the checkboxes
 * back into those flags before writing the record, so readers of the flags see the new choice at
 * once. Both commands return to the menu through the midlet.
 */
package talvavel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import talvavel.game.Sound;

/**
 * Switches for music, sound effects and vibration, kept in a record store of their own.
 */
class PacmanSetup extends Form implements CommandListener {

    private final static String RS_NAME = "SETUP";
    /**
     * Record IDs in a record store start at 1, so the single record that saveConfig adds to an
     * empty store gets this ID.
     */
    private final int RS_ID = 1;

    private final PacmanMIDlet midlet;
    private final ChoiceGroup switches;
    private final Command saveCommand;
    private final Command backCommand;

    PacmanSetup(PacmanMIDlet midlet) {
        super("Setup");
        this.midlet = midlet;

        // Index 0 is music, 1 sound effects and 2 vibration.
        switches = new ChoiceGroup(null, Choice.MULTIPLE);
        switches.append("Music", null);
        switches.append("Sound effects", null);
        switches.append("Vibration", null);
        append(switches);

        saveCommand = new Command("Save", Command.OK, 1);
        addCommand(saveCommand);
        backCommand = new Command("Back", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Without a stored setup the switches keep their defaults.
     */
    void loadConfig() {
        RecordStore rs = null;
        try {
            // Opening without creating fails when nothing was ever saved; that
            // RecordStoreException is caught below.
            rs = RecordStore.openRecordStore(RS_NAME, false);
            // The booleans are read in the order saveConfig writes them; a shorter record throws
            // EOFException partway, after the earlier flags were already set.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(RS_ID)));
            Sound.musicEnabled = dis.readBoolean();
            Sound.fxEnabled = dis.readBoolean();
            PacmanMIDlet.vibrationEnabled = dis.readBoolean();
        } catch (IOException ex) {
        } catch (RecordStoreException ex) {
        } finally {
            // Runs on failure too; rs is still null when opening failed, which close accepts.
            close(rs);
        }
        // Runs whether or not loading worked, so the checkboxes always match the flags.
        showConfig();
    }

    private void saveConfig() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(Sound.musicEnabled);
            dos.writeBoolean(Sound.fxEnabled);
            dos.writeBoolean(PacmanMIDlet.vibrationEnabled);
            byte[] data = baos.toByteArray();

            // An empty store has just been created, and addRecord gives the record ID 1; otherwise
            // that record is overwritten.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(RS_ID, data, 0, data.length);
        } catch (IOException ex) {
        } catch (RecordStoreException ex) {
        } finally {
            close(rs);
        }
    }

    private void close(RecordStore rs) {
        if (rs != null)
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
    }

    private void showConfig() {
        // The indices follow the append order in the constructor.
        switches.setSelectedIndex(0, Sound.musicEnabled);
        switches.setSelectedIndex(1, Sound.fxEnabled);
        switches.setSelectedIndex(2, PacmanMIDlet.vibrationEnabled);
    }

    /**
     * Save keeps the switches as shown; Back drops the changes.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            // The flags change first because saveConfig writes the flags, not the checkboxes.
            Sound.musicEnabled = switches.isSelected(0);
            Sound.fxEnabled = switches.isSelected(1);
            PacmanMIDlet.vibrationEnabled = switches.isSelected(2);
            saveConfig();
        } else {
            // Any command other than Save resets the checkboxes to the flags, so ticks that were
            // not saved are gone the next time the form is shown.
            showConfig();
        }
        midlet.pacmanMenuBack();
    }
}
