/*
 * Drives IMService instances under Robolectric against the Harness servers, with LoginEvent and
 * MessageEvent posts from the default EventBus collected into events. service() builds a created
 * service and records its controller so tearDown can destroy it, and login() also signs a user in
 * on that service. One test logs two users into separate services in the same JVM, sends a text
 * from one and checks the other's unread count, recent session and fetched history. The other
 * checks that a rejected password leaves the login id at zero.
 */
package com.bradanex.protobuf.imservice.service;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.MessageEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import stubserver.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {
    /**
     * Copy-on-write, so event() and the await conditions can iterate it while onEvent appends
     * without a ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Each controller built by service(), so tearDown can destroy every service the test created.
     */
    private final List<ServiceController<IMService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        Harness.start();
        SystemConfigSp.instance().init(RuntimeEnvironment.getApplication());
        // Written into the shared config in setUp, before any test builds an IMService.
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://imlogin.example:8080/msg_server");
        // Registration makes the onEvent methods below receive posts from the default bus, which
        // greenrobot's EventBus finds by the onEvent method name.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus outlives the test, so this instance must leave it before the next test
        // registers a new one.
        EventBus.getDefault().unregister(this);
        for (ServiceController<IMService> c : services) {
            c.destroy();
        }
    }

    public void onEvent(LoginEvent event) {
        events.add(event);
    }

    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    private IMService service() {
        // create() runs the service's onCreate only; nothing binds to it or starts it.
        ServiceController<IMService> c = Robolectric.buildService(IMService.class).create();
        services.add(c);
        return c.get();
    }

    private IMService login(String name, int uid) {
        IMService s = service();
        // The password is the shared prefix followed by the user's own name;
        // wrongPasswordFailsTheLogin changes only the suffix to get a rejection.
        s.getLoginManager().login(name, "IM_PASSWORD_PREFIX_PLACEHOLDER" + name, uid);
        // The condition needs both the login and the session list, since callers go on to read
        // recent sessions.
        Harness.await(() -> s.getLoginManager().isLogined() && s.getSessionManager().isSessionListReady());
        return s;
    }

    @Test
    public void textReachesThePeerWithUnreadRecentSessionAndHistory() {
        IMService wang = login("wangfang", 3);
        IMService liu = login("liuyang", 4);
        // Anonymous PeerEntity whose type is fixed at 1; with peer id 4 it addresses the second
        // user.
        PeerEntity peer = new PeerEntity() {
            @Override
            public int getType() {
                return 1;
            }
        };
        peer.setPeerId(4);
        TextMessage msg = TextMessage.buildForSend("瓷砖样品已寄出", wang.getLoginManager().getLoginInfo(), peer, 10000);
        wang.getMessageManager().sendText(msg);

        // The receiver's session key for this chat: peer type 1, sender id 3 and the 10000 passed
        // to buildForSend.
        String key = "1_3_10000";
        // Two conditions: the sender's message reaching status 3 and the receiver holding an
        // unread entry under key.
        Harness.await(() -> msg.getStatus() == 3 && liu.getUnReadMsgManager().findUnread(key) != null);
        assertEquals(1, liu.getUnReadMsgManager().findUnread(key).getUnReadCnt());
        RecentInfo recent = null;
        // Scans the whole list and keeps the last match; if none matches, recent stays null and
        // the next assertion throws.
        for (RecentInfo r : liu.getSessionManager().getRecentListInfo()) {
            recent = key.equals(r.getSessionKey()) ? r : recent;
        }
        assertEquals("瓷砖样品已寄出", recent.getLatestMsgData());
        assertEquals(1, recent.getUnReadCnt());

        // Asks the receiver's side for history with sender 3; the answer comes back as a
        // GET_NEW_MSG_OBTAIN MessageEvent that onEvent collects.
        liu.getMessageManager().getNewMsgByEventId(3, 1, 20, 0, 10000);
        Harness.await(() -> event(MessageEvent.Event.GET_NEW_MSG_OBTAIN) != null);
        MessageEntity first = event(MessageEvent.Event.GET_NEW_MSG_OBTAIN).getMsgListEventid().get(0);
        assertTrue(first instanceof TextMessage);
        // A matching msgId ties the fetched entry to the message the sender built.
        assertEquals(msg.getMsgId(), first.getMsgId());
        assertEquals(3, first.getFromId());
        assertEquals("瓷砖样品已寄出", first.getContent());
    }

    @Test
    public void wrongPasswordFailsTheLogin() {
        IMService s = service();
        // Same user and id as the first test, but the suffix after the prefix is not the user's
        // name.
        s.getLoginManager().login("wangfang", "IM_PASSWORD_PREFIX_PLACEHOLDERsomeoneelse", 3);
        Harness.await(() -> events.contains(LoginEvent.LOGIN_AUTH_FAILED));
        assertEquals(0, s.getLoginManager().getLoginId());
    }

    /**
     * Returns the first collected MessageEvent of the given kind in arrival order, or null if none
     * has arrived yet, which is what the await conditions test for.
     */
    private MessageEvent event(MessageEvent.Event type) {
        for (Object e : events) {
            if (e instanceof MessageEvent && ((MessageEvent) e).getEvent() == type) {
                return (MessageEvent) e;
            }
        }
        return null;
    }
}
