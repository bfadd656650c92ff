/*
 * Holds an artist's id and name as given, with no setters, so they cannot change once built.
 */
package com.norvizo.whitemerakcomic.data;

public class DataArtist {
    String id, name;

    public DataArtist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
