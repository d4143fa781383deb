/*
 * Drives the chat screens of the app end to end under Robolectric, with ImUsers signing IM users
 * into services in this JVM and Harness serving the IM and HTTP requests. chat() opens
 * EChatActivity for a peer, and shown() reads the contents of the messages its list holds. The
 * tests send text, files, pictures and red packets, load older history, translate Chinese before
 * sending, fill the input from saved common phrases, and use the profile, search and add-by-name
 * screens. Photos serves one picture as the device's media store. Each test calls ImUsers.reset()
 * itself or through linaSearchedAfterHerGroupMessage before creating users, and tearDown closes
 * ImUsers after each test.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.RedpackageMessage;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.ui.adapter.album.FileInfo;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.google.protobuf.ByteString;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.PickPhotoActivity;
import com.obtania.forummaoyt.ui.echat.TextRenderView;
import com.obtania.forummaoyt.ui.fragment.FragmentChatBox;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obtania.forummaoyt.ui.activity.SignedIn.start;

/** Chat screens against the stand-in IM and HTTP servers. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, as JUnit's @After does.
        ImUsers.close();
    }

    /**
     * Session key built from type 1, the peer id and 10000, the same value as the flag extra;
     * PeerId is passed as a string.
     */
    private static EChatActivity chat(int peer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EChatActivity.class)
                .putExtra("chat_session_key", "1_" + peer + "_10000").putExtra("PeerId", String.valueOf(peer))
                .putExtra("flag", 10000).putExtra("EMAIL", "");
        EChatActivity screen = Robolectric.buildActivity(EChatActivity.class, intent).setup().get();
        TextView name = screen.findViewById(R.id.name_tv);
        // The await on a non-empty name keeps callers from using the screen before the peer's name
        // is shown.
        Harness.await(() -> name.getText().length() > 0);
        return screen;
    }

    /** The texts of the messages the chat shows. */
    private static List<String> shown(EChatActivity screen) {
        // PullToRefreshListView wraps the real ListView; adapter items that are not MessageEntity
        // are skipped, so only message contents are returned.
        ListAdapter adapter = ((PullToRefreshListView) screen.findViewById(R.id.message_list)).getRefreshableView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MessageEntity) {
                out.add(((MessageEntity) adapter.getItem(i)).getContent());
            }
        }
        return out;
    }

    @Test
    public void chatSendsTextAndFileAndShowsWhatArrives() throws Exception {
        ImUsers.reset();
        // The buyer is created first, then both sides get services: the buyer's and user 1's.
        ImUsers.newUser(902, "buyer902");
        IMService buyer = ImUsers.im(902);
        IMService me = ImUsers.me(1);
        EChatActivity screen = chat(902);
        ((EditText) screen.findViewById(R.id.message_text)).setText("price list attached");
        // Text without Chinese goes out on the send button;
        // chineseTextIsTranslatedThenTheTranslationSent shows the translated path instead.
        screen.findViewById(R.id.send_message_btn).performClick();
        // ImUsers.recent is null until the buyer has a session with user 1, so it is checked
        // before its text is read.
        Harness.await(() -> ImUsers.recent(buyer, 1) != null && "price list attached".equals(ImUsers.recent(buyer, 1).getLatestMsgData()));

        File file = new File(screen.getCacheDir(), "report.pdf");
        // A 2048-byte file of zeros in the cache dir, passed straight to sendFile as a FileInfo.
        Files.write(file.toPath(), new byte[2048]);
        screen.sendFile(Collections.singletonList(new FileInfo(file)));
        Harness.await(() -> ImUsers.recent(buyer, 1).getLatestMsgData().contains("report.pdf"));
        // After the file the buyer's recent entry has message type 5 and a text containing the
        // file name.
        assertEquals(5, ImUsers.recent(buyer, 1).getLatestMsgType());

        // Reverse direction: the buyer writes to user 1 and the open chat must list the text.
        ImUsers.send(buyer, 1, 1, "到货了吗");
        Harness.await(() -> shown(screen).contains("到货了吗"));
    }

    @Test
    public void redPacketFromAMemberShowsAsItsTextRow() throws Exception {
        ImUsers.reset();
        ImUsers.newUser(904, "buyer904");
        IMService buyer = ImUsers.im(904);
        ImUsers.me(1);
        UserEntity me = new UserEntity();
        me.setPeerId(1);
        // Built on the buyer's side for a UserEntity with peer id 1 and sent through
        // resendMessage.
        RedpackageMessage red = RedpackageMessage.buildForSend("恭喜发财，大吉大利", buyer.getLoginManager().getLoginInfo(), me, "", 10000);
        buyer.getMessageManager().resendMessage(red);
        // Sent before the chat opens: the sender's acknowledgement shares this JVM's EventBus.
        Harness.await(() -> red.getStatus() == 3);
        // Opened only after the red packet reached status 3, so it is already there when the chat
        // loads.
        EChatActivity screen = chat(904);
        Harness.await(() -> shown(screen).contains("恭喜发财，大吉大利"));
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.message_list)).getRefreshableView();
        // The last message row is the count minus the footer views minus one; a red packet renders
        // as a TextRenderView holding its text.
        View row = list.getAdapter().getView(list.getCount() - list.getFooterViewsCount() - 1, null, list);
        assertEquals("恭喜发财，大吉大利", ((TextRenderView) row).getMessageContent().getText().toString());
    }

    @Test
    public void pullingDownLoadsOlderMessages() throws Exception {
        ImUsers.reset();
        ImUsers.newUser(903, "buyer903");
        IMService buyer = ImUsers.im(903);
        ImUsers.me(1);
        // 22 messages with indexes 0 to 21, two more than the chat shows at first.
        for (int i = 0; i < 22; i++) {
            ImUsers.send(buyer, 1, 1, "样品" + i);
        }
        EChatActivity screen = chat(903);
        // The first load holds the newest 20, indexes 2 to 21, so indexes 0 and 1 are absent.
        Harness.await(() -> shown(screen).size() == 20 && shown(screen).contains("样品21"));
        assertFalse(shown(screen).contains("样品1"));
        // Calls the pull-down handler directly instead of dragging the list.
        screen.onPullDownToRefresh((PullToRefreshListView) screen.findViewById(R.id.message_list));
        // Idles the main looper for 300 ms of virtual time before the older messages are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Both older messages, indexes 0 and 1, must appear after the pull.
        Harness.await(() -> shown(screen).contains("样品0") && shown(screen).contains("样品1"));
    }

    @Test
    public void chineseTextIsTranslatedThenTheTranslationSent() throws Exception {
        ImUsers.reset();
        ImUsers.newUser(904, "buyer904");
        IMService buyer = ImUsers.im(904);
        ImUsers.me(1);
        EChatActivity screen = chat(904);
        ((EditText) screen.findViewById(R.id.message_text)).setText("这批货什么时候发");
        screen.findViewById(R.id.send_message_btn).performClick();
        TextView result = screen.findViewById(R.id.translate_result_tv);
        // Chinese input makes the send button show the translate result rather than send; the
        // assertion expects the result text to equal the input.
        Harness.await(() -> result.getVisibility() == View.VISIBLE);
        assertEquals("这批货什么时候发", result.getText().toString());
        // The buyer has no session with user 1 yet, so the send button sent nothing.
        assertNull(ImUsers.recent(buyer, 1));
        // The translate-send button is what delivers the text to the buyer.
        screen.findViewById(R.id.send_translate_btn).performClick();
        Harness.await(() -> ImUsers.recent(buyer, 1) != null && "这批货什么时候发".equals(ImUsers.recent(buyer, 1).getLatestMsgData()));
    }

    @Test
    public void commonPhraseFetchedByTheSessionListFillsTheChatInput() throws Exception {
        ImUsers.reset();
        ImUsers.newUser(905, "buyer905");
        ImUsers.im(905);
        IMService me = ImUsers.me(1);
        AtomicBoolean saved = new AtomicBoolean();
        // Saves a common phrase for user 1 straight over the IM socket; the listener only records
        // success, so a failed or timed-out request shows up as the await below never holding.
        me.getSocketMgr().sendRequest(IMLogin.IMAddCommonMsgReq.newBuilder().setUserId(1).setAppId(10004)
                .setMsgData(ByteString.copyFromUtf8("请发最新报价")).setType(IMBaseDefine.CommonMsgType.valueOf(1)).build(),
                1, 276, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        saved.set(true);
                    }

                    @Override
                    public void onFaild() {
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
        Harness.await(saved::get);
        // FragmentChatBox hosted in a plain FragmentActivity fetches the phrase list into the
        // ECHAT-SET preferences.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentChatBox()).commitNow();
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE);
        Harness.await(() -> sp.getString("CommonTerminoloyList", "").contains("请发最新报价"));

        // The chat is opened only after the preference holds the phrase.
        EChatActivity screen = chat(905);
        screen.findViewById(R.id.terminol_iv).performClick();
        ListView phrases = screen.findViewById(R.id.common_lv);
        // The new phrase is expected as the last item; clicking it puts it into the message input.
        int last = phrases.getCount() - 1;
        phrases.performItemClick(phrases.getAdapter().getView(last, null, phrases), last, last);
        assertEquals("请发最新报价", ((EditText) screen.findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void picturePickedInTheAlbumReachesThePeerAndTheCallButtonOpensTheCallScreen() throws Exception {
        ImUsers.reset();
        ImUsers.newUser(906, "buyer906");
        IMService buyer = ImUsers.im(906);
        ImUsers.me(1);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sample.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Photos returns this path for any query, so the album lists exactly this file.
        Photos.path = photo.getPath();
        // Registered under the media authority that MediaStore URIs use, so the album's picture
        // query reaches Photos.
        Robolectric.buildContentProvider(Photos.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        EChatActivity screen = chat(906);
        screen.findViewById(R.id.pic_iv).performClick();
        // The intent the picture button started is run as PickPhotoActivity through
        // SignedIn.start.
        PickPhotoActivity picker = start(PickPhotoActivity.class, shadowOf(screen).getNextStartedActivity());
        GridView grid = picker.findViewById(R.id.photo_gv);
        // Selects the only photo and sends it; the picker must finish and the chat must gain an
        // ImageMessage with the photo's path.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        picker.findViewById(R.id.send_bt).performClick();
        assertTrue(picker.isFinishing());
        ListAdapter rows = ((PullToRefreshListView) screen.findViewById(R.id.message_list)).getRefreshableView().getAdapter();
        boolean image = false;
        for (int i = 0; i < rows.getCount(); i++) {
            // Set if any row's item is an ImageMessage whose path is the photo's path.
            image |= rows.getItem(i) instanceof ImageMessage && photo.getPath().equals(((ImageMessage) rows.getItem(i)).getPath());
        }
        assertTrue(image);
        // On the buyer's side the recent entry shows the image summary text.
        Harness.await(() -> ImUsers.recent(buyer, 1) != null && "[图片]".equals(ImUsers.recent(buyer, 1).getLatestMsgData()));

        // The video button starts the call screen, ChatSingleActivity.
        screen.findViewById(R.id.video_iv).performClick();
        assertEquals(ChatSingleActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The device's pictures: one, at path. */
    public static class Photos extends ContentProvider {
        /**
         * Set by the test before the provider is created; static because Robolectric builds the
         * provider instance.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Values are positional, and MatrixCursor.addRow throws IllegalArgumentException
            // unless the projection has exactly four columns to match the row's id, path and two
            // names.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{1, path, "camera", "Camera"});
            return c;
        }

        /**
         * The remaining provider methods do nothing: no type, nothing inserted, zero rows deleted
         * or updated.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactProfileShowsTheUserAndOpensChatAndCall() throws Exception {
        ImUsers.reset();
        IMService me = ImUsers.me(1);
        // Fetches user 2's details into user 1's database before the profile opens.
        me.getContactManager().reqGetDetaillUsers(Collections.singletonList(2));
        Harness.await(() -> me.getDbInterface().getByUserPeerid(2) != null);
        // Opened with uid 2, flag 10000, from set to tongxunlu and session key 1_2_10000.
        ChatPersonActivity screen = start(ChatPersonActivity.class, new Intent().putExtra("uid", 2).putExtra("flag", 10000)
                .putExtra("from", "tongxunlu").putExtra("chat_session_key", "1_2_10000"));
        TextView name = screen.findViewById(R.id.name_tv);
        // The profile shows the name and e-mail the server holds for user 2.
        Harness.await(() -> "lina2020".equals(name.getText().toString()));
        assertEquals("邮箱: lina@mail.example", ((TextView) screen.findViewById(R.id.email_tv)).getText().toString());
        // The call layout opens a dialog; its own voice_call_layout starts ChatSingleActivity.
        screen.findViewById(R.id.voice_call_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.voice_call_layout).performClick();
        assertEquals(ChatSingleActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The chat button starts a chat with PeerId 2 passed as a string.
        screen.findViewById(R.id.layout_chat).performClick();
        assertEquals("2", shadowOf(screen).getNextStartedActivity().getStringExtra("PeerId"));
    }

    @Test
    public void searchFindsTheContactAndTheGroupMessage() throws Exception {
        // The helper has already found the contact with ingroup set to 1; this test goes on to
        // search the group message.
        SearchChatActivity screen = linaSearchedAfterHerGroupMessage("1", "样品报价单7731");
        EditText key = screen.findViewById(R.id.search_et);
        key.setText("报价单7731");
        // The IME search action runs the search, as the keyboard's search key does.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView messages = ((PullToRefreshListView) screen.findViewById(R.id.pullToRefresh)).getRefreshableView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.history_tv).getVisibility());
        // The first row after the header is the matching group message; its layout opens the group
        // chat, whose key reads type 2, group 21, flag 10000.
        messages.getAdapter().getView(messages.getHeaderViewsCount(), null, messages).findViewById(R.id.layout).performClick();
        assertEquals("2_21_10000", shadowOf(screen).getNextStartedActivity().getStringExtra("chat_session_key"));
    }

    @Test
    public void searchShowsTheContactWhenAGroupIsListedWithoutItsMembershipFlag() throws Exception {
        // as the list of the user's groups (UserInfo/userjoingroup) puts it: no "ingroup"
        linaSearchedAfterHerGroupMessage(null, "lina的样品");
    }

    /** lina (2) writes text to group 21, listed with the given membership flag; then me (1) searches "lina" and finds her. */
    private static SearchChatActivity linaSearchedAfterHerGroupMessage(String ingroup, String text) throws Exception {
        ImUsers.reset();
        IMService lina = ImUsers.im(2);
        IMService me = ImUsers.me(1);
        // User 2's details are requested so a search for the name can find the contact.
        me.getContactManager().reqGetDetaillUsers(Collections.singletonList(2));
        GroupChat group = new GroupChat();
        group.setGcid("21");
        group.setName("询盘互助群");
        group.setIngroup(ingroup);
        // Group 21 goes into the app's shared groupMap with the given ingroup value before the
        // message is sent.
        LocalApplication.groupMap.put("21", group);
        ImUsers.send(lina, 21, 2, text);
        // Both the message in user 1's history and user 2's user record must be stored before the
        // search runs.
        Harness.await(() -> !me.getDbInterface().searchHistoryMsg(text).isEmpty()
                && me.getDbInterface().getByUserPeerid(2) != null);
        SearchChatActivity screen = start(SearchChatActivity.class, new Intent());
        EditText key = screen.findViewById(R.id.search_et);
        key.setText("lina");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_search_linker).getVisibility());
        // Exactly one contact matches the name.
        assertEquals(1, ((ListView) screen.findViewById(R.id.search_list)).getCount());
        return screen;
    }

    @Test
    public void imUserFoundByNameOpensHisMemberPage() throws Exception {
        ImUsers.reset();
        ImUsers.me(1);
        AddByNameActivity screen = start(AddByNameActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.email_et)).setText("lina");
        screen.findViewById(R.id.find_bt).performClick();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // At least one row beyond the header and footer views means results have arrived.
        Harness.await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Clicks position 1, which the test expects to be the first result after the list's
        // header; no view is passed.
        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MemberDescActivity.class.getName(), next.getComponent().getClassName());
        // uid is passed on as a string.
        assertEquals("2", next.getStringExtra("uid"));
    }

    @Test
    public void pullingDownASearchWithoutMatchesEndsTheRefresh() throws Exception {
        ImUsers.reset();
        ImUsers.me(1);
        AddByNameActivity screen = start(AddByNameActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.email_et)).setText("nobody7731");
        PullToRefreshListView list = screen.findViewById(R.id.pullToRefresh);
        // the list refreshing as after a pull-down, whose listener asks for page 1 as the button does
        list.setRefreshing(false);
        screen.findViewById(R.id.find_bt).performClick();
        // With no matches the no-result layout shows, and the refresh must have stopped.
        Harness.await(() -> screen.findViewById(R.id.no_result_layout).getVisibility() == View.VISIBLE);
        assertFalse(list.isRefreshing());
    }
}
