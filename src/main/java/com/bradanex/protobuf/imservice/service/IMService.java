package com.bradanex.protobuf.imservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.bradanex.protobuf.DB.DBInterface;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.manager.IMContactManager;
import com.bradanex.protobuf.imservice.manager.IMGroupManager;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMMessageManager;
import com.bradanex.protobuf.imservice.manager.IMNotificationManager;
import com.bradanex.protobuf.imservice.manager.IMSessionManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.manager.IMUnreadMsgManager;

/**
 * The IM client, bound by the screens through IMServiceConnector: it owns the managers (socket, login,
 * sessions, messages, unread, contacts, groups, notifications) and the local store. The managers that have
 * instance() are this service's once it is created. Destroying it logs out.
 */
public class IMService extends Service {
    private final IMServiceBinder binder = new IMServiceBinder();
    private final DBInterface dbInterface = new DBInterface();
    private final IMMessageManager messageManager = new IMMessageManager(this);
    private final IMUnreadMsgManager unReadMsgManager = new IMUnreadMsgManager(this);
    private final IMContactManager contactManager = new IMContactManager(this);
    private final IMNotificationManager notificationManager = new IMNotificationManager(this);
    private final IMGroupManager groupManager = new IMGroupManager(this);
    private IMSocketManager socketMgr;
    private IMLoginManager loginManager;
    private IMSessionManager sessionManager;

    public class IMServiceBinder extends Binder {
        public IMService getService() {
            return IMService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SystemConfigSp.instance().init(this);
        socketMgr = IMSocketManager.attach(this);
        loginManager = IMLoginManager.attach(this);
        sessionManager = IMSessionManager.attach(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        loginManager.logOut();
        super.onDestroy();
    }

    public IMSocketManager getSocketMgr() {
        return socketMgr;
    }

    public IMLoginManager getLoginManager() {
        return loginManager;
    }

    public IMSessionManager getSessionManager() {
        return sessionManager;
    }

    public IMMessageManager getMessageManager() {
        return messageManager;
    }

    public IMUnreadMsgManager getUnReadMsgManager() {
        return unReadMsgManager;
    }

    public IMContactManager getContactManager() {
        return contactManager;
    }

    public IMNotificationManager getNotificationManager() {
        return notificationManager;
    }

    public IMGroupManager getGroupManager() {
        return groupManager;
    }

    public DBInterface getDbInterface() {
        return dbInterface;
    }
}
