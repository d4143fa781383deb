package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The expandable friend list of the group-creation screen: the same pinned group header as
 * PinnedHeaderExpandableListView.
 */
public class CustomExpandableListView extends PinnedHeaderExpandableListView {

    public CustomExpandableListView(Context context) {
        super(context);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
