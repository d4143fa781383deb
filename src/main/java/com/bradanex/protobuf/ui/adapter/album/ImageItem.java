/*
 * Pairs a gallery picture's id and path, which are fixed at construction, with a selected flag
 * that a picker can change.
 */
package com.bradanex.protobuf.ui.adapter.album;

/** A picture of the device's gallery. */
public class ImageItem {
    private final String imageId;
    private final String imagePath;
    /**
     * Starts false, so a new item is unselected until setSelected is called.
     */
    private boolean selected;

    public ImageItem(String imageId, String imagePath) {
        this.imageId = imageId;
        this.imagePath = imagePath;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
