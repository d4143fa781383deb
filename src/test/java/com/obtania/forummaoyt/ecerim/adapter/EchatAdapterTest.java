/*
 * Builds an EchatAdapter holding one message of each kind and checks which row view getView
 * returns at each position and what those rows show. The first test uploads a PDF to the Harness
 * file endpoint, puts the returned URL into a file message, clicks that row and compares the file
 * saved to external storage with the uploaded bytes. The second test points a file message at a
 * URL that was never uploaded and expects a failure toast and no saved file. msg() fills the
 * fields both tests share.
 */
package com.obtania.forummaoyt.ecerim.adapter;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.entity.AudioMessage;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.SystemMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.VideoMessage;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.ui.echat.AudioRenderView;
import com.obtania.forummaoyt.ui.echat.RichTextMsgView;
import com.obtania.forummaoyt.ui.echat.TextRenderView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.Harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Chat rows: each kind of message gets its row, showing what the message holds. */
@RunWith(RobolectricTestRunner.class)
public class EchatAdapterTest {

    /**
     * displayType selects the message kind and is paired below with the matching parseFromNet;
     * status 3 and a fixed created time are set on every message.
     */
    private static MessageEntity msg(int from, int displayType, String content) {
        MessageEntity m = new MessageEntity();
        m.setFromId(from);
        // Sender 1 is the local user (me has peer id 1), so messages from 1 go to 2 and all others
        // go to 1, giving both outgoing and incoming rows.
        m.setToId(from == 1 ? 2 : 1);
        m.setDisplayType(displayType);
        m.setContent(content);
        m.setCreated(1715000000);
        m.setStatus(3);
        return m;
    }

    @Test
    public void everyMessageKindRendersItsRow() throws Exception {
        Harness.start();
        byte[] pdf = "%PDF-1.4 price list".getBytes(StandardCharsets.UTF_8);
        // Multipart upload under the form field file; the server's JSON reply holds the url the
        // file message will use.
        Request upload = new Request.Builder().url("http://imlogin.example:8080/msfs").post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("file", "price_list.pdf",
                        RequestBody.create(MediaType.parse("application/pdf"), pdf)).build()).build();
        String url;
        // try-with-resources closes the response once its body has been read.
        try (Response sent = new OkHttpClient().newCall(upload).execute()) {
            url = new JSONObject(sent.body().string()).getString("url");
        }
        Activity host = Robolectric.setupActivity(Activity.class);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        IMService im = Robolectric.buildService(IMService.class).create().get();
        UserEntity me = new UserEntity();
        me.setPeerId(1);
        EchatAdapter adapter = new EchatAdapter(false, host, 2, 10000);
        // me with peer id 1 matches the sender id that msg() treats as the local side.
        adapter.setImService(im, me);
        adapter.addItem(TextMessage.parseFromNet(msg(2, 1, "Do you ship to Hamburg?")));
        adapter.addItem(ImageMessage.parseFromNet(msg(1, 2, ""), "http://img.forum.example/sample.png"));
        adapter.addItem(AudioMessage.parseFromNet(msg(2, 3, ""), new byte[]{0, 0, 0, 3, 1, 2}, host.getCacheDir()));
        adapter.addItem(RichTextMessage.parseFromNet(msg(2, 8,
                "{\"subType\":4,\"content\":{\"name\":\"price_list.pdf\",\"size\":19,\"url\":\"" + url + "\"}}")));
        adapter.addItem(SystemMessage.parseFromNet(msg(0, 7, "对方已领取询盘红包")));
        adapter.addItem(VideoMessage.parseFromNet(msg(1, 9, "")));

        // Six messages yield seven rows, since the expected list starts with a TimeRenderView
        // before the first message.
        ListView parent = new ListView(host);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, parent).getClass().getSimpleName());
        }
        // The leading time row shifts every message by one: text at 1, image at 2, audio at 3,
        // file at 4, system at 5, video at 6.
        assertEquals("[TimeRenderView, TextRenderView, ImageRenderView, AudioRenderView, RichTextMsgView, SysRenderView, "
                + "VideoRenderView]", rows.toString());
        assertEquals("Do you ship to Hamburg?", ((TextRenderView) adapter.getView(1, null, parent)).getMessageContent().getText().toString());
        ViewGroup voice = (ViewGroup) ((AudioRenderView) adapter.getView(3, null, parent)).getMessageLayout();
        // The voice bubble's first child shows the duration and a marker.
        assertEquals("3″ ●", ((TextView) voice.getChildAt(0)).getText().toString());
        RichTextMsgView file = (RichTextMsgView) adapter.getView(4, null, parent);
        assertEquals(View.VISIBLE, file.getFileLayout().getVisibility());
        assertEquals("Download", file.getFiledownload().getText().toString());
        // Clicking the file layout starts the download; the check compares the saved length with
        // the upload before reading the file.
        file.getFileLayout().performClick();
        // Saved under the message's file name directly in external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "price_list.pdf");
        Harness.await(() -> saved.length() == pdf.length);
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        assertEquals("对方已领取询盘红包", ((TextView) adapter.getView(5, null, parent)).getText().toString());
    }

    @Test
    public void fileTheServerNoLongerHasIsReportedAndNotSaved() throws Exception {
        Harness.start();
        Activity host = Robolectric.setupActivity(Activity.class);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        UserEntity me = new UserEntity();
        me.setPeerId(1);
        EchatAdapter adapter = new EchatAdapter(false, host, 2, 10000);
        adapter.setImService(Robolectric.buildService(IMService.class).create().get(), me);
        // A URL on the Harness file server under which nothing was uploaded.
        adapter.addItem(RichTextMessage.parseFromNet(msg(2, 8, "{\"subType\":4,\"content\":{\"name\":\"quote.pdf\","
                + "\"size\":19,\"url\":\"http://imlogin.example:8080/msfs/999/quote.pdf\"}}")));
        ListView parent = new ListView(host);
        // The last position is the file row, since the time row comes first.
        RichTextMsgView file = (RichTextMsgView) adapter.getView(adapter.getCount() - 1, null, parent);
        file.getFileLayout().performClick();
        // The failure is reported by a toast; the await compares the latest toast text.
        Harness.await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // No file is left under the message's name.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "quote.pdf").exists());
    }
}
