package org.obmeto.buddyutils.models;

/**
 * An image by its URL, with the pixel size it was uploaded at when known.
 */
public class Image {

    private int height;
    private int width;
    private String url;

    public Image() {
    }

    public Image(int height, int width) {
        this.height = height;
        this.width = width;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
