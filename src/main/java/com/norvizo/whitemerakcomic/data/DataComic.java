/*
 * Collects one comic page's bitmaps, panel commands, animation strips and sound files, then
 * answers per-command lookups. Callers fill commands with setCommands, aniCommands with
 * setCommandsAni alongside anis, and sounds with setSoundData; checkIsAni and checkHasSFX then
 * match a command's id against those lists.
 */
package com.norvizo.whitemerakcomic.data;

import android.graphics.Bitmap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class DataComic implements Serializable {
    public Bitmap bmEng = null, bmMm = null;
    public ArrayList<DataComicCommand> commands = new ArrayList<>();
    public ArrayList<Bitmap> anis = new ArrayList<>();
    /**
     * Index-aligned with anis: entry i describes bitmap i, so both lists must be appended in the
     * same order.
     */
    public ArrayList<String> aniCommands = new ArrayList<>();
    public ArrayList<DataComicSound> sounds = new ArrayList<>();

    public void setCommandsAni(String command) {
        // Drops the first three characters and the image extension, e.g. "ab_3_12_0.5_2.png"
        // becomes "3_12_0.5_2".
        command = command.substring(3);
        command = command.replace(".jpg", "");
        command = command.replace(".png", "");
        command = command.replace(".jpeg", "");
        aniCommands.add(command);
    }

    public void setCommands(String commandsString) {
        String[] parts = commandsString.split("&");
        for (int i=0; i<parts.length; i++) {
            commands.add(new DataComicCommand(parts[i]));
        }
    }

    public DataComicAnimation checkIsAni(DataComicCommand command) {
        for (int i=0; i<aniCommands.size(); i++) {
            // id_totalFrames_durationSeconds[_loop]
            String[] parts = aniCommands.get(i).split("_");
            // With "3_12_0.5_2", a command of id 3 gives 12 frames, 0.5 s and loop 2; with only
            // three parts loop is 1. The first match wins, and no match returns null.
            if ((int) command.getId() == Integer.parseInt(parts[0])) {
                int loop = 1;
                if (parts.length >= 4) loop = Integer.parseInt(parts[3]);
                return new DataComicAnimation(anis.get(i), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Float.parseFloat(parts[2]), loop);
            }
        }
        return null;
    }

    public void setSoundData(File temp) {
        sounds.add(new DataComicSound(temp));
    }

    public DataComicSound checkHasSFX(DataComicCommand command) {
        for (int i=0; i<sounds.size(); i++) {
            // Returns the first sound whose frame equals the command id, or null.
            if ((int) command.getId() == sounds.get(i).frame) {
                return sounds.get(i);
            }
        }
        return null;
    }
}
