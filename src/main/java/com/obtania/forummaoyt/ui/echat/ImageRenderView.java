/*
 * Draws an image message in a bubble capped at 160 dp each way, using the local file when it still
 * exists and the uploaded url otherwise. renderContent attaches a tap handler and a Glide
 * listener. The tap routes to onMsgFailure for status 2 and to onMsgSuccess for any other status.
 * The Glide listener reports load success or failure through ImageLoadListener. Both listener
 * fields are read when the event fires, so they may be set after render.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.forummaoyt.R;

import java.io.File;

/**
 * An image row: the local file while it is there, else the uploaded url. A tap on a failed image
 * asks to resend, on a sent one to preview; the first finished or failed load is reported once
 * (load status 3 / 4).
 */
public class ImageRenderView extends BaseMsgRenderView {
    private final ImageView messageImage;
    private BtnImageListener btnImageListener;
    private ImageLoadListener imageLoadListener;

    /**
     * Protected, unlike the sibling row views, so this class can be subclassed.
     */
    protected ImageRenderView(Context ctx, boolean isMine) {
        super(ctx, isMine);
        messageImage = new ImageView(ctx);
        // Adjusting view bounds together with the max sizes keeps the aspect ratio. Example: a
        // 400×200 px image at density 2 (320 px cap) is shown at 320×160 px.
        messageImage.setAdjustViewBounds(true);
        messageImage.setMaxWidth(dp(160));
        messageImage.setMaxHeight(dp(160));
        messageLayout.addView(messageImage);
    }

    public static ImageRenderView inflater(Context ctx, ViewGroup parent, boolean isMine) {
        return new ImageRenderView(ctx, isMine);
    }

    @Override
    protected void renderContent(MessageEntity msg) {
        final ImageMessage image = (ImageMessage) msg;
        String path = image.getPath();
        // Example: a path whose file was deleted, or an empty path, falls back to the url.
        final String source = !TextUtils.isEmpty(path) && new File(path).exists() ? path : image.getUrl();
        messageImage.setOnClickListener(v -> {
            if (btnImageListener == null) {
                return;
            }
            // The status is read at tap time, so a status change after render is honoured.
            if (image.getStatus() == 2) {
                btnImageListener.onMsgFailure();
            } else {
                btnImageListener.onMsgSuccess();
            }
        });
        Glide.with(getContext()).load(source).placeholder(R.drawable.imageloadicon)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean first) {
                        // Skipped when the message's load status is already 4, so re-renders of an
                        // image already marked failed report nothing.
                        if (imageLoadListener != null && image.getLoadStatus() != 4) {
                            imageLoadListener.onLoadFailed();
                        }
                        // Returning false lets Glide go on with its own handling, showing the
                        // error state on failure and setting the drawable on success.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                   boolean fromCache, boolean first) {
                        if (imageLoadListener != null && image.getLoadStatus() != 3) {
                            // The value passed is source, so it is the local path whenever that
                            // file existed. The report is skipped when the load status is already
                            // 3.
                            imageLoadListener.onLoadComplete(source);
                        }
                        return false;
                    }
                }).into(messageImage);
    }

    public ImageView getMessageImage() {
        return messageImage;
    }

    public void setBtnImageListener(BtnImageListener btnImageListener) {
        this.btnImageListener = btnImageListener;
    }

    public void setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    public interface BtnImageListener {
        void onMsgFailure();

        void onMsgSuccess();
    }

    public interface ImageLoadListener {
        void onLoadComplete(String url);

        void onLoadFailed();
    }
}
