package com.obtania.forummaoyt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obtania.forummaoyt.model.EvebusMsginquiry;
import com.obtania.forummaoyt.model.Evebusmsg;
import com.obtania.forummaoyt.ui.activity.EnquiryDetailActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;

import cn.jpush.android.api.JPushInterface;
import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver1 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String notifytype = null, notifysubid = null, notifyid = null, inquiryId = null,pid = null,TID = null,PAGE = null, inquiryType = "";

        if (bundle != null) {
            if (bundle.getString(JPushInterface.EXTRA_EXTRA) != null) {
                String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
                try {
                    JSONObject object = new JSONObject(extra);
                    if (object.has("notifytype")) {
                        notifytype = object.getString("notifytype");
                    }
                    if (object.has("notifyid")) {
                        notifyid = object.getString("notifyid");
                    }
                    if (object.has("notifysubid")) {
                        notifysubid = object.getString("notifysubid");
                    }
                    if (object.has("inquiry_id")) {
                        inquiryId = object.get("inquiry_id").toString();
                        if (inquiryId !=null){
                            EventBus.getDefault().post(new EvebusMsginquiry("now"));
                        }
                    }
                    if (object.has("inquiry_type")) {
                        inquiryType = object.getString("inquiry_type");
                    }
                    if (object.has("page") && object.has("tid")){
                        if (object.has("pid")) {
                            pid = object.getString("pid");
                        }
                        EventBus.getDefault().post(new Evebusmsg(-1));
                        int replyCount=context.getSharedPreferences("hfshuliang",Context.MODE_PRIVATE).getInt("num",0);
                        replyCount=replyCount+1;
                        context.getSharedPreferences("hfshuliang",Context.MODE_PRIVATE).edit().putInt("num",replyCount).commit();

                        PAGE= object.get("page").toString();
                        TID = object.get("tid").toString();
                        Log.e("ts","jiguang"+object.toString());
                    }else {
                        EventBus.getDefault().post(new Evebusmsg(1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            if (inquiryId != null) {
                Intent intent1 = new Intent(context, EnquiryDetailActivity.class);
                intent1.putExtra("IID", inquiryId);
                if (!TextUtils.isEmpty(inquiryType)) {
                    intent1.putExtra("lable", inquiryType.equals("12") ? 2 : 1);
                }
                intent1.putExtra("isUseUcData", !TextUtils.isEmpty(notifytype) && notifytype.equals("101"));
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            } else if (!TextUtils.isEmpty(inquiryType) && "imnotify".equals(inquiryType)) {
                Intent intent1 = new Intent(context, WelcomeActivity.class);
                intent1.putExtra("IMNOTIFY", true);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            }else  if (PAGE!=null&& TID!=null){
                Intent intent2 = new Intent("com.obtania.forummaoyt.receiver");
                intent2.putExtra("hongdian", false);
                context.sendBroadcast(intent2);
                Intent notedesc = new Intent(context, NoteDescActivity.class);
                notedesc.putExtra("page", PAGE);
                notedesc.putExtra("TID", TID);
                notedesc.putExtra("pid", pid);
                notedesc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(notedesc);
                //=============消息数量点击完后减一================
                int replyCount=context.getSharedPreferences("hfshuliang",Context.MODE_PRIVATE).getInt("num",0);
                replyCount=replyCount-1;
                if (replyCount>=0){
                    context.getSharedPreferences("hfshuliang",Context.MODE_PRIVATE).edit().putInt("num",replyCount).commit();
                }else {
                    context.getSharedPreferences("hfshuliang",Context.MODE_PRIVATE).edit().putInt("num",0).commit();
                }
            } else if (!TextUtils.isEmpty(notifytype)) {
                Intent intent1 = new Intent(context, WelcomeActivity.class);
                intent1.putExtra("notifytype", notifytype);
                intent1.putExtra("notifyid", notifyid);
                intent1.putExtra("notifysubid", notifysubid);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            } else {
                Intent intent1 = new Intent(context, WelcomeActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            }
        }
    }

}
