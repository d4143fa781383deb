/*
 * Lists international dialling codes, each with a flag icon and a country name, and returns the
 * tapped code to the activity that started this screen. Country names come from
 * ContryIconUtils.ICON_MAP inverted by icon resource. The rows come from EMPTY_ICON_MAP, whose
 * keys are the codes. The result is set before finish(), so the caller receives it when this
 * activity closes.
 */
package com.obtania.forummaoyt.ui.contry;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.ParentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Picks an international dialling code; answers RESULT_OK with "countryNumber" (e.g. "+49"). */
public class CountryActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        ((TextView) findViewById(R.id.titletext)).setText("选择国家和地区");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Inverts ICON_MAP into icon resource → name. When several names share one icon, the
        // containsKey check keeps the first one met in HashMap iteration order and skips the rest.
        Map<Integer, String> names = new HashMap<>();
        for (Map.Entry<String, Integer> e : ContryIconUtils.ICON_MAP.entrySet()) {
            if (!names.containsKey(e.getValue())) {
                names.put(e.getValue(), e.getKey());
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : ContryIconUtils.EMPTY_ICON_MAP.entrySet()) {
            Map<String, Object> row = new HashMap<>();
            row.put("code", e.getKey());
            row.put("icon", e.getValue());
            // A code whose icon has no entry in ICON_MAP gets an empty name instead of null, so
            // the adapter binds "" to the name text.
            String name = names.get(e.getValue());
            row.put("name", name == null ? "" : name);
            rows.add(row);
        }
        ListView list = findViewById(R.id.country_lv);
        // The from and to arrays pair by index: icon → country_icon, name → country_name, code →
        // country_code. SimpleAdapter binds the Integer icon to the ImageView as an image
        // resource.
        list.setAdapter(new SimpleAdapter(this, rows, R.layout.country_item, new String[]{"icon", "name", "code"},
                new int[]{R.id.country_icon, R.id.country_name, R.id.country_code}));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes rows directly because the adapter wraps this same list and the list
            // has no header rows.
            setResult(RESULT_OK, new Intent().putExtra("countryNumber", (String) rows.get(position).get("code")));
            finish();
        });
    }
}
