/*
 * Passes the pictures chosen in the album to the sender, together with the full-size choice.
 */
package com.bradanex.protobuf.imservice.event;

import com.bradanex.protobuf.ui.adapter.album.ImageItem;

import java.util.List;

/** Pictures picked for sending; origle: send them at full size. */
public class SelectEvent {
    private final List<ImageItem> list;
    private final boolean origle;

    public SelectEvent(List<ImageItem> list, boolean origle) {
        // Keeps the caller's list itself, so later changes to it show through getList.
        this.list = list;
        this.origle = origle;
    }

    public List<ImageItem> getList() {
        return list;
    }

    public boolean isOrigle() {
        return origle;
    }
}
