package m1;

/**
 * Animation state of one group of an AnimatedExpandableListAdapter.
 */
public final class GroupState {
    public boolean animating = false;
    public boolean expanding = false;
    public int firstChildPosition;
    /**
     * -1 until a placeholder has measured the group's rows.
     */
    public int heightHint = -1;
}
