/*
 * Answers whether an episode is queued for download or already owned by searching the lists
 * SaveData stores. Both checks reload the full list on each call and compare ids with
 * String.matches; a missing or empty list means false.
 */
package com.norvizo.whitemerakcomic.lib;

import android.content.Context;

import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;

import java.util.ArrayList;

public class BookChecker {
    Context context;
    private static BookChecker bookChecker;

    /**
     * Keeps the first Context passed in; later calls reuse it.
     */
    public static BookChecker getInstance(Context c) {
        if (bookChecker == null)
            bookChecker = new BookChecker(c);
        return bookChecker;
    }

    private BookChecker(Context context) {
        this.context = context;
    }

    public Boolean checkIsDownloading(DataEpisode book) {
        Boolean isDownloading = false;
        ArrayList<DataEpisode> downloading = SaveData.getInstance(context).loadDownloading();
        if (downloading != null && downloading.size() > 0) {
            for (int i = 0; i < downloading.size(); i++) {
                // The given book's id serves as a regular expression, so for plain numeric ids
                // this matches only the identical string.
                if(downloading.get(i).getId().matches(book.getId())){
                    isDownloading = true;
                    break;
                }
            }
        }
        return isDownloading;
    }

    public Boolean checkIsOwn(DataEpisode book) {
        Boolean isOwn = false;
        ArrayList<DataEpisode> books = SaveData.getInstance(context).loadBooks();
        if (books!= null && books.size() > 0) {
            for (int i = 0; i < books.size(); i++) {
                if(books.get(i).getId().matches(book.getId())){
                    isOwn = true;
                    break;
                }
            }
        }
        return isOwn;
    }

}
