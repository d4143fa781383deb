package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.event.GroupEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.protobuf.IMServer;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * The TCP link to the message server. connect() looks the server up at SystemConfigSp's LOGINSERVER URL
 * (JSON priorIP / backupIP / port) and connects; packets carry the 16-byte header of the protocol notes
 * (length, version 1, app id, service id, command id, seq_num, 0). A reply is matched to its request by
 * seq_num; packets with seq_num 0 (or unmatched) are server pushes, handed to the managers. Connecting and
 * writing happen on one background thread, reading on another; listeners run on the reading thread (or
 * the timer's, for time-outs).
 */
public class IMSocketManager {
    private static final int TIMEOUT_MS = 10000;
    private static IMSocketManager inst;
    private final Logger logger = Logger.getLogger(IMSocketManager.class);
    private final ExecutorService io = Executors.newSingleThreadExecutor(IMSocketManager::daemon);
    /** The file server that the msg_server look-up names ("msfsPrior"), for pictures. */
    private String msfsUrl = "";
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(IMSocketManager::daemon);
    private final Map<Integer, Packetlistener> pending = new ConcurrentHashMap<>();
    private IMService service;
    private volatile Socket socket;
    private DataOutputStream out;
    private int seq;
    private boolean heartbeat;

    /** The manager of the newest IMService (a free one until a service exists). */
    public static synchronized IMSocketManager instance() {
        if (inst == null) {
            inst = new IMSocketManager();
        }
        return inst;
    }

    /** Gives service a manager of its own, which becomes instance(). */
    public static synchronized IMSocketManager attach(IMService service) {
        if (inst == null || inst.service != null) {
            inst = new IMSocketManager();
        }
        inst.service = service;
        return inst;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "imclient");
        t.setDaemon(true);
        return t;
    }

    interface Reply {
        void on(CodedInputStream in) throws IOException;
    }

    /** Runs r on the connecting and writing thread. */
    void execute(Runnable r) {
        io.execute(r);
    }

    boolean isConnected() {
        return socket != null;
    }

    /** Asks the login manager to log in again with the last name and password, unless kicked out. */
    public void reconnectMsg() {
        if (service != null) {
            service.getLoginManager().reconnect();
        }
    }

    /** Uploads the file to the file server; returns its url, or null when that fails. */
    public String upload(String path) {
        try {
            okhttp3.RequestBody file = okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/*"), new java.io.File(path));
            okhttp3.Request request = new okhttp3.Request.Builder().url(msfsUrl).post(new okhttp3.MultipartBody.Builder()
                    .setType(okhttp3.MultipartBody.FORM).addFormDataPart("file", "image", file).build()).build();
            try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
                JSONObject answer = new JSONObject(response.body().string());
                return answer.optInt("error_code", -1) == 0 ? answer.optString("url") : null;
            }
        } catch (Exception e) {
            logger.e("picture upload failed: %s", e);
            return null;
        }
    }

    /** On the io thread: looks the message server up and connects; false (with its SocketEvent) if not. */
    boolean connect() {
        close();
        JSONObject addr;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SystemConfigSp.instance()
                    .getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER)).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                addr = new JSONObject(buf.toString("UTF-8"));
            }
            if (addr.optInt("code", -1) != 0) {
                throw new IOException(addr.optString("msg"));
            }
        } catch (Exception e) {
            logger.e("msg_server look-up failed: %s", e);
            EventBus.getDefault().post(SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED);
            return false;
        }
        msfsUrl = addr.optString("msfsPrior");
        for (String ip : new String[]{addr.optString("priorIP"), addr.optString("backupIP")}) {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(ip, addr.optInt("port")), 5000);
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                socket = s;
                daemon(() -> read(s, in)).start();
                EventBus.getDefault().post(SocketEvent.CONNECT_MSG_SERVER_SUCCESS);
                return true;
            } catch (IOException | IllegalArgumentException e) {
                logger.e("connect %s failed: %s", ip, e);
            }
        }
        EventBus.getDefault().post(SocketEvent.CONNECT_MSG_SERVER_FAILED);
        return false;
    }

    /** Closes the link without a SocketEvent; requests waiting for a reply fail. */
    void close() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closed anyway
            }
            failPending();
        }
    }

    private void failPending() {
        for (Integer k : pending.keySet()) {
            Packetlistener l = pending.remove(k);
            if (l != null) {
                l.onFaild();
            }
        }
    }

    private void read(Socket s, DataInputStream in) {
        try {
            while (true) {
                int len = in.readInt();
                in.readInt();
                int sid = in.readUnsignedShort();
                int cid = in.readUnsignedShort();
                int n = in.readUnsignedShort();
                in.readUnsignedShort();
                byte[] body = new byte[len - 16];
                in.readFully(body);
                dispatch(sid, cid, n == 0 ? null : pending.remove(n), body);
            }
        } catch (IOException e) {
            logger.w("message server link closed: %s", e);
        }
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
        }
        failPending();
        service.getLoginManager().onDisconnected();
        EventBus.getDefault().post(SocketEvent.MSG_SERVER_DISCONNECTED);
    }

    private void dispatch(int sid, int cid, Packetlistener l, byte[] body) {
        try {
            if (l != null) {
                l.onSuccess(CodedInputStream.newInstance(body));
            } else if (sid == 3 && cid == 769) {
                service.getMessageManager().onRecvMessage(IMMessage.IMMsgData.parseFrom(body));
            } else if (sid == 3 && cid == 800) {
                service.getMessageManager().onRecvCall(IMMessage.IMAudioVideoCall.parseFrom(body));
            } else if (sid == 1 && cid == 263) {
                service.getLoginManager().onKickout();
            } else if (sid == 4 && cid == 1030) {
                EventBus.getDefault().post(new GroupEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_SUCCESS,
                        IMBuddy.IMGroupChangeMemberNotify.parseFrom(body).getChangeType()));
            }
        } catch (IOException | RuntimeException e) {
            logger.e("packet %d/%d: %s", sid, cid, e);
        }
    }

    public void sendRequest(MessageLite msg, int serviceId, int commandId, Packetlistener listener) {
        sendRequest(msg, serviceId, commandId, 0, listener);
    }

    /** Sends msg; listener (may be null) gets the reply, or onFaild / onTimeout after 10 s. */
    public void sendRequest(MessageLite msg, int serviceId, int commandId, int appId, Packetlistener listener) {
        io.execute(() -> {
            seq = seq % 65535 + 1;
            int n = seq;
            if (listener != null) {
                pending.put(n, listener);
                timer.schedule(() -> {
                    Packetlistener l = pending.remove(n);
                    if (l != null) {
                        l.onTimeout();
                    }
                }, TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
            try {
                if (socket == null) {
                    throw new IOException("not connected");
                }
                byte[] b = msg.toByteArray();
                out.writeInt(16 + b.length);
                for (int v : new int[]{1, appId, serviceId, commandId, n, 0}) {
                    out.writeShort(v);
                }
                out.write(b);
                out.flush();
            } catch (IOException e) {
                Packetlistener l = pending.remove(n);
                if (l != null) {
                    l.onFaild();
                }
            }
        });
    }

    /** Sends a request whose reply ok reads; fail (may be null) runs on failure, time-out or a bad reply. */
    void request(MessageLite msg, int serviceId, int commandId, int appId, Reply ok, Runnable fail) {
        sendRequest(msg, serviceId, commandId, appId, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    ok.on((CodedInputStream) response);
                } catch (IOException e) {
                    logger.e("reply %d/%d: %s", serviceId, commandId, e);
                    onFaild();
                }
            }

            @Override
            public void onFaild() {
                if (fail != null) {
                    fail.run();
                }
            }

            @Override
            public void onTimeout() {
                onFaild();
            }
        });
    }

    /** Every 30 s while logged in: IMHeartBeat (7/1793); its reply is ignored. */
    synchronized void startHeartbeat() {
        if (!heartbeat) {
            heartbeat = true;
            timer.scheduleAtFixedRate(() -> {
                if (socket != null && service.getLoginManager().isLogined()) {
                    sendRequest(IMServer.IMHeartBeat.getDefaultInstance(), 7, 1793, null);
                }
            }, 30, 30, TimeUnit.SECONDS);
        }
    }
}
