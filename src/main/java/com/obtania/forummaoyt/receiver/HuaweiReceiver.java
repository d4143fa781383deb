/*
 * Handles HMS push callbacks. A new non-empty device token is logged and stored in
 * LocalApplication.cache under "device_token". If a USER object is cached, the token is also
 * uploaded for that user's id on the Huawei push channel. Token errors are only printed, and
 * incoming messages are passed to the base service.
 */
package com.obtania.forummaoyt.receiver;

import android.os.Bundle;
import android.text.TextUtils;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.LogUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class HuaweiReceiver extends HmsMessageService {

    private String TAG = "HuaweiReceiver";

    @Override
    public void onNewToken(String deviceToken, Bundle bundle) {
        // deviceToken当前设备唯一标识，缓存后上传到服务端
        if (!TextUtils.isEmpty(deviceToken)) {
            LogUtil.e("registrationID_huawei3",deviceToken);
            LocalApplication.cache.put("device_token",deviceToken);
            // With no cached user, the upload is skipped and the token remains only in the cache.
            User user = (User) LocalApplication.cache.getAsObject("USER");
            if (user != null) {
                CustomRequest.uploadTokenRequest(user.getEc_uid(), StringUtil.PUSH_CHANNEL_HUAWEI);
            }
        }
    }
    @Override
    public void onTokenError(Exception e, Bundle bundle) {
        e.printStackTrace();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }
}
