/*
 * Runs the IM login cycle. login() or reconnect() sets logining and connects the socket through
 * the socket manager's execute, then sends IMLoginReq. An accepted answer stores the user, opens
 * that user's database, starts the heartbeat and asks for push settings, recent sessions and
 * unread counts. The volatile flags logined, logining and kickout are the shared state that
 * reconnect() reads to decide whether to try again; onKickout, onDisconnected, failed and logOut
 * lower them. A static instance is replaced per service by attach, so state lives in whichever
 * manager the current service holds.
 */
package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.PushEvent;
import com.bradanex.protobuf.imservice.event.ReconnectEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;

import de.greenrobot.event.EventBus;

/**
 * IM login: connects (IMSocketManager), sends IMLoginReq and, once logged in, asks for the push setting,
 * the recent sessions and the unread counts. Also registration, device token, push settings, kick-out
 * and log-out.
 */
public class IMLoginManager {
    /**
     * The current manager. attach replaces it whenever the one held already belongs to a service,
     * so an older service keeps its own object while instance() points at the newest.
     */
    private static IMLoginManager inst;
    private IMService service;
    private String userName;
    private String password;
    private int ecUid;
    /**
     * These fields are volatile because they are written inside execute and request callbacks and
     * read by callers on other threads.
     */
    private volatile int loginId;
    private volatile UserEntity loginInfo;
    private volatile boolean logined;
    private volatile boolean logining;
    private volatile boolean kickout;

    /** The manager of the newest IMService (a free one until a service exists). */
    public static synchronized IMLoginManager instance() {
        if (inst == null) {
            inst = new IMLoginManager();
        }
        return inst;
    }

    /** Gives service a manager of its own, which becomes instance(). */
    public static synchronized IMLoginManager attach(IMService service) {
        // A manager already bound to a service is never reused. A free one made earlier by
        // instance() is adopted, so early callers of instance() end up holding the attached
        // object.
        if (inst == null || inst.service != null) {
            inst = new IMLoginManager();
        }
        inst.service = service;
        return inst;
    }

    public int getLoginId() {
        return loginId;
    }

    public UserEntity getLoginInfo() {
        return loginInfo;
    }

    public boolean isLogined() {
        return logined;
    }

    public boolean isKickout() {
        return kickout;
    }

    public void setKickout(boolean kickout) {
        this.kickout = kickout;
    }

    /** Logs in as userName (IM password and forum uid as the callers build them); LoginEvent tells the outcome. */
    public void login(String userName, String password, int ecUid) {
        this.userName = userName;
        this.password = password;
        this.ecUid = ecUid;
        // Clears an earlier kick-out, because reconnect() refuses to run while kickout is set;
        // only an explicit login() lifts it.
        kickout = false;
        start(false);
    }

    /** Logs in again after the link broke, unless logged out, kicked out or already at it. */
    void reconnect() {
        // userName is null before the first login and after logOut, so those states never
        // reconnect. The logining check keeps two attempts from overlapping.
        if (!kickout && userName != null && !logined && !logining) {
            start(true);
        }
    }

    private void start(boolean reconnect) {
        // Without a service there is no socket to use: the call returns without posting any
        // LoginEvent and leaves logining false.
        if (service == null) {
            return;
        }
        // Set before the asynchronous work so that a reconnect() arriving meanwhile sees an
        // attempt already in progress.
        logining = true;
        EventBus.getDefault().post(LoginEvent.LOGINING);
        IMSocketManager sm = service.getSocketMgr();
        sm.execute(() -> {
            // A refused connect goes through failed(), which resets logining and closes the
            // socket, so a later reconnect() can try again.
            if (!sm.connect()) {
                failed(LoginEvent.LOGIN_INNER_FAILED);
                if (reconnect) {
                    EventBus.getDefault().post(ReconnectEvent.CONNECT_SERVER_FAIL);
                }
                return;
            }
            IMLogin.IMLoginReq req = IMLogin.IMLoginReq.newBuilder().setUserName(userName).setPassword(password)
                    .setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID).setOnlineStatus(1)
                    .setClientVersion("android").setEcUid(ecUid).build();
            // Command 1/259 with flag 0. The answer is handled in onLoginRes, and a failed request
            // is reported as LOGIN_INNER_FAILED, the same as a refused connect.
            sm.request(req, 1, 259, 0, in -> onLoginRes(IMLogin.IMLoginRes.parseFrom(in)),
                    () -> failed(LoginEvent.LOGIN_INNER_FAILED));
        });
    }

    /**
     * Common exit for every failed attempt: logining is cleared and the link is closed before the
     * event is posted.
     */
    private void failed(LoginEvent event) {
        logining = false;
        service.getSocketMgr().close();
        EventBus.getDefault().post(event);
    }

    private void onLoginRes(IMLogin.IMLoginRes res) {
        // Only VALIDATE_FAILED maps to LOGIN_AUTH_FAILED; every other refusal reason becomes
        // LOGIN_INNER_FAILED.
        if (res.getResultCode() != IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
            failed(res.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_VALIDATE_FAILED
                    ? LoginEvent.LOGIN_AUTH_FAILED : LoginEvent.LOGIN_INNER_FAILED);
            return;
        }
        loginId = res.getUserInfo().getUserId();
        loginInfo = EntityChangeEngine.getUserEntity(res.getUserInfo(), 0);
        // The database is opened for this login id before anything is written to it, so the user
        // row lands in the new user's store.
        service.getDbInterface().open(loginId);
        service.getDbInterface().insertOrUpdateUser(loginInfo);
        // logined is raised before LOGIN_OK is posted, so listeners that call isLogined() or
        // loginFbServer() in response see true.
        logined = true;
        logining = false;
        EventBus.getDefault().post(LoginEvent.LOGIN_OK);
        service.getSocketMgr().startHeartbeat();
        // Push settings query (1/270). It posts a PushEvent with the three statuses, then a
        // LoginEvent that splits shieldStatus 0 from every other value.
        service.getSocketMgr().request(IMLogin.IMQueryPushShieldReq.newBuilder().setUserId(loginId).build(), 1, 270, 0,
                in -> {
                    IMLogin.IMPushShieldRsp rsp = IMLogin.IMPushShieldRsp.parseFrom(in);
                    EventBus.getDefault().post(new PushEvent(PushEvent.Event.GET_PUSH_NOTIFY_SUCCESS,
                            rsp.getShieldStatus(), rsp.getSoundStatus(), rsp.getVibrateStatus()));
                    EventBus.getDefault().post(rsp.getShieldStatus() == 0
                            ? LoginEvent.GET_PUSH_NOTIFY_SUCCESS_0 : LoginEvent.GET_PUSH_NOTIFY_SUCCESS_1);
                }, null);
        // Flag 0 loads the sessions of all sources and replaces the whole session list; unread
        // counts are requested the same way.
        service.getSessionManager().reqRecentSessions(0);
        service.getUnReadMsgManager().reqUnreadMsgContactList(0);
    }

    /** Sessions and unread counts of the Fb source (flag 10006). */
    public void loginFbServer() {
        // Does nothing before login, so it only has an effect once LOGIN_OK has been posted.
        if (logined) {
            service.getSessionManager().reqRecentSessions(10006);
            service.getUnReadMsgManager().reqUnreadMsgContactList(10006);
        }
    }

    /** Registers the IM account, then logs in with it. */
    public void regist(String userName, String password, int ecUid) {
        IMSocketManager sm = service.getSocketMgr();
        sm.execute(() -> {
            // An open link is reused. If none can be made, LOGIN_INNER_FAILED is posted and no
            // request is sent.
            if (!sm.isConnected() && !sm.connect()) {
                EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED);
                return;
            }
            IMLogin.IMRegistReq req = IMLogin.IMRegistReq.newBuilder().setUserName(userName).setPassword(password)
                    .setEcUid(ecUid).setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID).build();
            sm.request(req, 1, 272, 0, in -> {
                IMBaseDefine.ResultType code = IMLogin.IMRegistRes.parseFrom(in).getResultCode();
                // An existing account is treated like a new registration and logged into with the
                // same credentials, so calling regist again behaves like login.
                if (code == IMBaseDefine.ResultType.REFUSE_REASON_NONE
                        || code == IMBaseDefine.ResultType.REFUSE_REASON_ALREADY_EXISTS) {
                    login(userName, password, ecUid);
                } else {
                    EventBus.getDefault().post(code == IMBaseDefine.ResultType.REFUSE_REASON_VALIDATE_FAILED
                            ? LoginEvent.LOGIN_AUTH_FAILED : LoginEvent.LOGIN_INNER_FAILED);
                }
            }, () -> EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED));
        });
    }

    /** Hands the push token to the server (no answer); only once logged in. */
    public void reqDeviceToken(String token, IMBaseDefine.PushFlag pushFlag, int appId) {
        // Dropped without any event before login.
        if (!logined) {
            return;
        }
        IMLogin.IMDeviceTokenReq.Builder b = IMLogin.IMDeviceTokenReq.newBuilder().setUserId(loginId)
                .setDeviceToken(token).setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID).setAppId(appId);
        // A null pushFlag leaves the field unset in the request.
        if (pushFlag != null) {
            b.setPushFlag(pushFlag);
        }
        // No listener is given, so nothing waits for an answer; appId goes where other requests
        // pass the source flag.
        service.getSocketMgr().sendRequest(b.build(), 1, 264, appId, null);
    }

    /** Push notification, sound and vibration, each 0 on / 1 off; PushEvent SET_PUSH_NOTIFY_SUCCESS or _FAIL. */
    public void setPushNotify(int shield, int sound, int vibrate) {
        IMLogin.IMPushShieldReq req = IMLogin.IMPushShieldReq.newBuilder().setUserId(loginId).setShieldStatus(shield)
                .setSoundStatus(sound).setVibrateStatus(vibrate).build();
        // One runnable serves both a refused answer and a failed request. It echoes the requested
        // values, not the server's.
        Runnable fail = () -> EventBus.getDefault().post(new PushEvent(PushEvent.Event.SET_PUSH_NOTIFY_FAIL, shield, sound, vibrate));
        service.getSocketMgr().request(req, 1, 268, 0, in -> {
            IMLogin.IMPushShieldRsp rsp = IMLogin.IMPushShieldRsp.parseFrom(in);
            if (rsp.getResultCode() != IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                fail.run();
            } else {
                EventBus.getDefault().post(new PushEvent(PushEvent.Event.SET_PUSH_NOTIFY_SUCCESS,
                        rsp.getShieldStatus(), rsp.getSoundStatus(), rsp.getVibrateStatus()));
            }
        }, fail);
    }

    void onKickout() {
        // kickout blocks reconnect() until the next login(); LOGIN_OTHER is posted afterwards.
        kickout = true;
        logined = false;
        EventBus.getDefault().post(SocketEvent.LOGIN_OTHER);
    }

    void onDisconnected() {
        // Only logined is cleared and the credentials stay, so reconnect() can log in again with
        // them.
        logined = false;
    }

    /** Closes the link and forgets the login, its sessions and unread counts. */
    public void logOut() {
        logined = false;
        // Clearing userName is what makes reconnect() refuse after logout. The session and unread
        // caches are dropped so the next user starts empty.
        userName = null;
        password = null;
        loginId = 0;
        loginInfo = null;
        if (service != null) {
            service.getSocketMgr().close();
            service.getDbInterface().close();
            service.getSessionManager().clear();
            service.getUnReadMsgManager().clear();
        }
    }
}
