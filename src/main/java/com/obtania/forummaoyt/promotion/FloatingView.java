/*
 * A draggable floating button is shown in its own window through the WindowManager, with a cover
 * image and a small close button in its top-right corner. Touch events move the window by
 * rewriting the x and y of one shared LayoutParams. On release, welt() animates the window to the
 * nearest screen edge. The last position is kept in static fields, so a later instance or a later
 * showFloat() call starts where the previous one stopped. Once release() has run, the instance
 * cannot be shown or moved again, because its window manager and layout params are null.
 */
package com.obtania.forummaoyt.promotion;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtania.forummaoyt.R;

public class FloatingView extends FrameLayout {

    /**
     * Shared by every instance and updated on each window update. The value -1 means no position
     * has been stored yet, and the constructor replaces it with a default.
     */
    private static int mFloatBallParamsX = -1;
    private static int mFloatBallParamsY = -1;

    /**
     * The only layout state of the window. Dragging, snapping, showFloat and refresh all write its
     * x and y and then push it with updateViewLayout.
     */
    private WindowManager.LayoutParams mFloatBallParams;
    private WindowManager mWindowManager;

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN. Each move is measured from here.
     */
    private int inputStartX = 0;
    private int inputStartY = 0;

    /**
     * Window position at ACTION_DOWN. Adding the finger's offset to it gives the new position.
     */
    private int viewStartX = 0;
    private int viewStartY = 0;
    private int mScreenWidth;
    private int mScreenHeight;

    //是不是要拖拽
    private boolean isDrag;
    // 吸边时是否沿水平方向移动到左右两侧
    private boolean moveVertical;

    // 吸边动画.
    private ValueAnimator mValueAnimator;

    private OnClickListener mOnClickListener;

    private int inMovingX = 0;
    private int inMovingY = 0;

    private Context mContext;
    private ImageView mSdv_cover;
    private ImageView closeBtn;
    private boolean mIsShow;
    private int mDp48;
    private int mDp167;

    public boolean isShow() {
        return mIsShow;
    }

    /**
     * Pixel threshold used both for the drag test in onTouchEvent and for the edge margins in
     * welt().
     */
    private int slop;

    public FloatingView(Context context) {
        super(context);
        mContext = context;
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;

        mDp167 = (int) ((167 * displayMetrics.density));
        mDp48 = (int) (48 * displayMetrics.density);

        //实例化 slop 检测移动时的最小距离
        slop = 3;
        if (-1 == mFloatBallParamsX) {
            mFloatBallParamsX = 0;
        }
        if (-1 == mFloatBallParamsY) {
            // The default y is three fifths down the screen, rounded down in two steps. For
            // example, a height of 2340 gives 2340 / 5 * 3 = 1404.
            mFloatBallParamsY = displayMetrics.heightPixels / 5 * 3;
        }
        // This must run after mDp48 is set, because the window size is derived from it.
        initFloatBallParams(context);

        mSdv_cover = new ImageView(mContext);
        mSdv_cover.setImageResource(R.mipmap.ic_launcher);
        addView(mSdv_cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        closeBtn = new ImageView(mContext);
        closeBtn.setImageResource(R.mipmap.icon_promotion_entry_close);
        int padding = (int) (3 * displayMetrics.density);
        closeBtn.setPadding(padding, padding, padding, padding);
        int wh = (int) (20 * displayMetrics.density);
        LayoutParams layoutParams = new LayoutParams(wh, wh);
        layoutParams.gravity = Gravity.RIGHT;
        addView(closeBtn, layoutParams);
        // The listener is told before release(), since release() clears mOnClickListener.
        closeBtn.setOnClickListener(v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onCloseClicked();
            }
            release();
        });
        // This is the view's own click handler. It is only reached through super.onTouchEvent,
        // which is skipped while a drag is in progress.
        setOnClickListener(v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onContentClicked(mContext);
            }
        });
    }

    /**
     * The nested OnClickListener interface is stored here and not through setOnClickListener,
     * which the constructor keeps for the whole view's click.
     */
    public void setOnClickListener2(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }


    /**
     * 设置悬浮球的参数
     */
    private void initFloatBallParams(final Context applicationContext) {

        mFloatBallParams = new WindowManager.LayoutParams();
        //非模态、不获取焦点，接收窗口之外的触摸事件，透明状态栏
        mFloatBallParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        //背景变暗的程度,配合FLAG_DIM_BEHIND //range:0.0-1.0
        mFloatBallParams.dimAmount = 0.2f;
        // The window is a square of 96 dp. At density 3 that is 144 * 2 = 288 px on each side.
        mFloatBallParams.height = mDp48 * 2;
        mFloatBallParams.width = mDp48 * 2;
        mFloatBallParams.gravity = Gravity.LEFT | Gravity.TOP;
        //        /*不设置这个弹出框的透明遮罩显示为黑色*/
        mFloatBallParams.format = PixelFormat.RGBA_8888;

        //窗口的透明度
        mFloatBallParams.alpha = 1.0f;
        mFloatBallParams.x = 0;
        mFloatBallParams.y = 0;
        mWindowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops any snap in progress, so the drag starts from where the
                // animation left the window.
                if (mValueAnimator != null && mValueAnimator.isRunning()) {
                    mValueAnimator.cancel();
                }
                setPressed(true);
                // reset is touch
                //拖拽过后不触发点击事件，按下时重置
                isDrag = false;
                // record action down info
                //getRawX是触摸位置相对于屏幕的坐标，getX是相对于按钮的坐标
                //按下的地方距离手机屏幕左边的距离
                inputStartX = (int) event.getRawX();
                //按下的地方距离手机屏幕顶部的距离
                inputStartY = (int) event.getRawY();
                //悬浮球所在的地方距离手机屏幕左边的距离
                viewStartX = mFloatBallParams.x;
                //悬浮球所在的地方距离手机屏幕顶部的距离
                viewStartY = mFloatBallParams.y;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                inMovingX = (int) event.getRawX();
                inMovingY = (int) event.getRawY();
                // calculate move distance
                // 手指移动的距离
                int moveX = inMovingX - inputStartX;
                int moveY = inMovingY - inputStartY;

                int viewX = viewStartX + moveX;
                int viewY = viewStartY + moveY;
                if (mScreenHeight <= 0 || mScreenWidth <= 0) {
                    isDrag = false;
                } else if ((Math.abs((inMovingX - inputStartX)) > slop && Math.abs((inMovingY - inputStartY)) > slop)) {
                    //条件成立表示拖动 FloatView 如果两个值都比slop大，表示拖动
                    isDrag = true;
                    mFloatBallParams.x = viewX;
                    mFloatBallParams.y = viewY;
                    updateWindowManager();
                } else {
                    //条件成立表示为点击事件
                    isDrag = false;
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                // After a drag, super.onTouchEvent is not called for this UP, so the pressed state
                // is cleared here and no click is performed.
                if (isDrag) {
                    setPressed(false);
                }
                welt();
            }
            break;
        }
        // Returning true while dragging consumes the event without passing it to the view's normal
        // click handling.
        return isDrag || super.onTouchEvent(event);
    }

    /**
     * 判断位于左侧.
     */
    private boolean isLeftSide() {
        return getX() == 0;
    }

    /**
     * 判断位于右侧.
     */
    private boolean isRightSide() {
        return getX() == mScreenWidth - getWidth();
    }

    /**
     * 弹性吸附.
     * 根据当前位置决定吸到哪一个边，
     * 用ValueAnimator属性动画配合AccelerateInterpolator加速移动过去。
     */
    private void welt() {
        // x and y start at the current position. Only the one axis chosen below is changed, and
        // that becomes the animation target.
        int x = mFloatBallParams.x;
        int y = mFloatBallParams.y;

        moveVertical = false;
        //这里的意思是 如果y小了，而且x在slop和屏幕宽的差之间，就让这个悬浮球的y变为0
        if (mFloatBallParams.y < mFloatBallParams.height && mFloatBallParams.x >= slop && mFloatBallParams.x <= mScreenWidth - mFloatBallParams.width - slop) {
            y = 0;
            //这里的意思是 如果y大了，而且x在slop和屏幕宽的差之间，就让这个悬浮球的y变为 mScreenHeight - getHeight()
        } else if (mFloatBallParams.y > mScreenHeight - mFloatBallParams.height * 2 && mFloatBallParams.x >= slop && mFloatBallParams.x <= mScreenWidth - mFloatBallParams.width - slop) {
            y = mScreenHeight - mFloatBallParams.height;
        } else {
            //否则吸到左右两侧中较近的一侧，moveVertical设置为true
            moveVertical = true;
            // The split is at the point where the window's centre would cross the screen's centre.
            // With a width of 1080 and a window of 288 that is x = 396, so x = 500 goes right to
            // 792.
            if (mFloatBallParams.x < mScreenWidth / 2 - mFloatBallParams.width / 2) {
                //向左移动
                x = 0;
            } else {
                //向右移动
                x = mScreenWidth - mFloatBallParams.width;
            }
        }

        //动画时长等于移动的像素数
        if (moveVertical) {
            mValueAnimator = ValueAnimator.ofInt(mFloatBallParams.x, x);
        } else {
            mValueAnimator = ValueAnimator.ofInt(mFloatBallParams.y, y);
        }
        if (moveVertical) {
            // The duration in milliseconds equals the pixel distance. For example, going from 500
            // to 792 takes 292 ms, and a window already at the edge gets a zero-length animation.
            mValueAnimator.setDuration(Math.abs(x - mFloatBallParams.x));
        } else {
            mValueAnimator.setDuration(Math.abs(y - mFloatBallParams.y));
        }
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes only the animated axis and pushes the params, which also saves
                // the position into the static fields.
                Integer now = (Integer) animation.getAnimatedValue();
                if (moveVertical) {
                    mFloatBallParams.x = now;
                } else {
                    mFloatBallParams.y = now;
                }
                updateWindowManager();
            }
        });
        mValueAnimator.setInterpolator(new AccelerateInterpolator());
        mValueAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The running snap is stopped so its listener stops updating a window that is going away.
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }


    public int getStatusBarHeight() {
        int result = 0;
        // The platform status bar dimension is looked up by name. The method returns 0 if the
        // resource is not found.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;

    }

    public ImageView CircleImageView() {
        return mSdv_cover;
    }


    public void showFloat() {
        showFloat(mFloatBallParamsX, mFloatBallParamsY);
    }

    /**
     * The position is stored in the static fields first, so showFloat() with no arguments reuses
     * it later.
     */
    public void showFloat(int x, int y) {
        mIsShow = true;
        mFloatBallParamsX = x;
        mFloatBallParamsY = y;

        mFloatBallParams.x = x;
        mFloatBallParams.y = y;

        // The view is added only when it has no window and no parent. A view that is already shown
        // only has its params changed.
        if (!isAttachedToWindow() && getParent() == null) {
            // 防止多次添加相同的view报错
            try {
                mWindowManager.addView(this, mFloatBallParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Right after addView the view may not be laid out yet, so welt reckons with the window's
        // own size rather than getWidth()/getHeight().
        welt();
    }


    public void dismissFloatView() {
        mIsShow = false;
        // The snap is cancelled before removal so no further updateViewLayout calls arrive for the
        // removed view.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        mValueAnimator = null;
        if (isAttachedToWindow()) {
            try {
                // The view is removed at once rather than later, so isAttachedToWindow turns false
                // before this method returns.
                mWindowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the view is dismissed, its references are dropped. The listener is cleared last, so
     * the close button has already notified it.
     */
    public void release() {
        dismissFloatView();
        mContext = null;
        mWindowManager = null;
        mFloatBallParams = null;
        mOnClickListener = null;
    }


    public void updateWindowManager() {
        try {
            mWindowManager.updateViewLayout(this, mFloatBallParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The static fields are updated even when the layout update throws, so they follow the
        // params and not what is on screen.
        mFloatBallParamsX = mFloatBallParams.x;
        mFloatBallParamsY = mFloatBallParams.y;
    }

    public void refresh() {
        //刷新悬浮球屏幕上的位置
        mFloatBallParams.x = mFloatBallParamsX;
        mFloatBallParams.y = mFloatBallParamsY;
        try {
            mWindowManager.updateViewLayout(this, mFloatBallParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This shares its simple name with View.OnClickListener. Inside this class the name means this
     * interface, so it can only be set through setOnClickListener2.
     */
    public interface OnClickListener {

        void onCloseClicked();

        void onContentClicked(Context mContext);
    }
}
