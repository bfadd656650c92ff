/*
 * Holds one animation strip and its timing, as built by DataComic.checkIsAni.
 */
package com.norvizo.whitemerakcomic.data;

import android.graphics.Bitmap;

public class DataComicAnimation {
    public Bitmap bm;
    public int id, totalFrames, loop = 0;
    public float durationMs;

    public DataComicAnimation(Bitmap bitmap, int frameId, int totalFrame, float duration, int loopCount) {
        this.bm = bitmap;
        this.id = frameId;
        this.totalFrames = totalFrame;
        // Seconds become milliseconds here, so 0.5 becomes 500.
        this.durationMs = duration * 1000;
        this.loop = loopCount;
    }
}
