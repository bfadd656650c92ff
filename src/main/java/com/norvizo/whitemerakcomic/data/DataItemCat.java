/*
 * Holds one category's id, nameEng, nameMM and image path. All four are set once in the
 * constructor and never change.
 */
package com.norvizo.whitemerakcomic.data;

/**
 * One collectible category. imgPath is relative to database_address + "/img/store/".
 */
public class DataItemCat {
    String id, nameEng, nameMM, imgPath;

    public DataItemCat(String id, String nameEng, String nameMM, String imgPath) {
        this.id = id;
        this.nameEng = nameEng;
        this.nameMM = nameMM;
        this.imgPath = imgPath;
    }

    public String getNameEng() {
        return nameEng;
    }

    public String getNameMM() {
        return nameMM;
    }

    public String getImgPath() {
        return imgPath;
    }
}
