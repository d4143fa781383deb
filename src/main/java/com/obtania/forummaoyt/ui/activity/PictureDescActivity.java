/*
 * Dialog-style screen without a title that shows one picture record from the PICTUREOBJ bundle:
 * name, group id, add time, quote and whether the picture is in use. An empty group id shows a
 * fixed placeholder label. An isused value of "0" shows the not-used label; any other value,
 * including a missing one, shows the used image and label.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class PictureDescActivity extends ParentActivity {

    private Bundle bundleobj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_desc);
        Intent intent = getIntent();
        // Only the close image ends this screen; touches outside the window are ignored.
        setFinishOnTouchOutside(false);
        ImageView closeimage = (ImageView) findViewById(R.id.closeimage);

        closeimage.setOnClickListener(v -> {
            finish();
        });

       // The reads below need this bundle; it stays null when the intent has no PICTUREOBJ extra.
       if(intent.getBundleExtra("PICTUREOBJ")!=null){
           bundleobj = intent.getBundleExtra("PICTUREOBJ");
       }

        TextView picname = (TextView) findViewById(R.id.picname);
        TextView pcid = (TextView) findViewById(R.id.pcid);
        TextView addtime =  (TextView) findViewById(R.id.addtime);
        TextView isusedyesimag =  (TextView) findViewById(R.id.isusedyesimag);
        TextView isusedyes =  (TextView) findViewById(R.id.isusedyes);
        TextView isusedno =  (TextView) findViewById(R.id.isusedno);
        TextView quote =  (TextView) findViewById(R.id.quote);
        picname.setText(bundleobj.getString("picname"));
        // Only an empty string gets the placeholder; a missing pcid is null, so it falls to the
        // else branch.
        if("".equals(bundleobj.getString("pcid"))){
            pcid.setText("未分组");
        }else {
            pcid.setText(bundleobj.getString("pcid"));
        }
        addtime.setText(bundleobj.getString("addtime"));
        quote.setText(bundleobj.getString("quote"));
        // Compared as a string, so only "0" counts as not used.
        if("0".equals(bundleobj.getString("isused"))){
                isusedyesimag.setVisibility(View.GONE);
                isusedyes.setVisibility(View.GONE);
                isusedno.setVisibility(View.VISIBLE);
        }else{
            isusedyesimag.setVisibility(View.VISIBLE);
            isusedyes.setVisibility(View.VISIBLE);
            isusedno.setVisibility(View.GONE);
        }

    }

}
