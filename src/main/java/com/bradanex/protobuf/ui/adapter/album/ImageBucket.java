/*
 * Holds a named album and a mutable list of its pictures. Callers fill the bucket by adding to the
 * list that getImageList returns, and getCount reports that list's current size.
 */
package com.bradanex.protobuf.ui.adapter.album;

import java.util.ArrayList;
import java.util.List;

/** One album of the gallery and its pictures. */
public class ImageBucket {
    private final String bucketName;
    private final List<ImageItem> imageList = new ArrayList<>();

    public ImageBucket(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<ImageItem> getImageList() {
        return imageList;
    }

    public int getCount() {
        return imageList.size();
    }
}
