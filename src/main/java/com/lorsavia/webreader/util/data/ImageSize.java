package com.lorsavia.webreader.util.data;

/**
 * Width and height of an image in pixels.
 */
public class ImageSize {

    private int width;
    private int height;

    public ImageSize() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
