/*
 * An expandable list that animates group expand and collapse by marking a group's GroupState on
 * the AnimatedExpandableListAdapter it requires. animateExpand and animateCollapse first check
 * whether the group's row is on screen and above the list's bottom; if not, they expand or
 * collapse at once without animating. Otherwise animateExpand records the state and expands the
 * group, while animateCollapse records the state and refreshes the adapter without calling
 * collapseGroup. Touches on views in floatingViews are left to those views rather than intercepted
 * by the list.
 */
package com.norvezo.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Iterator;

import m1.AnimatedExpandableListAdapter;
import m1.GroupState;

public class AnimatedExpandableListView extends ExpandableListView {
    /**
     * Set by setAdapter, which also gives the adapter a reference back to this list; both animate
     * methods use it without a null check.
     */
    public AnimatedExpandableListAdapter animatedAdapter;

    /**
     * Views whose on-screen bounds are tested in onInterceptTouchEvent.
     */
    public final ArrayList floatingViews = new ArrayList();

    /**
     * Reused on every touch to hold the list's screen position, so no array is allocated for it
     * per event.
     */
    public final int[] location = new int[2];

    public AnimatedExpandableListView(Context context,
                                      AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Public and not final, so a subclass can return a different length.
     */
    public int getAnimationDuration() {
        return 300;
    }

    /**
     * Starts a collapse animation for the group, or collapses it at once when its row is off
     * screen or reaches the list's bottom.
     */
    public final void animateCollapse(int groupPosition) {
        long groupPos     = ExpandableListView.getPackedPositionForGroup(groupPosition);
        int  groupFlatPos = getFlatListPosition(groupPos);

        if (groupFlatPos != -1) {
            int childIndex = groupFlatPos - getFirstVisiblePosition();

            if (childIndex < 0 || childIndex >= getChildCount()) {
                // Group is not on the visible screen, so no need to animate
                collapseGroup(groupPosition);

                return;
            }

            // The row's bottom is compared with the list's own bottom value, and a row at or past
            // it collapses without animation.
            if (getChildAt(childIndex).getBottom() >= getBottom()) {
                // Group reaches past the bottom of the view, so no need to animate
                collapseGroup(groupPosition);

                return;
            }
        }

        // The first visible row is converted to a packed group and child position to decide where
        // the collapse starts.
        long packedPos  = getExpandableListPosition(getFirstVisiblePosition());
        int  firstChild = ExpandableListView.getPackedPositionChild(packedPos);
        int  firstGroup = ExpandableListView.getPackedPositionGroup(packedPos);

        // For example, if the first visible row is child 3 of group 2, collapsing group 2 starts
        // from child 3; if that row is a group header or belongs to another group, it starts from
        // 0.
        if (firstChild == -1 || firstGroup != groupPosition) {
            // The first visible row is not a child of this group
            firstChild = 0;
        }

        AnimatedExpandableListAdapter adapter = animatedAdapter;
        GroupState            gs = adapter.getGroupState(groupPosition);
        gs.animating = true;
        gs.firstChildPosition = firstChild;
        gs.expanding = false;

        // Only the adapter state is set and the data set is refreshed on this path; collapseGroup
        // is not called here.
        this.animatedAdapter.notifyDataSetChanged();
    }

    /**
     * Mirrors animateCollapse for expanding, but animation always starts at child 0 and
     * expandGroup is called in every branch.
     */
    public final void animateExpand(int groupPosition) {
        long groupPos     = ExpandableListView.getPackedPositionForGroup(groupPosition);
        int  groupFlatPos = getFlatListPosition(groupPos);

        // A flat position of -1 skips the visibility checks, and the group is animated.
        if (groupFlatPos != -1) {
            int childIndex = groupFlatPos - getFirstVisiblePosition();

            if (childIndex < 0 || childIndex >= getChildCount()) {
                expandGroup(groupPosition);
                return;
            }

            if (getChildAt(childIndex).getBottom() >= getBottom()) {
                // Group reaches past the bottom of the view, so expand without animating
                this.animatedAdapter.getGroupState(groupPosition).heightHint = -1;
                expandGroup(groupPosition);
                return;
            }
        }

        AnimatedExpandableListAdapter adapter = this.animatedAdapter;
        GroupState gs = adapter.getGroupState(groupPosition);

        gs.animating = true;
        gs.firstChildPosition = 0;
        gs.expanding = true;

        expandGroup(groupPosition);
    }

    /**
     * Any adapter that is not an AnimatedExpandableListAdapter is rejected with a
     * ClassCastException, but only after super.setAdapter has already installed it; a null adapter
     * fails with a NullPointerException from toString.
     */
    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);

        if (adapter instanceof AnimatedExpandableListAdapter) {
            animatedAdapter = (AnimatedExpandableListAdapter) adapter;
            animatedAdapter.listView = this;
        } else {
            throw new ClassCastException(adapter.toString()
                                               + " must implement AnimatedExpandableListAdapter");
        }
    }

    /**
     * Returns false, so the list does not take the touch, when the point lies inside any floating
     * view; otherwise the list's normal interception applies.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        ArrayList vl = floatingViews;
        int           size = vl.size();
        View          view;

        if (0 < size) {
            int[]   location = this.location;
            getLocationOnScreen(location);
            // Event coordinates are relative to the list, so adding the list's screen offset puts
            // them in screen space for comparison with each view.
            int posx = (int) ev.getX() + location[0];
            int posy = (int) ev.getY() + location[1];

            int[] viewPos = new int[2];
            Iterator iterator = vl.iterator();

            do {
                if (!iterator.hasNext()) {
                    return super.onInterceptTouchEvent(ev);
                }

                view = (View) iterator.next();

                // For example, with the list at screen (0, 200), a touch at (50, 30) becomes (50,
                // 230), which lies inside a 100×40 view at screen (0, 220).
                view.getLocationOnScreen(viewPos); // Get current position of the child
            } while (!new Rect(viewPos[0], viewPos[1],
                               viewPos[0]
                                   + view.getWidth(),
                               viewPos[1]
                                   + view.getHeight()).contains(posx, posy));

            // Do not let tap events on floating child views go to the list
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
