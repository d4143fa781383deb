/*
 * Shows an enquiry screen with two selectable labels and a fragment area. The launching intent's
 * "is_wz" flag decides which one is visible. When it is true, the two labels appear with fixed
 * texts and the fragment area is hidden. Otherwise the labels are hidden and the fragment is
 * shown. Tapping a label only swaps the green and gray backgrounds between the two labels.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class MaoytEnquiryActivity extends ParentActivity {
    private TextView wz_tv;
    private TextView yxw_tv;
    private ImageView imageView;
    /**
     * Starts true, so the first label is highlighted on open even when the labels are hidden.
     */
    private boolean is_wz_selected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maoyt_enquiry);
        initViews();
        initListener();
        initData();
    }

    private void initViews(){
        wz_tv = (TextView) findViewById(R.id.wz_tv);
        yxw_tv = (TextView) findViewById(R.id.yxw_tv);
        imageView = (ImageView) findViewById(R.id.back);
    }

    private void initListener(){
        imageView.setOnClickListener((View view)->{
            finish();
        });
        wz_tv.setOnClickListener((View view) ->{
            is_wz_selected = true;
            setBgColor(true);
        });
        yxw_tv.setOnClickListener((View view) ->{
            is_wz_selected = false;
            setBgColor(false);
        });
    }

    private void initData(){
        // A missing "is_wz" extra defaults to false, giving the fragment layout.
        if (getIntent().getBooleanExtra("is_wz", false)){
            wz_tv.setVisibility(View.VISIBLE);
            wz_tv.setText("网站(10)");
            yxw_tv.setVisibility(View.VISIBLE);
            yxw_tv.setText("宜选网(99+)");
            findViewById(R.id.maoyt_enquiry_fragment).setVisibility(View.GONE);
        }else {
            wz_tv.setVisibility(View.GONE);
            yxw_tv.setVisibility(View.GONE);
            findViewById(R.id.maoyt_enquiry_fragment).setVisibility(View.VISIBLE);
        }
        // Applies the initial highlight in both branches, so the backgrounds stay consistent if
        // the labels are later shown.
        setBgColor(is_wz_selected);
    }

    /**
     * Always sets both backgrounds together, so exactly one label is green: true makes wz_tv green
     * and yxw_tv gray, false does the reverse.
     */
    private void setBgColor(boolean wzSelected){
        if (wzSelected) {
            wz_tv.setBackground(getResources().getDrawable(R.drawable.enquiry_shap_bg_green));
            yxw_tv.setBackground(getResources().getDrawable(R.drawable.enquiry_shap_bg_gray));
        }else {
            wz_tv.setBackground(getResources().getDrawable(R.drawable.enquiry_shap_bg_gray));
            yxw_tv.setBackground(getResources().getDrawable(R.drawable.enquiry_shap_bg_green));
        }
    }
}
