/*
 * Receives MiPush callbacks and turns them into app navigation and stored state. A clicked
 * notification is routed by its extras: a msg_data payload opens WelcomeActivity for a voice or
 * video call or for a chat, a tid opens a post, an inquiry id opens EnquiryDetailActivity, and
 * leftover notifytype or inquiry_type values go to WelcomeActivity. An arrived notification
 * carrying both pid and tid increments a reply counter in SharedPreferences. Command results
 * record the registration id, alias, topic, account and accept-time window in instance fields. A
 * successful register also caches the token and uploads it when a user object is cached.
 */
package com.obtania.forummaoyt.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.ui.activity.EnquiryDetailActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;
import com.obtania.forummaoyt.util.LogUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The m-prefixed fields hold the most recent registration id, topic, alias, account and time
 * window reported by the callbacks below, and each callback overwrites them.
 */
public class XiaoMiReceiver extends PushMessageReceiver {
    private String mRegId;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;
    private String mReason;
    private String mCommand;
    private String TAG = "XiaoMiReceiver";
    //推送服务返回的状态码。0表示处理成功，非0代表失败
    private long mResultCode = -1;

    /**
     * Stores the content, then keeps only the first non-empty value of topic, alias and user
     * account, in that order. No screen is started for pass-through messages.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {

        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.e("xiaomi", "onNotificationMessageClicked   " + String.valueOf(message.getExtra()));
        mMessage = message.getContent();
        Log.e("xiaomi", "mMessage   " + mMessage);
        // With no extras there is nothing to route on, so the app opens at WelcomeActivity.
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
        if (message.getExtra() == null) {
            Intent intent = new Intent(context, WelcomeActivity.class);
            //位掩码：新任务在它自己的任务内开始,如果有已知将要开始的任务,那么它是不会显示的
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        } else {
            try {
                // The extras map is wrapped in a JSONObject so that msg_data, which holds a JSON
                // string, can be looked up and parsed.
                JSONObject jsonObject = new JSONObject(message.getExtra());
                LogUtil.e(TAG, jsonObject.toString() + "    ");
                if (jsonObject.has("msg_data")) {
                    JSONObject msg_data = new JSONObject(jsonObject.getString("msg_data"));
                    // av_app_id marks a call invitation. Each field keeps its default when absent;
                    // for example, no stream_type gives an audio-only call and no from_user_name
                    // gives "?".
                    if (msg_data.has("av_app_id")) {
                        String room_id = "0";
                        boolean videoEnable = false;
                        int event_id = 0;
                        int session_type = 1;
                        int userid = 0;
                        String name = "?";
                        int app_id = 0;
                        if (msg_data.has("room_id")) {
                            room_id = msg_data.getString("room_id");
                        }
                        if (msg_data.has("stream_type")) {
                            // Only stream_type 2 enables video; any other value, such as 1, leaves
                            // it false.
                            if (2 == msg_data.getInt("stream_type")) {
                                videoEnable = true;
                            }
                        }
                        if (msg_data.has("event_id")) {
                            event_id = msg_data.getInt("event_id");
                        }
                        if (msg_data.has("session_type")) {
                            session_type = msg_data.getInt("session_type");
                        }
                        if (msg_data.has("from_user_id")) {
                            userid = msg_data.getInt("from_user_id");
                        }
                        if (msg_data.has("from_user_name")) {
                            name = msg_data.getString("from_user_name");
                        }
                        if (msg_data.has("app_id")) {
                            app_id = msg_data.getInt("app_id");
                        }

                        Intent intent = new Intent(context, WelcomeActivity.class);
                        intent.putExtra("typevodice", "typevodice");
                        // room_id arrives as a string but is passed on as an Integer, so it must
                        // parse as a decimal int; the default "0" yields 0.
                        intent.putExtra("roomId", Integer.valueOf(room_id));
                        intent.putExtra("videoEnable", videoEnable);
                        intent.putExtra("eventId", event_id);
                        intent.putExtra("sessiontype", session_type);
                        intent.putExtra("toid", userid);
                        intent.putExtra("name", name);
                        intent.putExtra("appid", app_id);
                        //位掩码：新任务在它自己的任务内开始,如果有已知将要开始的任务,那么它是不会显示的
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                    } else {
                        //消息聊天
                        int app_id = 0;
                        int event_id = 0;
                        String name = "?";
                        int session_type = 1;
                        int toid = 0;
                        if (msg_data.has("app_id")) {
                            app_id = msg_data.getInt("app_id");
                        }
                        if (msg_data.has("event_id")) {
                            event_id = msg_data.getInt("event_id");
                        }
                        if (msg_data.has("from_user_name")) {
                            name = msg_data.getString("from_user_name");
                        }
                        if (msg_data.has("msg_type")) {
                            session_type = msg_data.getInt("msg_type");
                            //大于16的消息类型按2处理
                            if (session_type > 16) session_type = 2;
                        }

                        // Type 1 addresses the sender directly, so toid comes from from_user_id.
                        // Any other type targets to_session_id; for example msg_type 20 becomes 2
                        // and reads to_session_id.
                        if (1 == session_type) {
                            if (msg_data.has("from_user_id")) {
                                toid = msg_data.getInt("from_user_id");
                            }
                        } else {
                            if (msg_data.has("to_session_id")) {
                                toid = msg_data.getInt("to_session_id");
                            }
                        }
                        Intent intent = new Intent(context, WelcomeActivity.class);
                        intent.putExtra("typevodice", "typetext");
                        intent.putExtra("eventId", event_id);
                        intent.putExtra("toid", toid);
                        intent.putExtra("name", name);
                        intent.putExtra("appid", app_id);
                        intent.putExtra("sessiontype", session_type);
                        //位掩码：新任务在它自己的任务内开始,如果有已知将要开始的任务,那么它是不会显示的
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    // Returning here keeps a handled msg_data payload from also triggering the
                    // key-based routing below.
                    return;
                }
            } catch (JSONException e) {
                // The exception is discarded, so a malformed msg_data falls through to the routing
                // below as if msg_data were absent.
                e.getMessage();
            }
        }
        // Extras are non-null from here on, and each lookup gives null when its key is absent. The
        // checks below take the first match in the order tid, inquiry_id, notifytype,
        // inquiry_type.
        String pid = message.getExtra().get("pid");
        String tid = message.getExtra().get("tid");
        String page = message.getExtra().get("page");
        String inquiryId = message.getExtra().get("inquiry_id");
        String inquiry_type = message.getExtra().get("inquiry_type");
        String notifytype = message.getExtra().get("notifytype");
        String notifyid = message.getExtra().get("notifyid");
        String notifysubid = message.getExtra().get("notifysubid");
        String inquiryIdNew = message.getExtra().get("inquiry_id_new");
        if (tid != null) {
            // Page "0" is shown as page 1; other values pass through unchanged.
            if ("0".equals(page)) {
                page = "1";
            }
            // When a task for this package exists, the post opens directly. Otherwise the
            // package's launcher intent starts the app through its entry point, carrying the same
            // page, TID and pid extras.
            if (isAppRunning(context, "com.obtania.forummaoyt")) {
                Intent intent = new Intent(context, NoteDescActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("page", page);
                intent.putExtra("TID", tid);
                intent.putExtra("pid", pid);
                context.startActivity(intent);
            } else {
                Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.obtania.forummaoyt");
                LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                LaunchIntent.putExtra("page", page);
                LaunchIntent.putExtra("TID", tid);
                LaunchIntent.putExtra("pid", pid);
                context.startActivity(LaunchIntent);
            }
            return;
        }

        if (inquiryId != null) {
            Intent intent = new Intent(context, EnquiryDetailActivity.class);
            intent.putExtra("IID", inquiryId);
            intent.putExtra("isPush", "1");
            // isUseUcData is true only when notifytype is exactly "102". lable is 2 when
            // inquiry_type is "12" and 1 otherwise; for example, inquiry_type "3" gives 1.
            intent.putExtra("isUseUcData", !TextUtils.isEmpty(notifytype) && "102".equals(notifytype));
            intent.putExtra("lable", !TextUtils.isEmpty(inquiry_type) && "12".equals(inquiry_type) ? 2
                    : 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // After the inquiry opens, this keeps the first non-empty value of topic, alias and
            // account, the same order the other callbacks use.
            if (!TextUtils.isEmpty(message.getTopic())) {
                mTopic = message.getTopic();
            } else if (!TextUtils.isEmpty(message.getAlias())) {
                mAlias = message.getAlias();
            } else if (!TextUtils.isEmpty(message.getUserAccount())) {
                mUserAccount = message.getUserAccount();
            }
            return;
        }

        if (!TextUtils.isEmpty(notifytype)) {
            Intent intent = null;
            // notifytype "102" without inquiry_id opens the inquiry named by inquiry_id_new.
            // Inside this branch the isUseUcData test is always true.
            if ("102".equals(notifytype)) {
                intent = new Intent(context, EnquiryDetailActivity.class);
                intent.putExtra("IID", inquiryIdNew);
                intent.putExtra("isPush", "1");
                intent.putExtra("isUseUcData", !TextUtils.isEmpty(notifytype) && notifytype.equals("102"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // Other notify types pass all notify fields to WelcomeActivity, which routes from
                // there.
                intent = new Intent(context, WelcomeActivity.class);
                intent.putExtra("notifytype", notifytype);
                intent.putExtra("notifyid", notifyid);
                intent.putExtra("notifysubid", notifysubid);
                intent.putExtra("new_inquiry_id", inquiryIdNew);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else if (!TextUtils.isEmpty(inquiry_type)) {
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.putExtra("IMNOTIFY", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Extras may be null for an arrived notification, so both lookups below are guarded.
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.i(TAG, "onNotificationMessageArrived");
        mMessage = message.getContent();
        String pid = message.getExtra() == null ? null : message.getExtra().get("pid");
        String tid = message.getExtra() == null ? null : message.getExtra().get("tid");
        // Only notifications carrying both pid and tid bump the stored counter, for example from 3
        // to 4. commit() writes synchronously.
        if (pid != null && tid != null) {
            // hfshuliang/num starts at 0 when unset, so the first qualifying notification stores
            // 1.
            SharedPreferences replyCountPrefs = context.getSharedPreferences("hfshuliang", Context.MODE_PRIVATE);
            int shuliang1 = replyCountPrefs.getInt("num", 0);
            int shuliang = shuliang1 + 1;
            SharedPreferences.Editor editor = replyCountPrefs.edit();
            editor.putInt("num", shuliang).commit();
        }
        // Same first-non-empty rule for topic, alias and account as the other message callbacks.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    /**
     * Arguments are read by position, and a missing argument becomes null instead of throwing.
     * Each command updates its field only on result code 0, so a failed command leaves the
     * previous value.
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        Log.e("xiaomi", "onCommandResult" + command + cmdArg1 + cmdArg2);
        // On success the token is cached under xiaomi_token before any upload. It is uploaded only
        // when a USER object is present in the cache.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.e("xiaomi", cmdArg1);
                LocalApplication.cache.put("xiaomi_token", mRegId);
                LogUtil.e("registrationID_xiaomi", mRegId);
                User user = (User) LocalApplication.cache.getAsObject("USER");
                if (user != null) {
                    CustomRequest.uploadTokenRequest(user.getEc_uid(), StringUtil.PUSH_CHANNEL_XIAOMI);
                }
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mUserAccount = cmdArg1;
            }
        }
    }

    /**
     * Handles the register result delivered through this callback. Unlike onCommandResult, it only
     * records and logs the id, with no caching or upload.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.e("xiaomi", "onReceiveRegisterResult");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                LogUtil.e("registrationID_xiaomi", mRegId);
            }
        }
    }

    /**
     * Scans up to 100 running tasks and returns true as soon as one task's base activity belongs
     * to packageName. An empty list gives false.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        boolean isAppRunning = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        if (list.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.baseActivity.getPackageName().equals(packageName)) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }
}
