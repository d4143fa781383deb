/*
 * Checks that JsonUtil.convertJsonToObj fills a Forum bean by key, from both a JSONObject and raw
 * JSON text. The number 35 comes back as the string "35". The unknown "extra" key is ignored, and
 * the absent "icon" stays null.
 */
package com.obtania.forummaoyt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtania.forummaoyt.bean.Forum;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void mapsJsonObjectAndTextIntoBean() throws Exception {
        JSONObject json = new JSONObject("{\"fid\":\"12\",\"name\":\"外贸交流\",\"threads\":35,\"extra\":true}");
        Forum forum = JsonUtil.convertJsonToObj(json, Forum.class);
        assertEquals("12", forum.getFid());
        assertEquals("外贸交流", forum.getName());
        assertEquals("35", forum.getThreads());
        assertNull(forum.getIcon());

        Forum fromText = JsonUtil.convertJsonToObj("{\"fid\":\"7\"}", Forum.class);
        assertEquals("7", fromText.getFid());
    }
}
