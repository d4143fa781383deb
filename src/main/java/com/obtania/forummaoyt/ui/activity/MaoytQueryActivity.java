/*
 * Lets the user type a search term, with suggestions drawn from a per-user history, and returns
 * the term to the caller as a result. The history is an ArrayList kept in the application cache
 * under the cached ALIASUID plus QUREYLIST. onCreate loads it, or stores an empty list on first
 * use, and every change is written back under the same key. Both the back row and the search
 * button finish with result code 0 and a BUNDLE extra, so the caller tells them apart by its
 * QUERYCONTENT value.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.adapter.AutoCompleteTextViewAdapter;

import java.util.ArrayList;

/**
 * 查询字搜索界面
 */
public class MaoytQueryActivity extends ParentActivity {

    AutoCompleteTextView auto;
    Button querybutton;
    private ImageView close;
    /**
     * Search history shown by the adapter. onCreate replaces it with the cached list when one
     * exists.
     */
    private ArrayList<String> mOriginalValues=new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be called before setContentView, so it comes ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无title
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maoyt_query);
        final String ALIASUID= LocalApplication.cache.getAsString("ALIASUID");

        if(LocalApplication.cache.getAsObject(ALIASUID+"QUREYLIST")==null)
        {
            LocalApplication.cache.put(ALIASUID+"QUREYLIST",mOriginalValues);
        }else{
            mOriginalValues=(ArrayList<String>) LocalApplication.cache.getAsObject(ALIASUID+"QUREYLIST");
        }

        auto = (AutoCompleteTextView) findViewById(R.id.autocompletetextview);
        auto.setDropDownBackgroundResource(R.color.white);
        // Suggestions appear after one typed character.
        auto.setThreshold(1);
        close=(ImageView)findViewById(R.id.close);
        close.setOnClickListener(v -> {
            auto.setText("");
        });

        final AutoCompleteTextViewAdapter adapter = new AutoCompleteTextViewAdapter(this,mOriginalValues,8);
        auto.setAdapter(adapter);
        // Picking the entry whose text is the clear-history label empties the history, clears the
        // field and saves the empty list. Other suggestions are left to the view's default
        // selection behaviour.
        auto.setOnItemClickListener((parent, view, position, id) -> {
            //若点击的是清空搜索记录，则清空记录并且重新保存至缓存
            if("清空搜索记录".equals(((TextView)view).getText().toString()))
            {
                mOriginalValues.clear();
                auto.setText("");
                LocalApplication.cache.put(ALIASUID+"QUREYLIST",mOriginalValues);
            }
        });

        auto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (auto.getText() != null && !"".equals(auto.getText().toString())) {
                    close.setVisibility(View.VISIBLE);
                } else {
                    close.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The keyboard search action reuses the button's click logic. querybutton is assigned
        // later in onCreate, but this listener only runs after onCreate returns.
        auto.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                querybutton
                        .performClick();
            }
            return false;
        });
        LinearLayout back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(v -> {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Back sends the literal text "null", not a null value.
            bundle.putString("QUERYCONTENT", "null");
            intent.putExtra("BUNDLE", bundle);
            setResult(0, intent);
            finish();
        });
        querybutton= (Button) findViewById(R.id.querybutton);
        querybutton.setOnClickListener(v -> {
            // Each non-empty search is appended even if it is already present, so the same term
            // can appear several times in the history.
            if (!"".equals(auto.getText().toString()) && auto.getText() != null) {
                if (!"".equals(auto.getText().toString()) && auto.getText() != null) {
                    mOriginalValues.add(auto.getText().toString());
                    LocalApplication.cache.put(ALIASUID+"QUREYLIST",mOriginalValues);
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("QUERYCONTENT", auto.getText() != null ?
                        auto.getText().toString() : "");
                intent.putExtra("BUNDLE", bundle);
                setResult(0, intent);
                finish();
            } else {
                Toast.makeText(MaoytQueryActivity.this,"请输入搜索内容",Toast.LENGTH_SHORT).show();
            }
        });

    }

}
