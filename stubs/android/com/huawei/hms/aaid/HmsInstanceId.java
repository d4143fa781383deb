// Stand-in for Huawei HMS push (not served by any registry): with no HMS Core here, no push token is ever issued.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** Returns an empty token, as HMS does when the token is still to come through onNewToken; here it never comes. */
    public String getToken(String appId, String scope) {
        return "";
    }
}
