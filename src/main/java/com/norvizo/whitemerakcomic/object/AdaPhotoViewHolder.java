/*
 * Groups a file, its list position and two image views for one photo row.
 */
package com.norvizo.whitemerakcomic.object;

import android.widget.ImageView;

import java.io.File;

public class AdaPhotoViewHolder {
    File data;
    int posistion;
    ImageView imgphoto;
    ImageView imgcross;

    public AdaPhotoViewHolder(int posistion) {
        this.posistion = posistion;
    }
}
