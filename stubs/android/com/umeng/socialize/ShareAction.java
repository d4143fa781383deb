// Stand-in for Umeng share (not served by any registry): shows a plain share board, and every share reports that nothing was shared.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {

    private final Activity mActivity;
    private final List<SnsPlatform> mButtons = new ArrayList<>();
    private SHARE_MEDIA mPlatform;
    private UMWeb mMedia;
    private UMShareListener mListener;
    private ShareBoardlistener mBoardListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        mMedia = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        for (SHARE_MEDIA platform : platforms) {
            SnsPlatform button = new SnsPlatform();
            button.mShowWord = platform.name();
            button.mKeyword = platform.name();
            button.mPlatform = platform;
            mButtons.add(button);
        }
        return this;
    }

    /** A custom button; pressing it reports a null platform and this keyword. */
    public ShareAction addButton(String showWord, String keyword, String icon, String grayIcon) {
        SnsPlatform button = new SnsPlatform();
        button.mShowWord = showWord;
        button.mKeyword = keyword;
        mButtons.add(button);
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        mBoardListener = listener;
        return this;
    }

    /** Shows the buttons in a plain list; a press goes to the share-board listener. */
    public void open(ShareBoardConfig config) {
        String[] names = new String[mButtons.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mButtons.get(i).mShowWord;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setItems(names, (dialog, which) -> {
            if (mBoardListener != null) {
                mBoardListener.onclick(mButtons.get(which), mButtons.get(which).mPlatform);
            }
        });
        if (config == null || config.isTitleVisible()) {
            builder.setTitle("分享");
        }
        builder.show();
    }

    /** No platform client can be reached, so the listener hears that the share failed. */
    public void share() {
        if (mListener != null) {
            mListener.onStart(mPlatform);
            mListener.onError(mPlatform, new Throwable("no share platform available for " + mPlatform));
        }
    }
}
