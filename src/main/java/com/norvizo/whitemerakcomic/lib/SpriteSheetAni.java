/*
 * Cuts a one-row sprite sheet into equal-width frame bitmaps and plays them as a frame animation
 * in an ImageView's background. The constructor slices the sheet, builds an
 * AnimationDrawableCustom whose finish callback counts passes, and installs it, so play, restart
 * and stop only post start or stop calls onto the view's message queue. The frame size, count and
 * duration are static fields that each constructor overwrites, so they hold the values of the most
 * recently built instance. After destroy the animation is null, and the posted runnables then do
 * nothing.
 */
package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class SpriteSheetAni {
    private static int NB_FRAMES;
    private static int FRAME_W;
    private static int FRAME_H;
    private static int COUNT_X;
    private static int COUNT_Y = 1;
    private static int SCALE_FACTOR = 5;
    private static int FRAME_DURATION =100;

    private Bitmap[] bmps;
    private ImageView img;
    private AnimationDrawableCustom animation;
    private int aniCount = 0;
    private int playMode = 0;

    public boolean aniDone = false;

    public SpriteSheetAni(Context context, ImageView img, Bitmap sheet, int nbFrames, float duration, int times)
    {
        this.img = img;
        // Frames are taken as equal slices of the width, for example a 500-pixel-wide sheet with 5
        // frames gives 100-pixel frames starting at x = 0, 100, 200, 300 and 400; any remainder
        // pixels on the right are dropped.
        FRAME_W = sheet.getWidth()/ nbFrames;
        FRAME_H = sheet.getHeight();
        NB_FRAMES = nbFrames;
        COUNT_X= nbFrames;
        FRAME_DURATION = (int)duration;
        int index = 0;
        this.bmps = new Bitmap[NB_FRAMES];
        for (int i = 0; i < COUNT_Y; i++)
        {
            for (int j = 0; j < COUNT_X; j++)
            {
                this.bmps[index++] = Bitmap.createBitmap(sheet, FRAME_W * j, FRAME_H * i, FRAME_W, FRAME_H);
                // Stops filling once NB_FRAMES bitmaps exist, so the array cannot be overrun even
                // if COUNT_Y is raised above one.
                if (index >= NB_FRAMES) {
                    break;
                }
            }
        }

        animation = new AnimationDrawableCustom() {
            @Override
            public void onAnimationStart() {}

            @Override
            public void onAnimationFinish()
            {
                aniCount ++;

                // With times = 3 the drawable runs once, finishes, and is restarted until aniCount
                // reaches 3. With times = 0 the check is already true, so any finish callback
                // marks it done at once.
                if (aniCount >= playMode || animation == null)
                    aniDone = true;
                else
                {
                    // Stop, hide and start rewinds the one-shot drawable to its first frame for
                    // the next pass.
                    animation.stop();
                    animation.setVisible(false, true);
                    animation.start();
                }
            }
        };
        this.playMode = times;
        // Zero loops without end, and any positive count plays one-shot passes that the finish
        // callback repeats.
        if (times == 0)
            animation.setOneShot(false);
        else  animation.setOneShot(true);


        for (int i =0; i<NB_FRAMES; i++)
            animation.addFrame(new BitmapDrawable(context.getResources(), bmps[i]), FRAME_DURATION);

        // Using the background rather than the image source leaves setImageBitmap free for other
        // content.
        img.setBackground(animation);
    }

    public void play()
    {
        img.post(new Runnable() {
            public void run() {
                if (animation != null)
                {
                    aniDone = false;
                    animation.start();
                }
            }
        });
    }
    /**
     * Unlike play, this resets the pass counter, so a counted animation runs its full number of
     * passes again.
     */
    public void restart()
    {
        img.post(new Runnable() {
            public void run() {
                if (animation != null)
                {
                    aniCount = 0;
                    aniDone = false;

                    animation.stop();
                    animation.setVisible(false, true);
                    animation.start();
                }
            }
        });
    }
    public void stop()
    {
        img.post(new Runnable() {
            public void run() {
                if (animation != null)
                {
                    animation.stop();
                    aniDone = true;

                }
            }
        });
    }

    public void destroy() {
        // Recycles each frame's bitmap and detaches its callback before the drawable is dropped,
        // so the frames no longer refer back to it.
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            Drawable d = animation.getFrame(i);
            if (d instanceof BitmapDrawable) {
                ((BitmapDrawable) d).getBitmap().recycle();
            }
            d.setCallback(null);
        }
        animation.setCallback(null);
        animation = null;

        for (int i=0; i< bmps.length; i++)
        {
            if (bmps[i] != null)
            {
                bmps[i].recycle();
                bmps[i] = null;
            }
        }

        img.setBackground(null);
        img.setImageBitmap(null);
        img.setImageDrawable(null);
        img.setImageResource(0);

        System.gc();
    }
}
