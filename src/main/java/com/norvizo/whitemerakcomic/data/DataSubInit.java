package com.norvizo.whitemerakcomic.data;

import java.io.Serializable;

/**
 * One subscription plan: its price in MMK and its length in months.
 */
public class DataSubInit implements Serializable {
    int amount, duration;

    public DataSubInit(int amount, int duration) {
        this.amount = amount;
        this.duration = duration;
    }

    public int getAmount() {
        return amount;
    }

    public int getDuration() {
        return duration;
    }
}
