/*
 * Holds a reading position, a page and panel within an episode given by id, series name and
 * number, and is serializable so it can be stored or passed whole; getters and setters expose
 * every field.
 */
package com.norvizo.whitemerakcomic.data;

import java.io.Serializable;

public class DataBookmark implements Serializable {
    int id = 0;
    int page = 0;
    int panel = 0;
    /**
     * Starts at 1 and is not set by either constructor, so it changes only through setInPanelMode.
     */
    int inPanelMode = 1;

    int number = 0;
    String seriesEng = "";

    public DataBookmark() {
    }

    /**
     * Arguments come as id, page, panel, seriesEng, number, not in field order.
     */
    public DataBookmark(int id, int page, int panel, String seriesEng, int number) {
        this.id = id;
        this.page = page;
        this.panel = panel;
        this.seriesEng = seriesEng;
        this.number = number;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPanel() {
        return panel;
    }

    public void setPanel(int panel) {
        this.panel = panel;
    }

    public int getInPanelMode() {
        return inPanelMode;
    }

    public void setInPanelMode(int inPanelMode) {
        this.inPanelMode = inPanelMode;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getSeriesEng() {
        return seriesEng;
    }

    public void setSeriesEng(String seriesEng) {
        this.seriesEng = seriesEng;
    }
}
