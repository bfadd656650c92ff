/*
 * Holds one item's details: names and descriptions in Eng and MM forms, an image path, a price and
 * a phone number, all as strings, and is serializable. Accessors read and replace each field
 * without checks.
 */
package com.norvizo.whitemerakcomic.data;

import java.io.Serializable;

public class DataItemDetail implements Serializable {
    private String id, nameEng, nameMM, imgPath, descEng, descMM, price, phoneNumber;

    /**
     * Leaves every field null until the setters fill it.
     */
    public DataItemDetail() {
    }

    /**
     * itemId is stored in id, and phoneNumber is the last argument even though it is assigned
     * first; the order of assignment has no effect on the result.
     */
    public DataItemDetail(String itemId, String nameEng, String nameMM, String imgPath, String descEng, String descMM, String price, String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.id = itemId;
        this.nameEng = nameEng;
        this.nameMM = nameMM;
        this.imgPath = imgPath;
        this.descEng = descEng;
        this.descMM = descMM;
        // price is kept as text, so any parsing is the caller's job.
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNameEng() {
        return nameEng;
    }

    public void setNameEng(String nameEng) {
        this.nameEng = nameEng;
    }

    public String getNameMM() {
        return nameMM;
    }

    public void setNameMM(String nameMM) {
        this.nameMM = nameMM;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getDescEng() {
        return descEng;
    }

    public void setDescEng(String descEng) {
        this.descEng = descEng;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescMM() {
        return descMM;
    }

    public void setDescMM(String descMM) {
        this.descMM = descMM;
    }
}
