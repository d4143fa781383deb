/*
 * Builds a chat row entirely in code and fills the parts every message shares. Subclasses add
 * their own views into messageLayout in their constructors and draw the body in renderContent.
 * render is the entry point: it picks whose name and avatar to show, sets the sending-state marks,
 * and calls renderContent last. isMine is fixed at construction and decides side and colours, so
 * one instance only suits messages from one side.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;

/**
 * A chat row built in code: the sender's avatar, his name (others' messages with a sender name),
 * and the message body with its sending state (progress while status 1, a failure mark at 2).
 * My rows stand on the right. Subclasses fill messageLayout.
 */
public abstract class BaseMsgRenderView extends LinearLayout {
    protected final boolean isMine;
    protected final ImageView portrait;
    protected final TextView name;
    protected final LinearLayout messageLayout;
    protected final ImageView messageFailed;
    protected final ProgressBar progressBar;

    /**
     * Children are added in mirrored order. My rows hold marks, then bubble, then the avatar at
     * the right end. Others' rows hold the avatar first and put the marks after the bubble. Either
     * way the marks sit on the bubble's side facing the row centre.
     */
    protected BaseMsgRenderView(Context ctx, boolean isMine) {
        super(ctx);
        this.isMine = isMine;
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);
        setGravity(isMine ? Gravity.END : Gravity.START);
        portrait = new ImageView(ctx);
        portrait.setImageResource(R.mipmap.ic_launcher);
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(VERTICAL);
        column.setGravity(isMine ? Gravity.END : Gravity.START);
        column.setPadding(pad, 0, pad, 0);
        name = new TextView(ctx);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        column.addView(name);
        LinearLayout body = new LinearLayout(ctx);
        body.setGravity(Gravity.CENTER_VERTICAL);
        messageFailed = new ImageView(ctx);
        messageFailed.setImageResource(R.drawable.views_close);
        progressBar = new ProgressBar(ctx);
        messageLayout = new LinearLayout(ctx);
        messageLayout.setOrientation(VERTICAL);
        // The bubble is login_bt for my rows and white for others'. text() pairs these with white
        // and black1 text.
        messageLayout.setBackgroundColor(getResources().getColor(isMine ? R.color.login_bt : R.color.white));
        messageLayout.setPadding(pad, pad, pad, pad);
        if (isMine) {
            body.addView(messageFailed, dp(20), dp(20));
            body.addView(progressBar, dp(20), dp(20));
        }
        body.addView(messageLayout);
        if (!isMine) {
            body.addView(messageFailed, dp(20), dp(20));
            body.addView(progressBar, dp(20), dp(20));
        }
        column.addView(body);
        if (!isMine) {
            addView(portrait, dp(40), dp(40));
        }
        // Width 0 with weight 1 lets the column take all width the avatar leaves.
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (isMine) {
            addView(portrait, dp(40), dp(40));
        }
    }

    /** Shows msg as sent by loginUser (mine) or by toUser; flag is the chat's app flag. */
    public void render(MessageEntity msg, UserEntity toUser, Context ctx, UserEntity loginUser, int flag) {
        UserEntity who = isMine ? loginUser : toUser;
        // A non-empty sender name on the message wins. Otherwise displayName of loginUser (mine)
        // or toUser is used.
        String sender = !TextUtils.isEmpty(msg.getFromusername()) ? msg.getFromusername() : displayName(who);
        name.setText(sender);
        // The name is hidden for my rows and whenever it is empty.
        name.setVisibility(isMine || TextUtils.isEmpty(sender) ? GONE : VISIBLE);
        // Without an avatar the launcher icon is loaded explicitly. This also replaces any avatar
        // an earlier render left in this view.
        if (who != null && !TextUtils.isEmpty(who.getAvatar())) {
            Glide.with(ctx).load(who.getAvatar()).placeholder(R.mipmap.ic_launcher).into(portrait);
        } else {
            Glide.with(ctx).load(R.mipmap.ic_launcher).into(portrait);
        }
        // Status 2 shows the failure mark and status 1 the progress bar. Any other status hides
        // both.
        messageFailed.setVisibility(msg.getStatus() == 2 ? VISIBLE : GONE);
        progressBar.setVisibility(msg.getStatus() == 1 ? VISIBLE : GONE);
        // Called after the shared parts are set, so subclasses can override or rely on them.
        renderContent(msg);
    }

    protected abstract void renderContent(MessageEntity msg);

    public View getMessageLayout() {
        return messageLayout;
    }

    public ImageView getMessageFailed() {
        return messageFailed;
    }

    /**
     * The main name is preferred. Otherwise the real name is used with every "#buyer" removed,
     * e.g. "abc#buyer" → "abc". A null user or a null real name gives "".
     */
    static String displayName(UserEntity user) {
        if (user == null) {
            return "";
        }
        return !TextUtils.isEmpty(user.getMainName()) ? user.getMainName()
                : user.getRealName() == null ? "" : user.getRealName().replace("#buyer", "");
    }

    protected TextView text(int sp) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(getResources().getColor(isMine ? R.color.white : R.color.black1));
        return tv;
    }

    protected int dp(int dp) {
        // Converts dp to pixels and truncates. For example, 8 dp at density 2.75 gives 22.0 → 22,
        // and 8 dp at density 1.5 gives 12.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
