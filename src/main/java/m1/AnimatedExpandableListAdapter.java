/*
 * Subclasses supply rows through getRealChildView and counts through countChildren, and the final
 * overrides use each group's GroupState to pick the real rows or the animated placeholder. Nothing
 * here sets animating. Once a state has animating, expanding and firstChildPosition set and the
 * list asks again, getChildView builds the placeholder and animates its height. When the animation
 * ends, it clears the state and refreshes the list.
 */
package m1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;

import com.norvezo.view.AnimatedExpandableListView;

/**
 * Expandable-list adapter whose groups expand and collapse with a height animation. While a group
 * animates, its rows from firstChildPosition on stand inside one placeholder row (child type 0)
 * whose height grows or shrinks; a collapsing group is collapsed when its animation ends.
 */
public abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Number of group animations running.
     */
    public static int runningAnimations = 0;

    /**
     * Must be set before any group animates: getChildView reads the duration from it and collapses
     * groups through it.
     */
    public AnimatedExpandableListView listView;

    public final SparseArray<GroupState> groupStates = new SparseArray<GroupState>();

    /**
     * Creates and stores a non-animating state on first lookup, so callers never get null.
     */
    public final GroupState getGroupState(int groupPosition) {
        GroupState state = groupStates.get(groupPosition);
        if (state == null) {
            state = new GroupState();
            groupStates.put(groupPosition, state);
        }
        return state;
    }

    public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    /**
     * Real child count; subclasses override this, since getChildrenCount is final.
     */
    public int countChildren(int groupPosition) {
        return 1;
    }

    /**
     * Subclass rows must use type 1: type 0 belongs to the placeholder, so the list never recycles
     * one kind as the other.
     */
    public int getChildType(int groupPosition) {
        return 1;
    }

    @Override
    public final int getChildType(int groupPosition, int childPosition) {
        return getGroupState(groupPosition).animating ? 0 : getChildType(groupPosition);
    }

    @Override
    public final int getChildTypeCount() {
        return 2;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        GroupState state = getGroupState(groupPosition);
        // Example: firstChildPosition 3 gives 4 children, three zero-height rows and the
        // placeholder.
        return state.animating ? state.firstChildPosition + 1 : countChildren(groupPosition);
    }

    @Override
    public final View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final GroupState state = getGroupState(groupPosition);
        if (!state.animating) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
        if (childPosition < state.firstChildPosition) {
            // rows scrolled off above the list take no room while the group animates
            View empty = new View(parent.getContext());
            empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            return empty;
        }
        // Reuses convertView only when it is a placeholder still tagged by an animation.
        final LinearLayout row = convertView instanceof LinearLayout && convertView.getTag() instanceof GroupState
                ? (LinearLayout) convertView : new LinearLayout(parent.getContext());
        // A row already animating this group is handed back as it is, so a new layout pass does
        // not restart its animation.
        if (row.getTag() == state) {
            return row;
        }
        row.setTag(state);
        row.removeAllViews();
        row.setOrientation(LinearLayout.VERTICAL);
        // Measures at the list's width with unlimited height to learn the rows' natural total
        // height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        int count = countChildren(groupPosition);
        for (int i = state.firstChildPosition; i < count; i++) {
            View child = getRealChildView(groupPosition, i, i == count - 1, null, row);
            child.measure(widthSpec, heightSpec);
            height += child.getMeasuredHeight();
            row.addView(child);
        }
        state.heightHint = height;
        ValueAnimator animator = state.expanding ? ValueAnimator.ofInt(0, height) : ValueAnimator.ofInt(height, 0);
        // The starting height equals the animator's first value, so the first frame does not jump.
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, state.expanding ? 0 : height));
        animator.setDuration(listView.getAnimationDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writes the frame's height and requests a layout, since changing the params alone
                // does not re-lay out the row.
                row.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                row.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimations--;
                // Clearing the tag stops this row being reused as a placeholder later.
                row.setTag(null);
                state.animating = false;
                if (!state.expanding) {
                    // Collapsed only now, so the rows stay visible while the placeholder shrinks
                    // to 0.
                    listView.collapseGroup(groupPosition);
                }
                // The list then asks again and gets the real rows and their real count.
                notifyDataSetChanged();
            }
        });
        // Balanced by the decrement in onAnimationEnd, which also runs when the animator is
        // cancelled.
        runningAnimations++;
        animator.start();
        return row;
    }
}
