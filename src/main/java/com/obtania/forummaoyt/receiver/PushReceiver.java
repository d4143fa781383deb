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

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        String IID = null;
        String page = null;
        String tid = null;
        String pid = null;
        String type ="";

        String notifytype = null;
        String notifyid = null;
        String subid = null;

        if (intent.getExtras() != null) {

            Bundle bundle = intent.getExtras();

            if (bundle.getString("cn.jpush.android.EXTRA") != null) {

                String extra = bundle.getString("cn.jpush.android.EXTRA");
                try {

                    JSONObject jsonObject = new JSONObject(extra);

                    if (jsonObject.has("notifytype")){
                        notifytype = jsonObject.getString("notifytype");
                    }
                    if (jsonObject.has("notifyid")){
                        notifyid = jsonObject.getString("notifyid");
                    }
                    if (jsonObject.has("notifysubid")){
                        subid = jsonObject.getString("notifysubid");
                    }


                    if (jsonObject.has("inquiry_id")) {
                            IID = jsonObject.get("inquiry_id").toString();
                        EventBus.getDefault().post(new EvebusMsginquiry("now"));
                    }
                    if (jsonObject.has("inquiry_type")){
                        type = jsonObject.getString("inquiry_type");
                    }
                    if (jsonObject.has("page") && jsonObject.has("tid")) {
                        //帖子信息
                        if(jsonObject.has("pid")){
                            pid = jsonObject.getString("pid");
                        }
                        EventBus.getDefault().post(new Evebusmsg(-1));
                        int i = context.getSharedPreferences("hfshuliang", Context.MODE_PRIVATE).getInt("num", 0);
                        i++;
                        context.getSharedPreferences("hfshuliang", Context.MODE_PRIVATE).edit().putInt("num", i).commit();
                        page = jsonObject.get("page").toString();
                        tid = jsonObject.get("tid").toString();
                        Log.e("ts", "jiguang" +jsonObject.toString());
                    } else {
                        EventBus.getDefault().post(new Evebusmsg(1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            //询价
            if (IID!=null) {
                Intent intent2 = new Intent(context, EnquiryDetailActivity.class);
                intent2.putExtra("IID", IID);
                if(!TextUtils.isEmpty(type)){
                    intent2.putExtra("lable",type.equals("12")?2:1);
                }
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }else if (!TextUtils.isEmpty(type) && "imnotify".equals(type)){
                Intent intent2 = new Intent(context, WelcomeActivity.class);
                intent2.putExtra("IMNOTIFY" ,true);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }
            //帖子详情
            else if (page != null && tid != null) {
                Intent toMainIntent = new Intent("com.obtania.forummaoyt.receiver");
                toMainIntent.putExtra("hongdian", false);
                context.sendBroadcast(toMainIntent);

                Intent intent2 = new Intent(context, NoteDescActivity.class);
                intent2.putExtra("page", page);
                intent2.putExtra("TID", tid);
                intent2.putExtra("pid", pid);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
                int i = context.getSharedPreferences("hfshuliang", Context.MODE_PRIVATE).getInt("num", 0);
                i--;
                if (i >= 0) {
                    context.getSharedPreferences("hfshuliang", Context.MODE_PRIVATE).edit().putInt("num", i).commit();
                } else {
                    context.getSharedPreferences("hfshuliang", Context.MODE_PRIVATE).edit().putInt("num", 0).commit();
                }
            }

            else if (!TextUtils.isEmpty(notifytype)){
                Intent intent2 = new Intent(context, WelcomeActivity.class);
                intent2.putExtra("notifytype" , notifytype);
                intent2.putExtra("notifyid" , notifyid);
                intent2.putExtra("notifysubid" , subid);

                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }else {
                Intent intent2 = new Intent(context, WelcomeActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }
        }
    }
}
