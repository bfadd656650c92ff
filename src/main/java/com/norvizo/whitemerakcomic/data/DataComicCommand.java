package com.norvizo.whitemerakcomic.data;

import java.io.Serializable;

/**
 * One panel of a page, read from "id,posX,posY,width,height". Positions and sizes are divisors
 * of the page image size. A missing or unreadable field reads as 0.
 */
public class DataComicCommand implements Serializable {
    float id, posX, posY, width, height;

    public DataComicCommand(String command) {
        String[] parts = command.split(",");
        id = part(parts, 0);
        posX = part(parts, 1);
        posY = part(parts, 2);
        width = part(parts, 3);
        height = part(parts, 4);
    }

    private static float part(String[] parts, int index) {
        if (index >= parts.length)
            return 0;
        try {
            return Float.parseFloat(parts[index].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public float getId() {
        return id;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
