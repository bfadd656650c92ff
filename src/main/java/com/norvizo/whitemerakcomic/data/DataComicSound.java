/*
 * Wraps a sound file whose name starts with its frame and play mode.
 */
package com.norvizo.whitemerakcomic.data;

import java.io.File;

public class DataComicSound {
    public File temp;
    public int frame, playMode;

    public DataComicSound(File temp) {
        this.temp = temp;
        // Only the first three characters are read: "5_1.mp3" gives frame 5 and playMode 1.
        String[] soundDetail = temp.getName().substring(0, 3).split("_");
        frame = Integer.parseInt(soundDetail[0]);
        playMode = Integer.parseInt(soundDetail[1]);
    }
}
