/*
 * Checks that LocalApplication.cache, once onCreate has run, gives back a string, a list and a
 * JSON object under their keys, and that remove and clear drop them.
 */
package com.obtania.forummaoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalApplicationTest {

    @Test
    public void cacheKeepsStringsObjectsAndJsonUntilRemovedOrCleared() throws Exception {
        // Runs before LocalApplication.cache is read, so the test works on the cache this
        // application sets up.
        new LocalApplication().onCreate(RuntimeEnvironment.getApplication());
        LocalApplication.Cache cache = LocalApplication.cache;

        cache.put("EC_AUTH3", "abc");
        cache.put("list", new ArrayList<>(Arrays.asList("a", "b")));
        cache.put("MAINPAGEOBJECT", new JSONObject("{\"result\":1}"));
        assertEquals("abc", cache.getAsString("EC_AUTH3"));
        // Compared with equals, so the list read back must hold the same elements in order.
        assertEquals(Arrays.asList("a", "b"), cache.getAsObject("list"));
        assertEquals(1, cache.getAsJSONObject("MAINPAGEOBJECT").getInt("result"));

        cache.remove("EC_AUTH3");
        // A removed key reads back as null, not as an empty string.
        assertNull(cache.getAsString("EC_AUTH3"));
        cache.clear();
        // clear drops the keys still stored, here "list" and "MAINPAGEOBJECT".
        assertNull(cache.getAsObject("list"));
    }
}
