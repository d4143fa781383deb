// Stand-in for Umeng share (not served by any registry): the platforms a share can go to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, QZONE, WEIXIN, WEIXIN_CIRCLE
}
