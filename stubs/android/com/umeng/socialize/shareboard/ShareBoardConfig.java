// Stand-in for Umeng share (not served by any registry): how the share board looks.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {

    private boolean mTitleVisible = true;
    private boolean mIndicatorVisible = true;

    public ShareBoardConfig setTitleVisibility(boolean visible) {
        mTitleVisible = visible;
        return this;
    }

    public ShareBoardConfig setIndicatorVisibility(boolean visible) {
        mIndicatorVisible = visible;
        return this;
    }

    public boolean isTitleVisible() {
        return mTitleVisible;
    }
}
