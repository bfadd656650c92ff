package com.norvizo.whitemerakcomic.data;

/**
 * One coin package of the card store. size is one of xs, s, m, l, xl, xxl.
 */
public class DataCoinX {
    String size, usd;
    int coins;

    public DataCoinX(String size, String usd, int coins) {
        this.size = size;
        this.usd = usd;
        this.coins = coins;
    }

    public String getSize() {
        return size;
    }

    public String getUsd() {
        return usd;
    }

    public int getCoins() {
        return coins;
    }
}
