/*
 * Drives each single-field profile editor and the region picker, and checks the change in the
 * signed-in user's stored row. `SignedIn.as` returns that live row, so assertions read it after
 * each screen finishes. The region flow goes from the province list to the city list, or takes the
 * "local city" shortcut.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obtania.forummaoyt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Harness;

/** The old per-field profile editors and the province → city picker. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditorsTest {

    /**
     * A `field` of 0 means there is no text box to fill, as in the gender screen. Each save clicks
     * submit, waits for the screen to finish after the server replies, and requires `RESULT_OK`.
     */
    private static <T extends Activity> void save(T a, int field, String value) {
        if (field != 0) {
            ((EditText) a.findViewById(field)).setText(value);
        }
        a.findViewById(R.id.submit).performClick();
        Harness.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void editorsSaveTheirFields() throws Exception {
        JSONObject u = SignedIn.as("zhangwei");
        save(SignedIn.start(UpdateNicenameActivity.class, new Intent()), R.id.nickname, "zhangwei88");
        // The nickname editor writes the "realname" column, not a column named after nickname.
        assertEquals("zhangwei88", u.getString("realname"));

        UpdateGenderActivity gender = SignedIn.start(UpdateGenderActivity.class, new Intent());
        gender.findViewById(R.id.female).performClick();
        // Female is picked before saving, and the server must store it as "2".
        save(gender, 0, null);
        assertEquals("2", u.getString("gender"));

        save(SignedIn.start(UpdateSignActivity.class, new Intent().putExtra("text", "做外贸十年")), R.id.sign, "专注照明出口");
        assertEquals("专注照明出口", u.getString("sightml"));

        // The extra `flag` 9 makes the generic editor change the company name, which lands in
        // "cname".
        save(SignedIn.start(ModifierInfoActivity.class, new Intent().putExtra("flag", 9).putExtra("content", "示例贸易有限公司")),
                R.id.content_et, "示例照明有限公司");
        assertEquals("示例照明有限公司", u.getString("cname"));

        UpdatePasswordActivity password = SignedIn.start(UpdatePasswordActivity.class, new Intent());
        ((EditText) password.findViewById(R.id.oldpassword)).setText("zw123456");
        ((EditText) password.findViewById(R.id.newpassword)).setText("zw654321");
        // The old and new passwords are typed first, and `save` fills the confirmation with the
        // same new value.
        save(password, R.id.confirmpassword, "zw654321");
        assertEquals("zw654321", u.getString("password"));
    }

    @Test
    public void provinceThenCitySetsTheRegion() throws Exception {
        JSONObject u = SignedIn.as("zhangwei");
        ModifierProvinceActivity province = SignedIn.start(ModifierProvinceActivity.class, new Intent().putExtra("localcity", "上海市"));
        ListView provinces = province.findViewById(R.id.province_lv);
        // The province list is filled only after a server reply, so the adapter can still be null
        // right after start.
        Harness.await(() -> provinces.getAdapter() != null);
        assertEquals(3, provinces.getAdapter().getCount());
        // Position 1 of the three provinces opens the city screen, where city position 0 must
        // store "330000/330100".
        provinces.performItemClick(null, 1, 1);
        Intent intent = shadowOf(province).getNextStartedActivity();
        assertEquals(ModifierCityActivity.class.getName(), intent.getComponent().getClassName());

        ModifierCityActivity city = SignedIn.start(ModifierCityActivity.class, intent);
        ((ListView) city.findViewById(R.id.city_lv)).performItemClick(null, 0, 0);
        Harness.await(city::isFinishing);
        assertEquals("330000/330100", u.getString("city"));

        // The local row uses the "上海市" `localcity` extra. It sets "310000/310100" directly and
        // finishes the province screen without opening the city list.
        province.findViewById(R.id.local_layout).performClick();
        Harness.await(province::isFinishing);
        assertEquals("310000/310100", u.getString("city"));
    }
}
