/*
 * The header view is not laid out as one of the list's rows. It is measured in onMeasure, laid out
 * and drawn by hand after the list in dispatchDraw, and hit-tested in dispatchTouchEvent.
 * updateHeader runs on every draw, decides from the first visible row whether a header applies,
 * and sets headerVisible, which the touch code then reads. pinnedGroup records which group the
 * header was last filled for. It is reset to -1 whenever the header, the adapter or the adapter's
 * data changes, so the next draw fills the header again.
 */
package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose header view stays pinned at the top while the rows of an expanded
 * group scroll under it; the next group's row pushes it up. An adapter implementing HeaderAdapter
 * fills the header for the pinned group. A tap on the pinned header collapses that group.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

    private View headerView;
    private boolean headerVisible;
    /**
     * -1 matches no real group, so the header is refilled and remeasured on the next draw.
     */
    private int pinnedGroup = -1;
    /**
     * Set when a gesture starts on the header. While it is set, every event of that gesture is
     * consumed here and never reaches the list.
     */
    private boolean headerTouched;

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A view without layout params gets match-parent width and wrap-content height, so
     * measureChild has params to read.
     */
    public void setHeaderView(View view) {
        headerView = view;
        if (view != null && view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        pinnedGroup = -1;
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        pinnedGroup = -1;
        if (adapter != null) {
            // Any data change forces the header to be refilled on the next draw, because the same
            // group index may now hold different data.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    pinnedGroup = -1;
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The header is drawn after the rows so it covers them. updateHeader runs just before, so
        // the header's visibility and position match this frame.
        super.dispatchDraw(canvas);
        updateHeader();
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    private void updateHeader() {
        headerVisible = false;
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (headerView == null || adapter == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        // Turns the first visible flat row into a packed group/child position. A header is shown
        // only when that row belongs to an expanded group, whether it is the group's own row or
        // one of its children.
        long packed = getExpandableListPosition(first);
        int group = getPackedPositionGroup(packed);
        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL || group < 0
                || !isGroupExpanded(group)) {
            return;
        }
        if (group != pinnedGroup) {
            pinnedGroup = group;
            if (adapter instanceof HeaderAdapter) {
                ((HeaderAdapter) adapter).configureHeader(headerView, group);
            }
            // Remeasured only when the pinned group changes. The width is exactly the list's width
            // and the height is unconstrained, so the height follows the content just filled in.
            headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int height = headerView.getMeasuredHeight();
        int offset = 0;
        // When the next group's row is on screen, below the first row, and its top is above the
        // header's bottom, the header moves up by the overlap. Example: a 60 px header with the
        // next row's top at 40 gives offset -20, so the header spans -20 to 40.
        int nextGroupRow = getFlatListPosition(getPackedPositionForGroup(group + 1));
        View next = getChildAt(nextGroupRow - first);
        if (next != null && nextGroupRow > first && next.getTop() < height) {
            offset = next.getTop() - height;
        }
        headerView.layout(0, offset, getWidth(), offset + height);
        headerVisible = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hit-tests against the header's position from the last draw, and only while the header
        // was visible.
        boolean onHeader = headerVisible && ev.getY() >= headerView.getTop()
                && ev.getY() <= headerView.getBottom();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                headerTouched = onHeader;
                if (onHeader) {
                    // Consuming ACTION_DOWN keeps the list from starting a press or a scroll under
                    // the header.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (headerTouched) {
                    headerTouched = false;
                    // The group collapses only if the finger lifts while still over the header;
                    // lifting elsewhere just ends the gesture. setSelectedGroup then moves the
                    // list to the collapsed group's row.
                    if (onHeader && pinnedGroup >= 0) {
                        int group = pinnedGroup;
                        collapseGroup(group);
                        setSelectedGroup(group);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (headerTouched) {
                    headerTouched = false;
                    return true;
                }
                break;
            default:
                // Moves and other actions of a gesture that began on the header are swallowed too,
                // so the list never scrolls from such a drag.
                if (headerTouched) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Implemented by an adapter that fills the pinned header with the data of a group.
     */
    public interface HeaderAdapter {
        void configureHeader(View header, int groupPosition);
    }
}
