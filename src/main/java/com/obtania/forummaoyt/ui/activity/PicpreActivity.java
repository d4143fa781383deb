/*
 * Full-screen image preview whose picture comes from intent extras. The sources are checked in
 * order, and each later match replaces what an earlier one set: the static bitmap field, the other
 * and uuid cache keys, a file path decoded near screen size, and a remote url that Glide loads
 * with the passed bytes as placeholder. Tapping the image closes the screen with a scale-out
 * animation.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;

public class PicpreActivity extends ParentActivity {

   ImageView previewImage,ring,previewImageBackup;
    String path,uuid,other,oripath;
    byte[] bytes;
    SimpleDraweeView spimage;
    /**
     * Shown as it stands when the static extra is true, so it must hold the bitmap before this
     * screen starts.
     */
    public static Bitmap bitmapstatic;
    Bitmap loadedBitmap,originalBitmap;
    Boolean flag = true;

    /**
     * Message 1 hides the loading ring, stops its animation and shows loadedBitmap.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ring.setVisibility(View.GONE);
                ring.clearAnimation();
                previewImage.setImageBitmap(loadedBitmap);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
     setContentView(R.layout.activity_picpreview);
     ring = (ImageView) findViewById(R.id.round);
        spimage = (SimpleDraweeView) findViewById(R.id.imageface);
        Intent inten = getIntent();

        // Screen size in pixels, used only as the target size when decoding the file path.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();


        path = inten.getStringExtra("bitmap");
        uuid= inten.getStringExtra("uuid");
        bytes = inten.getByteArrayExtra("byte");
        oripath = inten.getStringExtra("ourl");
        other =  inten.getStringExtra("other");
        previewImage = (ImageView) findViewById(R.id.preimage);
        previewImageBackup = (ImageView) findViewById(R.id.preimage0);

      if(inten.getBooleanExtra("static", false)){

          previewImage.setImageBitmap(bitmapstatic);

      }

        if (other != null) {

            previewImage.setImageBitmap(LocalApplication.cache.getAsBitmap(other));
        }

     // A file path is decoded at reduced size through getBitmappress instead of at full
     // resolution.
     if (path != null) {
         Log.e("全部都拿到的是path",path);

         previewImage.setImageBitmap(getBitmappress(path, screenWidth, screenHeight));
     }

     if (uuid != null) {
         previewImage.setImageBitmap(LocalApplication.cache.getAsBitmap(uuid));
     }

     // Both extras are required. The bytes become the placeholder and error image, while Glide
     // loads oripath, first at a half-size thumbnail.
     if (bytes != null&&oripath!= null) {
         Log.e("正在加载原图：","grlide"+oripath);

         Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
         BitmapDrawable drawable = new BitmapDrawable(bitmap);
         Glide.with(this)
           .load(oripath)
           .fitCenter()
           .thumbnail(0.5f)
           .placeholder(drawable)
           .error(drawable)
           .dontAnimate()
           .into(previewImage);
     }
     previewImage.setOnClickListener(v -> {
         finish();
         overridePendingTransition(0,R.anim.scal_out);
     });

 }


    /**
     * Decodes in two passes: first bounds only, then pixels at the larger of the two integer
     * ratios. Example: a 4000x3000 file on a 1080x1920 screen gives heightScale 3000/1920 = 1 and
     * widthScale 4000/1080 = 3, so inSampleSize is 3, which the decoder rounds down to the power
     * of two 2. Images smaller than the screen give 0, which the decoder treats as 1.
     */
    public Bitmap getBitmappress(String picPath, int screenWidth, int screenHeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picPath, options);
        int desWidth = screenWidth;
        int desHeight = screenHeight;
        // 计算目标图和原图的比例
        int heightScale = options.outHeight / desHeight;
        int widthScale = options.outWidth / desWidth;
        // 压缩比例按较大的来算
        options.inSampleSize = heightScale > widthScale ? heightScale : widthScale;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(picPath, options);
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flag = false;
    }
}
