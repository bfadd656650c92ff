/*
 * Turns a mail's text fields into typed values: the gift fields become ints and read becomes a
 * boolean. After construction only read can change, through setRead.
 */
package com.norvizo.whitemerakcomic.data;

/**
 * One mail. giftcoin and giftbook are 0 when the mail carries no gift; read is "1" or "true"
 * once opened.
 */
public class DataMail {
    String id, title, content, date;
    int giftCoin, giftBook;
    boolean read;

    public DataMail(String id, String title, String content, String giftCoin, String giftBook, String read, String date) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.giftCoin = toInt(giftCoin);
        this.giftBook = toInt(giftBook);
        // read must not be null. Any text other than "1" or "true", such as "0" or "false", gives
        // false.
        this.read = read.equals("1") || read.equals("true");
        this.date = date;
    }

    /**
     * Any text that is not an integer gives 0, such as "", "error" or "2.5". A null also gives 0,
     * because Integer.parseInt throws NumberFormatException for null.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public int getGiftCoin() {
        return giftCoin;
    }

    public int getGiftBook() {
        return giftBook;
    }

    public boolean getRead() {
        return read;
    }

    /**
     * Lets a caller mark the mail opened without building a new one.
     */
    public void setRead(boolean read) {
        this.read = read;
    }
}
