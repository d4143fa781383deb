/*
 * addImage only copies picture URLs into urls. commit then builds a new PagerAdapter over that
 * list, rebuilds one dot per URL and restarts the turn runnable on a main-thread Handler. turn
 * reposts itself every delay ms, and the attach and detach callbacks start and stop that loop. The
 * page-change listener keeps the highlighted dot in step with the pager, whether the page changed
 * by a swipe or by turn.
 */
package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.bean.PictureLoop;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture carousel: addImage sets the pictures, commit shows them with a row of dots and turns to
 * the next picture every delay milliseconds while the view is attached. A click reports the
 * picture's index in the list given to addImage.
 */
public class SlideImage extends FrameLayout {

    private final ViewPager pager;
    private final LinearLayout dots;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> urls = new ArrayList<>();
    /**
     * Dot diameter in pixels, read only by commit, so a new value takes effect at the next commit.
     */
    private int dotSize = 14;
    /**
     * Gap between dots and below them, in pixels. The constructor uses the default for the initial
     * bottom margin, and commit applies the current value.
     */
    private int dotSpace = 14;
    /**
     * Milliseconds between turns. turn reads it each time it reposts, so a new value applies from
     * the next turn.
     */
    private int delay = 3000;
    private OnItemClickListener onItemClickListener;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            // With one picture or none there is nothing to turn to, but the runnable still reposts
            // itself. The modulo wraps from the last page to the first; with 4 pictures, page 3
            // goes to 0.
            if (urls.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % urls.size());
            }
            handler.postDelayed(this, delay);
        }
    };

    public SlideImage(Context context) {
        this(context, null);
    }

    public SlideImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = dotSpace;
        addView(dots, params);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    public void setDotSize(int dotSize) {
        this.dotSize = dotSize;
    }

    public void setDotSpace(int dotSpace) {
        this.dotSpace = dotSpace;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Sets the pictures to those of the list, in its order.
     */
    public void addImage(List<PictureLoop> pictures) {
        // Clears earlier URLs first, so each call replaces the list. Call commit afterwards so the
        // pager and the dots match the new list.
        urls.clear();
        for (PictureLoop picture : pictures) {
            // Only each PictureLoop's URL string is kept.
            urls.add(picture.getPic());
        }
    }

    /**
     * Shows the pictures set by addImage and starts turning them.
     */
    public void commit() {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each page is a new ImageView filled by Glide from its URL. destroyItem removes
                // it, and nothing here keeps it for reuse.
                Glide.with(getContext()).load(urls.get(position)).into(image);
                image.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        dots.removeAllViews();
        // One dot per URL, each dotSize square with half the gap on each side, so neighbouring
        // dots sit dotSpace apart.
        for (int i = 0; i < urls.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            params.leftMargin = dotSpace / 2;
            params.rightMargin = dotSpace / 2;
            dots.addView(dot, params);
        }
        ((LayoutParams) dots.getLayoutParams()).bottomMargin = dotSpace;
        // A new adapter starts on page 0 without a page-selected callback, so the first dot is
        // highlighted directly.
        selectDot(0);
        // Removing any pending turn first leaves exactly one queued. Without this, repeated
        // commits would make the pictures turn faster.
        handler.removeCallbacks(turn);
        handler.postDelayed(turn, delay);
    }

    private void selectDot(int position) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Every dot gets a new oval: opaque white for the selected page, half-transparent
            // white for the rest.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == position ? 0xFFFFFFFF : 0x80FFFFFF);
            dots.getChildAt(i).setBackground(circle);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Turning restarts on reattach only when there are pictures. The pending turn is removed
        // first, so reattaching does not queue a second one.
        if (!urls.isEmpty()) {
            handler.removeCallbacks(turn);
            handler.postDelayed(turn, delay);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the Handler holds no pending turn while the view is out of the window.
        handler.removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
