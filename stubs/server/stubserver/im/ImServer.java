package stubserver.im;

import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBaseDefine.CommonMessageInfo;
import com.bradanex.protobuf.protobuf.IMBaseDefine.ContactSessionInfo;
import com.bradanex.protobuf.protobuf.IMBaseDefine.ResultType;
import com.bradanex.protobuf.protobuf.IMBaseDefine.SessionType;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.protobuf.IMServer;
import com.bradanex.protobuf.protobuf.IMSwitchService;
import com.google.protobuf.MessageLite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubserver.Store;

/**
 * Stand-in for the app's IM message server: one TCP server on 127.0.0.1 speaking the framed
 * protobuf protocol of IMSocketManager (16-byte big-endian header, then the message).
 * Accounts and group chats are the HTTP stand-in's Store rows ("users", "groupchats"); IM user id =
 * forum uid. The rest (messages numbered per conversation, recent sessions, unread, common phrases,
 * push settings, online status) is kept in memory here. Requests run under the Store lock, as the
 * HTTP handlers do. Message bodies (msg_data) are stored and forwarded as they come, never decoded.
 * Translation has no served engine: IMTranslateReq is answered with the text unchanged (result 0,
 * to_lang = the requested one or "English").
 */
public final class ImServer {
    /** The IM password is a fixed prefix + user name; the callers write the prefix in these forms. */
    private static final List<String> PASSWORD_PREFIXES = Arrays.asList("YOUR_IM_PASSWORD_PREFIX_",
            "IM_PASSWORD_PREFIX_PLACEHOLDER", "YOUR_IM_PASSWORD_PREFIX", "<IM_PASSWORD_PREFIX>");
    private static final int PAGE = 20;
    private static final ResultType OK = ResultType.REFUSE_REASON_NONE;

    private static ServerSocket server;
    private static final List<Conn> CONNS = new ArrayList<>();
    /** Conversation ("1_<low uid>_<high uid>_<flag>" or "2_<gcid>_<flag>") → messages, msg_id = index + 1. */
    private static final Map<String, List<IMMessage.IMMsgData>> HISTORY = new HashMap<>();
    /** uid → session key ("<type>_<peer>_<flag>", as the client's) → recent session. */
    private static final Map<Integer, Map<String, ContactSessionInfo.Builder>> SESSIONS = new HashMap<>();
    /** uid → session key → ids of the messages not yet read. */
    private static final Map<Integer, Map<String, TreeSet<Integer>>> UNREAD = new HashMap<>();
    /** "<uid>_<app id>" → common phrases; ids are numbered per user from 1. */
    private static final Map<String, List<CommonMessageInfo>> PHRASES = new HashMap<>();
    private static final Map<Integer, Integer> PHRASE_IDS = new HashMap<>();
    /** uid → {shield, sound, vibrate}, each 0 on / 1 off. */
    private static final Map<Integer, int[]> PUSH = new HashMap<>();
    /** uid → status chosen by the user (1 online unless set); a user without a connection is 0. */
    private static final Map<Integer, Integer> STATUS = new HashMap<>();
    /** uid → the device token of IMDeviceTokenReq (there is no push service to hand it to). */
    public static final Map<Integer, String> DEVICE_TOKENS = new HashMap<>();

    private ImServer() {
    }

    /** Forgets the messages, sessions, unread counts, phrases and settings of every user. */
    public static void reset() {
        synchronized (Store.class) {
            HISTORY.clear();
            SESSIONS.clear();
            UNREAD.clear();
            PHRASES.clear();
            PHRASE_IDS.clear();
            PUSH.clear();
            STATUS.clear();
            DEVICE_TOKENS.clear();
        }
    }

    /** Starts the server once on a free port of 127.0.0.1 and returns the port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        daemon(() -> serve(s));
                    }
                } catch (IOException e) {
                    System.err.println("[imserver] stopped: " + e);
                }
            });
        }
        return server.getLocalPort();
    }

    /**
     * For the HTTP group endpoints, after they added (changeType 1) or removed (2) users of group
     * chat gcid: every online member and every changed user gets CID_GROUP_CHANGE_MEMBER_NOTIFY.
     */
    public static void groupChanged(int gcid, int changeType, List<Integer> users) {
        synchronized (Store.class) {
            Set<Integer> to = new LinkedHashSet<>(members(gcid));
            to.addAll(users);
            for (int uid : to) {
                push(uid, 0, 4, 1030, IMBuddy.IMGroupChangeMemberNotify.newBuilder().setUserId(uid)
                        .setChangeType(changeType).setGroupId(gcid).addAllChgUserIdList(users).build());
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "imserver");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) {
        Conn c = new Conn(s);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            c.out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                int len = in.readInt();
                in.readUnsignedShort();
                int flag = in.readUnsignedShort(), sid = in.readUnsignedShort(), cid = in.readUnsignedShort();
                int seq = in.readUnsignedShort();
                in.readUnsignedShort();
                byte[] body = new byte[len - 16];
                in.readFully(body);
                synchronized (Store.class) {
                    try {
                        MessageLite out = handle(c, cid, body);
                        if (out != null) {
                            c.send(flag, sid, cid == 1793 || cid == 1802 ? cid : cid + 1, seq, out);
                        }
                    } catch (Exception e) {
                        System.err.println("[imserver] " + sid + "/" + cid + ": " + e);
                    }
                }
            }
        } catch (Exception e) {
            // closed by the client (logout), by a kick, or a broken packet: the user goes offline
        } finally {
            synchronized (Store.class) {
                CONNS.remove(c);
            }
            c.close();
        }
    }

    /** Does the request's work and returns the reply (null: none). */
    private static MessageLite handle(Conn c, int cid, byte[] b) throws Exception {
        if (cid == 1793) {
            return IMServer.IMHeartBeat.getDefaultInstance();
        } else if (cid == 259) {
            return login(c, IMLogin.IMLoginReq.parseFrom(b));
        } else if (cid == 272) {
            IMLogin.IMRegistReq r = IMLogin.IMRegistReq.parseFrom(b);
            JSONObject u = Store.find("users", "username", r.getUserName());
            ResultType code = u == null ? ResultType.REFUSE_REASON_NOT_FOUND
                    : r.getEcUid() != 0 && r.getEcUid() != u.optInt("uid") ? ResultType.REFUSE_REASON_ALREADY_EXISTS
                    : passwordOk(u, r.getPassword()) ? OK : ResultType.REFUSE_REASON_VALIDATE_FAILED;
            IMLogin.IMRegistRes.Builder res = IMLogin.IMRegistRes.newBuilder().setResultCode(code);
            return code == OK ? res.setUserId(u.optInt("uid")).build() : res.build();
        }
        int me = c.uid;
        if (me == 0) {
            System.err.println("[imserver] command " + cid + " before login: dropped");
            return null;
        }
        switch (cid) {
            case 264:
                DEVICE_TOKENS.put(me, IMLogin.IMDeviceTokenReq.parseFrom(b).getDeviceToken());
                return null;
            case 268: {
                IMLogin.IMPushShieldReq r = IMLogin.IMPushShieldReq.parseFrom(b);
                PUSH.put(me, new int[]{r.getShieldStatus(), r.getSoundStatus(), r.getVibrateStatus()});
                return pushSettings(me);
            }
            case 270:
                return pushSettings(me);
            case 276: {
                IMLogin.IMAddCommonMsgReq r = IMLogin.IMAddCommonMsgReq.parseFrom(b);
                IMLogin.IMAddCommonMsgRes.Builder res = IMLogin.IMAddCommonMsgRes.newBuilder().setUserId(me);
                if (r.getMsgData().isEmpty()) {
                    return res.setResultCode(ResultType.REFUSE_REASON_INVALID_PARAM).build();
                }
                int id = PHRASE_IDS.merge(me, 1, Integer::sum);
                phrases(me, r.getAppId()).add(CommonMessageInfo.newBuilder().setMsgId(id).setType(r.getType())
                        .setMsgData(r.getMsgData()).build());
                return res.setResultCode(OK).setMsgId(id).setType(r.getType()).build();
            }
            case 278: {
                IMLogin.IMDeleteCommonMsgReq r = IMLogin.IMDeleteCommonMsgReq.parseFrom(b);
                boolean found = phrases(me, r.getAppId()).removeIf(p -> p.getMsgId() == r.getMsgId());
                return IMLogin.IMDeleteCommonMsgRes.newBuilder().setUserId(me)
                        .setResultCode(found ? OK : ResultType.REFUSE_REASON_NOT_FOUND).build();
            }
            case 280: {
                IMLogin.IMModifyCommonMsgReq r = IMLogin.IMModifyCommonMsgReq.parseFrom(b);
                List<CommonMessageInfo> list = phrases(me, r.getAppId());
                IMLogin.IMModifyCommonMsgRes.Builder res = IMLogin.IMModifyCommonMsgRes.newBuilder().setUserId(me)
                        .setResultCode(ResultType.REFUSE_REASON_NOT_FOUND);
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getMsgId() == r.getMsgId()) {
                        list.set(i, list.get(i).toBuilder().setType(r.getType()).setMsgData(r.getMsgData()).build());
                        res.setResultCode(OK).setMsgId(r.getMsgId()).setType(r.getType());
                    }
                }
                return res.build();
            }
            case 282:
                return IMLogin.IMGetCommonMsgRes.newBuilder().setUserId(me).setResultCode(OK)
                        .addAllCommonMsgList(phrases(me, IMLogin.IMGetCommonMsgReq.parseFrom(b).getAppId())).build();
            case 513: {
                IMBuddy.IMRecentContactSessionReq r = IMBuddy.IMRecentContactSessionReq.parseFrom(b);
                List<ContactSessionInfo> list = new ArrayList<>();
                for (ContactSessionInfo.Builder s : sessions(me).values()) {
                    if (s.getUpdatedTime() > r.getLatestUpdateTime()) {
                        list.add(s.build());
                    }
                }
                list.sort((x, y) -> Integer.compare(y.getUpdatedTime(), x.getUpdatedTime()));
                return IMBuddy.IMRecentContactSessionRsp.newBuilder().setUserId(me).addAllContactSessionList(list)
                        .setFlag(r.getFlag()).build();
            }
            case 516: {
                IMBuddy.IMUsersInfoReq r = IMBuddy.IMUsersInfoReq.parseFrom(b);
                IMBuddy.IMUsersInfoRsp.Builder res = IMBuddy.IMUsersInfoRsp.newBuilder().setUserId(me).setFlag(r.getFlag());
                for (int id : r.getUserIdListList()) {
                    JSONObject u = Store.find("users", "uid", String.valueOf(id));
                    if (u != null) {
                        res.addUserInfoList(userInfo(u));
                    }
                }
                return res.build();
            }
            case 534:
                return search(me, IMBuddy.IMSearchUserReq.parseFrom(b));
            case 536:
                return sessionSet(me, IMBuddy.IMSessionSetReq.parseFrom(b));
            case 769:
                return message(me, IMMessage.IMMsgData.parseFrom(b));
            case 771: {
                IMMessage.IMMsgDataReadAck r = IMMessage.IMMsgDataReadAck.parseFrom(b);
                unread(me, key(r.getSessionType(), r.getSessionId(), r.getFlag())).headSet(r.getMsgId(), true).clear();
                return null;
            }
            case 775: {
                IMMessage.IMUnreadMsgCntReq r = IMMessage.IMUnreadMsgCntReq.parseFrom(b);
                IMMessage.IMUnreadMsgCntRsp.Builder res = IMMessage.IMUnreadMsgCntRsp.newBuilder().setUserId(me).setFlag(r.getFlag());
                int total = 0;
                for (Map.Entry<String, TreeSet<Integer>> e : UNREAD.getOrDefault(me, Collections.emptyMap()).entrySet()) {
                    ContactSessionInfo.Builder s = sessions(me).get(e.getKey());
                    if (!e.getValue().isEmpty() && s != null) {
                        total += e.getValue().size();
                        res.addUnreadinfoList(IMBaseDefine.UnreadInfo.newBuilder().setSessionId(s.getSessionId())
                                .setSessionType(s.getSessionType()).setUnreadCnt(e.getValue().size())
                                .setEventId(s.getEventId()).setFlag(s.getFlag()));
                    }
                }
                return res.setTotalCnt(total).build();
            }
            case 777:
                return history(me, IMMessage.IMGetMsgListReq.parseFrom(b));
            case 800: {
                IMMessage.IMAudioVideoCall r = IMMessage.IMAudioVideoCall.parseFrom(b).toBuilder().setFromUserId(me).build();
                for (int uid : receivers(me, r.getSessionType(), r.getToSessionId())) {
                    push(uid, r.getFlag(), 3, 800, r);
                }
                return null;
            }
            case 801: {
                IMMessage.IMTranslateReq r = IMMessage.IMTranslateReq.parseFrom(b);
                return IMMessage.IMTranslateRsp.newBuilder().setResultCode(0).setMsgForTranslate(r.getMsgData())
                        .setToLang(r.hasToLang() ? r.getToLang() : "English").setMsgId(r.getMsgId()).build();
            }
            case 1537: {
                IMSwitchService.IMP2PCmdMsg r = IMSwitchService.IMP2PCmdMsg.parseFrom(b).toBuilder().setFromUserId(me).build();
                push(r.getToUserId(), 0, 6, 1537, r);
                return null;
            }
            case 1802: {
                IMServer.IMUserStatusUpdate r = IMServer.IMUserStatusUpdate.parseFrom(b);
                STATUS.put(me, r.getNewUserStatus());
                return r.toBuilder().setUserId(me).setNewUserStatus(STATUS.get(me)).build();
            }
            default:
                System.err.println("[imserver] unknown command " + cid);
                return null;
        }
    }

    /** Name + password checked against the Store's users; a later login of the same user and flag kicks the older one. */
    private static MessageLite login(Conn c, IMLogin.IMLoginReq r) throws Exception {
        JSONObject u = Store.find("users", "username", r.getUserName());
        IMLogin.IMLoginRes.Builder res = IMLogin.IMLoginRes.newBuilder().setServerTime(now());
        if (u == null || r.getEcUid() != 0 && r.getEcUid() != u.optInt("uid") || !passwordOk(u, r.getPassword())) {
            return res.setResultCode(ResultType.REFUSE_REASON_VALIDATE_FAILED).setResultString("用户名或密码错误").build();
        }
        int uid = u.optInt("uid");
        for (Conn old : new ArrayList<>(CONNS)) {
            if (old != c && old.uid == uid && old.flag == r.getFlag()) {
                old.send(0, 1, 263, 0, IMLogin.IMKickUser.newBuilder().setUserId(uid).setKickReason(1).build());
                CONNS.remove(old);
                old.close();
            }
        }
        c.uid = uid;
        c.flag = r.getFlag();
        CONNS.remove(c);
        CONNS.add(c);
        if (r.getOnlineStatus() != 0) {
            STATUS.put(uid, r.getOnlineStatus());
        }
        return res.setResultCode(OK).setUserInfo(userInfo(u)).build();
    }

    /** The forum password itself, or the IM form the callers send: a known prefix + the user name. */
    private static boolean passwordOk(JSONObject u, String password) {
        for (String prefix : PASSWORD_PREFIXES) {
            if (password.equals(prefix + u.optString("username"))) {
                return true;
            }
        }
        return password.equals(u.optString("password"));
    }

    /** Stores the message under the next id of its conversation, updates sessions and unread, forwards it. */
    private static MessageLite message(int me, IMMessage.IMMsgData m) {
        boolean group = m.getMsgType().getNumber() > 16;
        SessionType type = group ? SessionType.SESSION_TYPE_GROUP : SessionType.SESSION_TYPE_SINGLE;
        int to = m.getToSessionId();
        if (group ? !members(to).contains(me) : to == me || user(to) == null) {
            System.err.println("[imserver] message from " + me + " to unknown or foreign session " + to + ": dropped");
            return null;
        }
        List<IMMessage.IMMsgData> h = HISTORY.computeIfAbsent(conversation(me, type, to, m.getFlag()), k -> new ArrayList<>());
        IMMessage.IMMsgData stored = m.toBuilder().setFromUserId(me).setMsgId(h.size() + 1).setCreateTime(now()).build();
        h.add(stored);
        note(me, type, to, stored);
        for (int uid : receivers(me, type, to)) {
            int peer = group ? to : me;
            ContactSessionInfo.Builder s = sessions(uid).get(key(type, peer, m.getFlag()));
            if (s != null && s.getShieldStatus() == 1) {
                continue;
            }
            note(uid, type, peer, stored);
            unread(uid, key(type, peer, m.getFlag())).add(stored.getMsgId());
            push(uid, m.getFlag(), 3, 769, stored);
        }
        return IMMessage.IMMsgDataAck.newBuilder().setUserId(me).setSessionId(to).setMsgId(stored.getMsgId())
                .setSessionType(type).build();
    }

    /** Up to msg_cnt messages with id <= msg_id_begin (0: from the newest), newest first. */
    private static MessageLite history(int me, IMMessage.IMGetMsgListReq r) {
        IMMessage.IMGetMsgListRsp.Builder res = IMMessage.IMGetMsgListRsp.newBuilder().setUserId(me)
                .setSessionType(r.getSessionType()).setSessionId(r.getSessionId()).setMsgIdBegin(r.getMsgIdBegin())
                .setEventId(r.getEventId()).setFlag(r.getFlag());
        boolean group = r.getSessionType() == SessionType.SESSION_TYPE_GROUP;
        if (group && !members(r.getSessionId()).contains(me)) {
            return res.build();
        }
        List<IMMessage.IMMsgData> h = HISTORY.getOrDefault(conversation(me, r.getSessionType(), r.getSessionId(), r.getFlag()),
                Collections.emptyList());
        int begin = r.getMsgIdBegin() == 0 ? h.size() : Math.min(r.getMsgIdBegin(), h.size());
        for (int id = begin; id >= 1 && res.getMsgListCount() < r.getMsgCnt(); id--) {
            IMMessage.IMMsgData d = h.get(id - 1);
            res.addMsgList(IMBaseDefine.MsgInfo.newBuilder().setMsgId(id).setFromSessionId(d.getFromUserId())
                    .setCreateTime(d.getCreateTime()).setMsgType(d.getMsgType()).setMsgData(d.getMsgData())
                    .setEventId(d.getEventId()));
        }
        return res.build();
    }

    /** NICK_NAME: user name contains the key (equals it if exact_match); USER_ID: uid equals it. Pages of 20. */
    private static MessageLite search(int me, IMBuddy.IMSearchUserReq r) throws Exception {
        List<IMBaseDefine.UserInfo> hits = new ArrayList<>();
        String key = r.getSearchKey().trim().toLowerCase();
        boolean byId = r.getKeyType() == IMBaseDefine.SearchKeyType.USER_ID;
        for (JSONObject u : Store.table("users")) {
            String v = (byId ? u.optString("uid") : u.optString("username")).toLowerCase();
            if (!key.isEmpty() && (byId || r.getExactMatch() ? v.equals(key) : v.contains(key))) {
                hits.add(userInfo(u));
            }
        }
        int from = (Math.max(1, r.getPageIndex()) - 1) * PAGE;
        return IMBuddy.IMSearchUserRsp.newBuilder().setUserId(me)
                .addAllUserList(from < hits.size() ? hits.subList(from, Math.min(from + PAGE, hits.size())) : hits.subList(0, 0))
                .build();
    }

    private static MessageLite sessionSet(int me, IMBuddy.IMSessionSetReq r) {
        SessionType type = r.getSessionType();
        int peer = r.getSessionId();
        String key = key(type, peer, r.getFlag());
        IMBuddy.IMSessionSetRsp.Builder res = IMBuddy.IMSessionSetRsp.newBuilder().setUserId(me).setResultCode(OK);
        if (type == SessionType.SESSION_TYPE_GROUP ? !members(peer).contains(me) : user(peer) == null) {
            return res.setResultCode(ResultType.REFUSE_REASON_INVALID_PARAM).build();
        }
        if (r.getSetType() == IMBaseDefine.SessionSetType.SESSION_SET_REMOVE) {
            sessions(me).remove(key);
            unread(me, key).clear();
            return res.build();
        }
        ContactSessionInfo.Builder s = session(me, type, peer, r.getFlag());
        int v = r.getValue() == 1 ? 1 : 0;
        switch (r.getSetType()) {
            case SESSION_SET_TOP:
                s.setToppingTime(v == 1 ? now() : 0);
                break;
            case SESSION_SET_SHIELD:
                s.setShieldStatus(v);
                break;
            default:
                s.setPushShieldStatus(v);
        }
        return res.build();
    }

    private static IMLogin.IMPushShieldRsp pushSettings(int me) {
        int[] p = PUSH.getOrDefault(me, new int[3]);
        return IMLogin.IMPushShieldRsp.newBuilder().setUserId(me).setResultCode(OK).setShieldStatus(p[0])
                .setSoundStatus(p[1]).setVibrateStatus(p[2]).build();
    }

    /** Sets the latest message of uid's session with peer (created if absent). */
    private static void note(int uid, SessionType type, int peer, IMMessage.IMMsgData m) {
        session(uid, type, peer, m.getFlag()).setUpdatedTime(m.getCreateTime()).setLatestMsgId(m.getMsgId())
                .setLatestMsgData(m.getMsgData()).setLatestMsgType(m.getMsgType())
                .setLatestMsgFromUserId(m.getFromUserId()).setEventId(m.getEventId());
    }

    private static ContactSessionInfo.Builder session(int uid, SessionType type, int peer, int flag) {
        return sessions(uid).computeIfAbsent(key(type, peer, flag), k -> ContactSessionInfo.newBuilder()
                .setSessionId(peer).setSessionType(type).setFlag(flag).setUpdatedTime(now()));
    }

    private static Map<String, ContactSessionInfo.Builder> sessions(int uid) {
        return SESSIONS.computeIfAbsent(uid, k -> new HashMap<>());
    }

    private static TreeSet<Integer> unread(int uid, String key) {
        return UNREAD.computeIfAbsent(uid, k -> new HashMap<>()).computeIfAbsent(key, k -> new TreeSet<>());
    }

    private static List<CommonMessageInfo> phrases(int uid, int appId) {
        return PHRASES.computeIfAbsent(uid + "_" + appId, k -> new ArrayList<>());
    }

    /** The client's session key form. */
    private static String key(SessionType type, int peer, int flag) {
        return type.getNumber() + "_" + peer + "_" + flag;
    }

    private static String conversation(int me, SessionType type, int peer, int flag) {
        return type == SessionType.SESSION_TYPE_GROUP ? "2_" + peer + "_" + flag
                : "1_" + Math.min(me, peer) + "_" + Math.max(me, peer) + "_" + flag;
    }

    /** Who gets what me sends to session to: the single peer, or the group's other members (me must be one). */
    private static List<Integer> receivers(int me, SessionType type, int to) {
        if (type != SessionType.SESSION_TYPE_GROUP) {
            return user(to) != null && to != me ? Collections.singletonList(to) : Collections.emptyList();
        }
        List<Integer> list = members(to);
        if (!list.remove((Integer) me)) {
            list.clear();
        }
        return list;
    }

    private static List<Integer> members(int gcid) {
        List<Integer> list = new ArrayList<>();
        JSONObject g = Store.find("groupchats", "gcid", String.valueOf(gcid));
        JSONArray a = g == null ? null : g.optJSONArray("members");
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optInt(i));
        }
        return list;
    }

    private static JSONObject user(int uid) {
        return Store.find("users", "uid", String.valueOf(uid));
    }

    private static IMBaseDefine.UserInfo userInfo(JSONObject u) {
        int uid = u.optInt("uid");
        return IMBaseDefine.UserInfo.newBuilder().setUserId(uid).setUserGender(u.optInt("gender"))
                .setUserNickName(u.optString("username")).setUserRealName(u.optString("realname"))
                .setAvatarUrl("http://uc.forum.example/uc/avatar.php?uid=" + uid).setEmail(u.optString("email"))
                .setUserTel(u.optString("mobile")).setUserDomain(u.optString("user_domain", "bbs"))
                .setStatus(online(uid) ? STATUS.getOrDefault(uid, 1) : 0).setBirthday(u.optString("birthday"))
                .setUserAddress(u.optString("street")).build();
    }

    private static boolean online(int uid) {
        for (Conn c : CONNS) {
            if (c.uid == uid) {
                return true;
            }
        }
        return false;
    }

    /** Sends a server push (seq 0) to every connection of uid. */
    private static void push(int uid, int flag, int sid, int cid, MessageLite m) {
        for (Conn c : new ArrayList<>(CONNS)) {
            if (c.uid == uid) {
                c.send(flag, sid, cid, 0, m);
            }
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** One client connection; uid 0 until it logs in. */
    private static final class Conn {
        final Socket socket;
        DataOutputStream out;
        int uid;
        int flag;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int flag, int sid, int cid, int seq, MessageLite m) {
            byte[] b = m.toByteArray();
            try {
                out.writeInt(16 + b.length);
                for (int v : new int[]{1, flag, sid, cid, seq, 0}) {
                    out.writeShort(v);
                }
                out.write(b);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
