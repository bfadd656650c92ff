/*
 * Persists app state in four private SharedPreferences files: a plain string key-value store, plus
 * JSON lists of downloading episodes, owned books and bookmarks. Each list method loads the whole
 * list with Gson, changes it in memory, and writes it back under one fixed key with a synchronous
 * commit, so every edit rewrites the entire list. A missing or unparsable list loads as null, and
 * the write methods treat null as empty or as nothing to do. A single shared instance is created
 * through getInstance and reused.
 */
package com.norvizo.whitemerakcomic.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SaveData {
    /**
     * The first file holds free string keys; each of the other three holds one JSON list under a
     * fixed key ("epdatas", "booksdata", "bookmarkdata").
     */
    private SharedPreferences sharedPreferences,downloading,books,bookmarks;
    private static SaveData saveData;

    /**
     * Creates the instance on the first call only; later calls ignore their Context and return the
     * same object, bound to the first Context's preferences.
     */
    public static SaveData getInstance(Context c) {
        if (saveData == null)
            saveData = new SaveData(c);
        return saveData;
    }

    private SaveData(Context context) {
        sharedPreferences = context.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        downloading = context.getSharedPreferences("downloading", Context.MODE_PRIVATE);
        books = context.getSharedPreferences("books", Context.MODE_PRIVATE);
        bookmarks = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    public void add(String field, String datas) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(field, datas);
        editor.commit();
    }

    public void remove(String field) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(field);
        editor.commit();
    }

    public String get(String field) {
        if (sharedPreferences != null) {
            // Missing keys come back as an empty string, never null.
            return sharedPreferences.getString(field, "");
        }
        return "";
    }

    /**
     * Passing -1 empties the whole list; any other id removes only the first bookmark with that
     * id. The list is written back even when nothing matched, but with no stored list nothing is
     * written.
     */
    public void deleteBookmark(int id){
        ArrayList<DataBookmark> bookmarks = loadBookmark();
        if(bookmarks==null)
            return;
        if(id!=-1) {
            for (int i = 0; i < bookmarks.size(); i++) {
                if (bookmarks.get(i).getId() == id) {
                    bookmarks.remove(i);
                    break;
                }
            }
        }
        else
            bookmarks.clear();
        SharedPreferences.Editor editor = this.bookmarks.edit();
        editor.putString("bookmarkdata", new Gson().toJson(bookmarks));
        editor.commit();
    }

    /**
     * Upserts by id: an existing bookmark with the same id is replaced in place, keeping its
     * position; otherwise the new one is appended. When nothing is stored yet, a fresh one-item
     * list is saved.
     */
    public void saveBookmark(DataBookmark bookmark){
        ArrayList<DataBookmark> bookmarks = loadBookmark();
        if(bookmarks!=null){
            Boolean exit = false;
            for(int i = 0;i<bookmarks.size();i++){
                if(bookmarks.get(i).getId()==bookmark.getId()){
                    bookmarks.set(i,bookmark);
                    exit = true;
                    break;
                }
            }
            if(!exit)
                bookmarks.add(bookmark);
        }
        else{
            bookmarks = new ArrayList<>();
            bookmarks.add(bookmark);
        }
        SharedPreferences.Editor editor = this.bookmarks.edit();
        editor.putString("bookmarkdata", new Gson().toJson(bookmarks));
        editor.commit();
    }

    public ArrayList<DataBookmark> loadBookmark() {
        if (bookmarks != null) {
            Gson gson = new Gson();
            Type type;
            try {
                type = new TypeToken<ArrayList<DataBookmark>>() {
                }.getType();
                // Gson returns null for the empty default string, so before the first save this
                // yields null rather than an empty list; malformed JSON lands in the catch and
                // also yields null.
                return gson.fromJson(bookmarks.getString("bookmarkdata", ""), type);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }


    /**
     * Removes the first stored book whose id equals the given one and also deletes the bookmark
     * with that id, so the book id must be a numeric string for parseInt. The list is written back
     * even when no book matched.
     */
    public void deleteBook(DataEpisode book){
        ArrayList<DataEpisode> _books = loadBooks();
        if(_books==null)
            return;
        for (int i = 0; i < _books.size(); i++) {
            if (_books.get(i).getId().equals(book.getId())) {
                _books.remove(i);
                deleteBookmark(Integer.parseInt(book.getId()));
                break;
            }
        }
        SharedPreferences.Editor editor = books.edit();
        editor.putString("booksdata", new Gson().toJson(_books));
        editor.commit();
    }

    /**
     * Appends without checking for an existing entry with the same id, so saving a book twice
     * stores it twice.
     */
    public void saveBooks(DataEpisode book) {
        ArrayList<DataEpisode> _books = loadBooks();
        if (_books==null)
            _books = new ArrayList<>();
        _books.add(book);
        SharedPreferences.Editor editor = books.edit();
        editor.putString("booksdata", new Gson().toJson(_books));
        editor.commit();
    }

    public ArrayList<DataEpisode> loadBooks() {
        if (books != null) {
            Gson gson = new Gson();
            Type type;
            try {
                type = new TypeToken<ArrayList<DataEpisode>>() {
                }.getType();
                return gson.fromJson(books.getString("booksdata", ""), type);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only an empty id clears the stored book list; any other id leaves it unchanged.
     */
    public void clearBooks(String id) {
        if (id.equals("")) {
            SharedPreferences.Editor editor = books.edit();
            editor.remove("booksdata");
            editor.commit();
        }
    }

    public void saveDownloading(DataEpisode book) {
        ArrayList<DataEpisode> _books = loadDownloading();
        if (_books==null)
            _books = new ArrayList<>();
        _books.add(book);
        SharedPreferences.Editor editor = downloading.edit();
        editor.putString("epdatas", new Gson().toJson(_books));
        editor.commit();
    }

    /**
     * Copies only the downloaded count onto the first queued episode whose id matches; the rest of
     * the stored entry is kept. With nothing stored it returns without writing.
     */
    public void saveDownloadingHalfWay(DataEpisode book) {
        ArrayList<DataEpisode> _books = loadDownloading();
        if (_books == null)
            return;
        for (int x = 0; x < _books.size(); x++) {
            String id = _books.get(x).getId();
            // String.matches treats the given id as a regular expression over the whole string;
            // for plain digit ids this acts as an exact comparison.
            if (id.matches(book.getId())) {
                _books.get(x).setDonwloadedCount(book.getDonwloadedCount());
                break;
            }
        }
        SharedPreferences.Editor editor = downloading.edit();
        editor.putString("epdatas", new Gson().toJson(_books));
        editor.commit();
    }

    public ArrayList<DataEpisode> loadDownloading() {
        if (downloading != null) {
            Gson gson = new Gson();
            Type type;
            try {
                type = new TypeToken<ArrayList<DataEpisode>>() {
                }.getType();
                return gson.fromJson(downloading.getString("epdatas", ""), type);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A non-empty id removes the first matching queued episode; an empty id drops the whole
     * downloading list key.
     */
    public void clearDownloading(String id) {
        if (!id.equals("")) {
            ArrayList<DataEpisode> _books = loadDownloading();
            if (_books == null)
                return;
            for (int x = 0; x < _books.size(); x++) {
                String chap = _books.get(x).getId();
                if (chap.matches(id)) {
                    _books.remove(x);
                    break;
                }
            }
            SharedPreferences.Editor editor = downloading.edit();
            editor.putString("epdatas", new Gson().toJson(_books));
            editor.commit();
        } else {
            SharedPreferences.Editor editor = downloading.edit();
            editor.remove("epdatas");
            editor.commit();
        }
    }

    /**
     * Clears all four preference files, the free string keys included.
     */
    public void removeAll() {
        sharedPreferences.edit().clear().commit();
        downloading.edit().clear().commit();
        books.edit().clear().commit();
        bookmarks.edit().clear().commit();
    }
}
