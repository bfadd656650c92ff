/*
 * Holds one episode's catalogue and purchase details as mostly string fields, plus int flags and
 * counters and a subscription flag, and is serializable for passing between screens. The
 * no-argument constructor fills every field with "", 0 or false, except security, which gets 1.
 * The full constructor starts from the same defaults and then copies its arguments over them.
 * Getters and setters read and replace each field with no checks or conversion.
 */
package com.norvizo.whitemerakcomic.data;

import java.io.Serializable;

public class DataEpisode implements Serializable {
    /**
     * Numeric-looking values such as number, price, priceOri, size and page are kept as text, so
     * any parsing is left to the caller.
     */
    String id, serieseng, seriesmm, titleeng, titlemm, number, price, priceOri, feature, featuretexteng, featuretextmm, size, page, downloadlink, rated;
    int last, panlmode, security, donwloadedCount, audio;
    /**
     * Boxed Boolean: after setSubcribe(null), getSubcribe returns null, which throws if unboxed.
     */
    Boolean isSubcribe;

    public DataEpisode() {
        this.id = "";
        this.serieseng = "";
        this.seriesmm = "";
        this.titleeng = "";
        this.titlemm = "";
        this.number = "";
        this.price = "";
        this.priceOri = "";
        this.feature = "";
        this.featuretexteng = "";
        this.featuretextmm = "";
        this.size = "";
        this.page = "";
        this.downloadlink = "";
        this.rated = "";
        this.last = 0;
        this.panlmode = 0;
        // security starts at 1 while every other int starts at 0.
        this.security = 1;
        this.donwloadedCount = 0;
        this.audio = 0;
        this.isSubcribe = false;
    }

    /**
     * Argument order differs from field order: number comes before titleeng, priceOri right after
     * price, and security, last, panlmode before audio and rated. Positional calls must follow
     * this order.
     */
    public DataEpisode(String id, String serieseng, String seriesmm, String number, String titleeng, String titlemm, String price, String priceOri
            , String feature, String featuretexteng, String featuretextmm, String size, String page, int security, int last, int panlmode, int audio, String rated) {
        // Resetting first means the fields with no parameter keep their defaults: downloadlink
        // stays "", donwloadedCount 0 and isSubcribe false.
        this.id = "";
        this.serieseng = "";
        this.seriesmm = "";
        this.titleeng = "";
        this.titlemm = "";
        this.number = "";
        this.price = "";
        this.priceOri = "";
        this.feature = "";
        this.featuretexteng = "";
        this.featuretextmm = "";
        this.size = "";
        this.page = "";
        this.downloadlink = "";
        this.rated = "";
        this.last = 0;
        this.panlmode = 0;
        this.security = 1;
        this.donwloadedCount = 0;
        this.audio = 0;
        this.isSubcribe = false;

        // Arguments are stored as given, so a null argument replaces the "" default with null.
        this.id = id;
        this.serieseng = serieseng;
        this.seriesmm = seriesmm;
        this.number = number;
        this.titleeng = titleeng;
        this.titlemm = titlemm;
        this.price = price;
        this.feature = feature;
        this.featuretexteng = featuretexteng;
        this.featuretextmm = featuretextmm;
        this.size = size;
        this.page = page;
        this.security = security;
        this.last = last;
        this.panlmode = panlmode;
        this.priceOri = priceOri;
        this.audio = audio;
        this.rated = rated;
    }

    public String getPriceOri() {
        return priceOri;
    }

    public void setPriceOri(String price) {
        this.priceOri = price;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSerieseng() {
        return serieseng;
    }

    public void setSerieseng(String serieseng) {
        this.serieseng = serieseng;
    }

    public String getSeriesmm() {
        return seriesmm;
    }

    public void setSeriesmm(String seriesmm) {
        this.seriesmm = seriesmm;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getFeaturetexteng() {
        return featuretexteng;
    }

    public void setFeaturetexteng(String featuretexteng) {
        this.featuretexteng = featuretexteng;
    }

    public String getFeaturetextmm() {
        return featuretextmm;
    }

    public void setFeaturetextmm(String featuretextmm) {
        this.featuretextmm = featuretextmm;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public String getTitleeng() {
        return titleeng;
    }

    public void setTitleeng(String titleeng) {
        this.titleeng = titleeng;
    }

    public String getTitlemm() {
        return titlemm;
    }

    public void setTitlemm(String titlemm) {
        this.titlemm = titlemm;
    }

    public int getDonwloadedCount() {
        return donwloadedCount;
    }

    /**
     * Neither constructor takes this count, so it changes only through this setter.
     */
    public void setDonwloadedCount(int donwloadedCount) {
        this.donwloadedCount = donwloadedCount;
    }

    public int getLast() {
        return last;
    }

    public void setLast(int last) {
        this.last = last;
    }

    public int getPanlmode() {
        return panlmode;
    }

    public void setPanlmode(int panlmode) {
        this.panlmode = panlmode;
    }

    public String getDownloadlink() { return downloadlink; }

    /**
     * downloadlink is filled only here, since neither constructor takes it.
     */
    public void setDownloadlink(String downloadlink) { this.downloadlink = downloadlink; }

    public Boolean getSubcribe() { return isSubcribe; }

    public void setSubcribe(Boolean subcribe) { isSubcribe = subcribe; }

    public String getRated() {
        return rated;
    }

    public void setRated(String rated) {
        this.rated = rated;
    }

    public int getAudio() {
        return audio;
    }

    public void setAudio(int audio) {
        this.audio = audio;
    }
}
