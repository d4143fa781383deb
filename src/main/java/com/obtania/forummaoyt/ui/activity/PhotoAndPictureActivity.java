/*
 * Displays one image in a Fresco view and lets the user save it to the gallery or upload it as a
 * multipart request. Intent extras choose the mode: the PHOTOFLAG, LOCALPICTRUEFLAG and MAOYTFLAG
 * extras decide which buttons are visible and set flag, and opening the description screen changes
 * flag to WEBFLAG. The bitmap that save and upload work on, selectedBitmap, comes either from a
 * non-web url extra in onCreate or from onActivityResult. When an upload succeeds, the handler
 * reads flag to decide whether to also save a gallery copy and which image path to mark in the
 * private preferences file.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.ImageUtil;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAndPictureActivity extends ParentActivity {
    /**
     * Image that save and upload act on. A null value means no image was obtained, and both
     * buttons then show a notice dialog instead of acting.
     */
    private Bitmap selectedBitmap;
    private RequestQueue queue;
    /**
     * Private preferences file whose keys are image URI strings, set to true after an upload of
     * that image succeeds.
     */
    private SharedPreferences preferences;
    private String url;
    private static final String SHAREDPREFERENCES_NAME = "pictrue";
    /**
     * Mode string read by the upload success handler. The mode checks in onCreate run in order, so
     * a later matching extra overwrites an earlier one; with both PHOTOFLAG and MAOYTFLAG set,
     * flag ends as MAOYTFLAG.
     */
    private String flag;
    /**
     * Picture record passed unchanged to PictureDescActivity. It stays null when the intent
     * carries no PICTUREOBJ bundle.
     */
    private Bundle bundleobj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_and_picture);
        preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        // One request queue for this screen, stopped in onDestroy.
        queue = Volley.newRequestQueue(this);
        LinearLayout backlinear = (LinearLayout) findViewById(R.id.back);

        // Back closes with RESULT_CANCELED. finish() only schedules the close, so the recycle
        // below still runs within this click.
        backlinear.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
            if (selectedBitmap != null)
                selectedBitmap.recycle();
        });

        Button cancel = (Button) findViewById(R.id.cancel);
        Button save = (Button) findViewById(R.id.save);
        Button picdesc = (Button) findViewById(R.id.picdesc);
        Button upload = (Button) findViewById(R.id.upload);

        SimpleDraweeView imagetest = (SimpleDraweeView) findViewById(R.id.imagetest);
        Intent intent = getIntent();

       if(intent.getBundleExtra("PICTUREOBJ")!=null){
           bundleobj = intent.getBundleExtra("PICTUREOBJ");
       }
        // Opens the description screen with the same bundle and switches flag to WEBFLAG. A later
        // upload success then neither saves a local copy nor marks any preferences key.
        picdesc.setOnClickListener(view -> {
            Intent intent1 = new Intent(PhotoAndPictureActivity.this,PictureDescActivity.class);
            intent1.putExtra("PICTUREOBJ",bundleobj);
            startActivity(intent1);
            flag="WEBFLAG";
        });

        // Camera mode shows save and upload and hides the description button. The value 16 passed
        // to pictrueSelect matches the first case handled in onActivityResult.
        if(!(intent.getStringExtra("PHOTOFLAG")==null || "".equals(intent.getStringExtra("PHOTOFLAG")))){
            save.setVisibility(View.VISIBLE);
            picdesc.setVisibility(View.GONE);
            upload.setVisibility(View.VISIBLE);
            pictrueSelect(16);
            flag="PHOTOFLAG";
        }

        // Local-picture mode shows the same buttons as camera mode but starts no selection here.
        if(!(intent.getStringExtra("LOCALPICTRUEFLAG")==null||"".equals(intent.getStringExtra("LOCALPICTRUEFLAG")))){
            picdesc.setVisibility(View.GONE);
            save.setVisibility(View.VISIBLE);
            upload.setVisibility(View.VISIBLE);
            flag="LOCALPICTRUEFLAG";
        }

        // Server-image mode shows cancel and upload. The save button's visibility is not changed
        // here, so it keeps its layout default.
        if(!(intent.getStringExtra("MAOYTFLAG")==null||"".equals(intent.getStringExtra("MAOYTFLAG")))){
            picdesc.setVisibility(View.GONE);
            cancel.setVisibility(View.VISIBLE);
            upload.setVisibility(View.VISIBLE);
            flag="MAOYTFLAG";
        }

        // Only a non-empty url extra builds an image request; otherwise the view gets a controller
        // with no image to load.
        if(!(intent.getStringExtra("url")==null||"".equals(intent.getStringExtra("url")))){
            url = intent.getStringExtra("url");
            try {
                // The checks are case-sensitive. A url containing "http", "HTTP" or the forum host
                // is only displayed, leaving selectedBitmap null, so save and upload then report
                // that there is no photo. Any other string, such as a content URI, is decoded
                // through the content resolver.
                if(!url.contains("HTTP")&& !url.contains("http")&& !url.contains("www.photo-forum.example")){
                    selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(url));
                }

            } catch (IOException e) {
                // A failed read leaves selectedBitmap unchanged, while the view below still tries
                // to display the url.
                e.printStackTrace();
            }

            Uri uri = Uri.parse(url);

            //创建Postprocessor
            final BasePostprocessor redMeshPostprocessor = new BasePostprocessor() {
                @Override
                public String getName() {
                    return "redMeshPostprocessor";
                }

                @Override
                public void process(Bitmap bitmap) {
                    // The postprocessor passes each decoded bitmap to ImageUtil.comp before
                    // display and does not use the return value.
                    ImageUtil.comp(bitmap);
                }
            };

            // The display copy is resized toward 280x200. Save and upload use selectedBitmap, not
            // this decoded image.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(280,200))
                    .setPostprocessor(redMeshPostprocessor)

                    .setProgressiveRenderingEnabled(true)
                    .build();

            //创建PipelineDraweeController
            PipelineDraweeController controller = (PipelineDraweeController)
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(imagetest.getController())
                            .setImageRequest(request)
                            .build();

            //创建GenericDraweeHierarchyBuilder
            GenericDraweeHierarchyBuilder builder =
                    new GenericDraweeHierarchyBuilder(getResources());
            // No fade-in, fit-centre scaling and a progress bar drawable while the request loads.
            GenericDraweeHierarchy hierarchy =
                    builder.setFadeDuration(0)
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .setProgressBarImage(new ProgressBarDrawable())
                            .build();

            imagetest.setHierarchy(hierarchy);
            imagetest.setController(controller);
        }else{
            // With no url there is no image request to attach, so the view shows only the
            // hierarchy below.
            AbstractDraweeController newDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
                    .setTapToRetryEnabled(true)
                    .setOldController(imagetest.getController()).build();

            //创建GenericDraweeHierarchyBuilder
            GenericDraweeHierarchyBuilder builder =
                    new GenericDraweeHierarchyBuilder(getResources());
            // Same hierarchy as the url branch, so both branches look the same.
            GenericDraweeHierarchy hierarchy =
                    builder.setFadeDuration(0)
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .setProgressBarImage(new ProgressBarDrawable())
                            .build();

            imagetest.setHierarchy(hierarchy);
            imagetest.setController(newDraweeControllerBuilder);
        }
        // Same exit path as the back area: RESULT_CANCELED, then the bitmap is recycled if
        // present.
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
            if (selectedBitmap != null)
                selectedBitmap.recycle();
        });
        // The colours mark save as the active button and upload as inactive.
        save.setOnClickListener(v -> {
            save.setTextColor(getResources().getColor(R.color.mainlinecolor));
            upload.setTextColor(getResources().getColor(R.color.textgray));
            if(selectedBitmap!=null) {
                // The field is replaced with comp's result, so the gallery write and the recycle
                // below both act on the returned bitmap.
                selectedBitmap = ImageUtil.comp(selectedBitmap);
                saveImageToGallery(PhotoAndPictureActivity.this,selectedBitmap);
                new SimpleDialog(PhotoAndPictureActivity.this,"保存成功","保存至本地相册成功","","关闭",View.GONE,View.GONE,View.VISIBLE,true,false) {
                    @Override
                    public void dialogsubmitclick() {

                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcloseimageclick() {

                    }

                    @Override
                    public void dialogcancelclick() {
                        // Closing the save-success dialog ends this screen with RESULT_CANCELED.
                        PhotoAndPictureActivity.this.setResult(RESULT_CANCELED);
                        PhotoAndPictureActivity.this.finish();
                    }
                };

                if(selectedBitmap!=null){
                    selectedBitmap.recycle();
                }
            }else{
                // Notice only; none of its callbacks do anything.
                new SimpleDialog(PhotoAndPictureActivity.this,"提示","无照片，请重新拍照保存","","关闭",View.GONE,View.GONE,View.VISIBLE,true,false) {
                    @Override
                    public void dialogsubmitclick() {

                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcloseimageclick() {

                    }

                    @Override
                    public void dialogcancelclick() {

                    }
                };
            }
        });
        // The colours mark upload as the active button and save as inactive.
        upload.setOnClickListener(v -> {
            upload.setTextColor(getResources().getColor(R.color.mainlinecolor));
            save.setTextColor(getResources().getColor(R.color.textgray));
            if(selectedBitmap!=null) {
                // This loading dialog is dismissed on a result of 0, on unparsable JSON and on a
                // network error.
                final Dialog pd = createLoadingDialog(PhotoAndPictureActivity.this, "");
                // Touching outside hides the dialog, but the queued request is not cancelled, so
                // its callbacks still run.
                pd.setCanceledOnTouchOutside(true);
                pd.show();
                // The listeners are built first, and the form parts are added to the request's
                // entity below before queue.add hands the request to Volley.
                MultipartRequest request = new MultipartRequest("https://www.photo-forum.example/index.php?r=app/uploadpicture", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Only result == 0 counts as success; a missing field or any other
                            // value goes no further. Unparsable JSON is logged and reported.
                            if ((jsonObject.has("result")) && (jsonObject.getInt("result") == 0)) {
                            pd.dismiss();
                               // Local-picture mode compresses the bitmap again, saves a gallery
                               // copy and records the saved path. A null path from the save is
                               // skipped and no key is written.
                               if ("LOCALPICTRUEFLAG".equals(flag)) {
                                 selectedBitmap = ImageUtil.comp(selectedBitmap);
                                 String sbitpath = saveImageToGallery(PhotoAndPictureActivity.this, selectedBitmap);
                                       new SimpleDialog(PhotoAndPictureActivity.this, "保存成功", "保存至本地相册成功", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true, false) {
                                           @Override
                                           public void dialogsubmitclick() {

                                           }

                                           @Override
                                           public void dialogignoreclick() {

                                           }

                                           @Override
                                           public void dialogcloseimageclick() {

                                           }

                                           @Override
                                           public void dialogcancelclick() {

                                           }
                                       };
                                       SharedPreferences.Editor edit = preferences.edit();
                                       if (sbitpath != null) {
                                           // The key is the saved path normalised through
                                           // Uri.parse(...).toString(). apply() writes to disk
                                           // asynchronously.
                                           edit.putBoolean(Uri.parse(sbitpath).toString(), true);
                                           edit.apply();
                                       }
                            }
                                // Camera mode saves the bitmap as it is, without another comp
                                // pass, and records the saved path the same way.
                                if ("PHOTOFLAG".equals(flag)) {
                                 String bitpath = saveImageToGallery(PhotoAndPictureActivity.this, selectedBitmap);
                                       new SimpleDialog(PhotoAndPictureActivity.this, "保存成功", "保存至本地相册成功", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true, false) {
                                           @Override
                                           public void dialogsubmitclick() {

                                           }

                                           @Override
                                           public void dialogignoreclick() {

                                           }

                                           @Override
                                           public void dialogcloseimageclick() {

                                           }

                                           @Override
                                           public void dialogcancelclick() {

                                           }
                                       };
                                       SharedPreferences.Editor edit = preferences.edit();
                                       if (bitpath != null) {
                                           edit.putBoolean(Uri.parse(bitpath).toString(), true);
                                           edit.apply();
                                       }
                                }
                                // Server-image mode saves nothing locally and marks the original
                                // url extra instead.
                                if ("MAOYTFLAG".equals(flag)) {
                                    SharedPreferences.Editor edit = preferences.edit();
                                    if (url != null) {
                                        edit.putBoolean(Uri.parse(url).toString(), true);
                                        edit.apply();
                                    }

                                }
                            // Recycled before the success dialog appears; both of that dialog's
                            // active buttons finish the screen.
                            if (selectedBitmap != null)
                                    selectedBitmap.recycle();
                            new SimpleDialog(PhotoAndPictureActivity.this,"上传成功","上传成功","","关闭",View.GONE,View.GONE,View.VISIBLE,true,false) {
                                @Override
                                public void dialogsubmitclick() {
                                    PhotoAndPictureActivity.this.setResult(RESULT_CANCELED);
                                    PhotoAndPictureActivity.this.finish();
                                }

                                @Override
                                public void dialogignoreclick() {

                                }

                                @Override
                                public void dialogcloseimageclick() {

                                }

                                @Override
                                public void dialogcancelclick() {
                                    PhotoAndPictureActivity.this.setResult(RESULT_CANCELED);
                                    PhotoAndPictureActivity.this.finish();
                                }
                            };
                        }
                        } catch (JSONException e) {
                            // A body that is not JSON ends here: the loading dialog closes and a
                            // short toast asks the user to upload again.
                            e.printStackTrace();
                            pd.dismiss();
                            Toast.makeText(PhotoAndPictureActivity.this, "上传失败,请重新上传", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, volleyError -> {
                    // A network or HTTP error closes the loading dialog and shows a retry notice
                    // whose buttons do nothing.
                    pd.dismiss();

                    new SimpleDialog(PhotoAndPictureActivity.this,"提示","上传失败,请重新上传","","关闭",View.GONE,View.GONE,View.VISIBLE,true,false) {
                        @Override
                        public void dialogsubmitclick() {

                        }

                        @Override
                        public void dialogignoreclick() {

                        }

                        @Override
                        public void dialogcloseimageclick() {

                        }

                        @Override
                        public void dialogcancelclick() {

                        }
                    };
                });
                // The token part comes from the application cache under USERTOKEN. The Filedata
                // part carries PNG bytes from Bitmap2Bytes, with a random UUID in the file name so
                // repeated uploads get distinct names.
                MultipartEntity multiPartEntity = request.getMultiPartEntity();
                multiPartEntity.addStringPart("token", LocalApplication.cache.getAsString(USERTOKEN));
                multiPartEntity.addBinaryPart("Filedata", "image/png", Bitmap2Bytes(selectedBitmap), "MaoytPhonePictrue" + UUID.randomUUID());
                // Queued only after both parts are in the entity.
                queue.add(request);

            }else{
                // Without a bitmap nothing is sent, and the notice buttons do nothing.
                new SimpleDialog(PhotoAndPictureActivity.this,"提示","无照片，请重新拍照上传","","关闭",View.GONE,View.GONE,View.VISIBLE,true,false) {
                    @Override
                    public void dialogsubmitclick() {

                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcloseimageclick() {

                    }

                    @Override
                    public void dialogcancelclick() {

                    }
                };
            }

        });
    }

    /**
     * 将bitmap转成byte[]
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        // The bitmap passes through ImageUtil.comp first, then is PNG-encoded. Android ignores the
        // quality value 100 for lossless PNG.
        bm = ImageUtil.comp(bm);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers when the screen is destroyed; requests already queued are
        // not cancelled here.
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 16:
                switch (resultCode) {
                    // For request 16, cancelling deletes the entry at imageUri and closes this
                    // screen with RESULT_CANCELED.
                    case RESULT_CANCELED:
                        getContentResolver().delete(imageUri, null, null);
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    case RESULT_OK:
                        // On success, the bitmap used by save and upload is read from imageUri; a
                        // read failure leaves selectedBitmap as it was.
                        doSelectPictrueSuccessResult(R.id.imagetest);
                        try {
                            selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            // Request 9 reads imageUri only when it is set and then passes the returned data to
            // pictrueCrop. This case has no break and falls into default, which only breaks.
            case 9:
                switch (resultCode) {
                    case RESULT_OK:
                        try {
                            if(imageUri != null) {
                                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                            pictrueCrop(data);
                        break;
                }
            default:
                break;
        }
    }
}
