// Stand-in for Umeng share (not served by any registry): one button of the share board.
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {

    public String mShowWord;
    public String mKeyword;
    public SHARE_MEDIA mPlatform;
}
