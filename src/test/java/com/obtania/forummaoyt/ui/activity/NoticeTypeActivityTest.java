/*
 * Walks the message centre through three screens for user 1. The notice types are passed in the
 * typelist extra, and tapping the first type opens NoticeListActivity. That screen is built from
 * the intent the first one started, so the extras flow as the app sets them. Once the list loads
 * two notices, tapping the second opens NoticeInfoActivity. That screen is titled with the type
 * name and loads the notice HTML into a WebView through loadDataWithBaseURL.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.NoticeTypeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.Harness;

/** Message centre: notice types, the notices of a type, one notice (user 1). */
@RunWith(RobolectricTestRunner.class)
public class NoticeTypeActivityTest {

    @Test
    public void typeListThenNoticeThenItsText() throws Exception {
        MemberSession.login(1);
        // The TypeToken gives Gson the generic element type; the result is an ArrayList so it can
        // go into the intent as a serializable extra.
        ArrayList<NoticeTypeModel> types = new Gson().fromJson("[{\"type\":0,\"name\":\"系统公告\"},{\"type\":1,\"name\":\"询盘提醒\"}]",
                new TypeToken<ArrayList<NoticeTypeModel>>() { }.getType());
        NoticeTypeActivity centre = Robolectric.buildActivity(NoticeTypeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NoticeTypeActivity.class).putExtra("typelist", types)).setup().get();
        ((ListView) centre.findViewById(R.id.noticelist_listview)).performItemClick(null, 0, 0);

        NoticeListActivity list = Robolectric.buildActivity(NoticeListActivity.class, shadowOf(centre).getNextStartedActivity()).setup().get();
        ListView notices = list.findViewById(R.id.noticelist_listview);
        // The adapter is set only after the asynchronous list request answers.
        Harness.await(() -> notices.getAdapter() != null);
        assertEquals(2, notices.getAdapter().getCount());
        notices.performItemClick(null, 1, 0);

        NoticeInfoActivity info = Robolectric.buildActivity(NoticeInfoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The info screen is titled with the name of type 0, the type tapped first, not with the
        // notice's own title.
        assertEquals("系统公告", MemberSession.text(info, R.id.title_center_tv));
        WebView page = info.findViewById(R.id.noticeinfo_webview);
        // The HTML is loaded asynchronously, so the test waits before inspecting the loaded data.
        Harness.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("拨打国际电话"));
    }
}
