/*
 * Holds one help entry: a question and its answer, each in an Eng and an Mm form, plus a video
 * link, all as strings and serializable.
 */
package com.norvizo.whitemerakcomic.data;

import java.io.Serializable;

public class DataHelp implements Serializable {
    private String id, quesEng, quesMm, ansEng, ansMm, videoLink;

    /**
     * This is the only constructor, so every instance starts from these six values, given in this
     * order; the setters can replace any of them later.
     */
    public DataHelp(String id, String quesEng, String quesMm, String ansEng, String ansMm, String videoLink) {
        this.id = id;
        this.quesEng = quesEng;
        this.quesMm = quesMm;
        this.ansEng = ansEng;
        this.ansMm = ansMm;
        this.videoLink = videoLink;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuesEng() {
        return quesEng;
    }

    public void setQuesEng(String quesEng) {
        this.quesEng = quesEng;
    }

    public String getQuesMm() {
        return quesMm;
    }

    public void setQuesMm(String quesMm) {
        this.quesMm = quesMm;
    }

    public String getAnsEng() {
        return ansEng;
    }

    public void setAnsEng(String ansEng) {
        this.ansEng = ansEng;
    }

    public String getAnsMm() {
        return ansMm;
    }

    public void setAnsMm(String ansMm) {
        this.ansMm = ansMm;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }
}
