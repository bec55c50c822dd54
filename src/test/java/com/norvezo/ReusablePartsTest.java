/*
 * Exercises the app's reusable widgets and helpers one by one through their own public calls,
 * mostly built directly on the application context or a bare Activity. Covered are the typeface
 * attribute, checkbox, spinner, pager, map frame, animated expandable list, bidi text, layout
 * params, color cache, input content, pool, task dispatching and screen tracking. Layout and
 * animation are driven by stepping or idling the Robolectric main looper. The expandable-list test
 * relies on the static counter AnimatedExpandableListAdapter.runningAnimations, which must rise to
 * one while a row animates and fall back to zero afterwards. AppDriver.finish runs after every
 * test.
 */
package com.norvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.BaseExpandableListAdapter;

import androidx.viewpager.widget.PagerAdapter;

import app.filters.TaskDispatcher;
import app.pool.SynchronizedPool;
import app.text.TextDirectionFormatter;
import app.text.TextDirectionHeuristics;
import app.text.TextLayoutParams;
import app.tint.ColorStateListCache;
import com.norvezo.map.MapFrameLayout;
import com.norvezo.view.AnimatedExpandableListView;
import com.norvezo.view.CheckBox;
import com.norvezo.view.Spinner;
import com.norvezo.view.ViewPager;
import inputcontent.ContentInputConnection;
import m1.AnimatedExpandableListAdapter;
import m1.GroupState;
import m1.ObjectArrayAdapter;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's reusable parts, each through its own public call, grouped by part.
 */
@RunWith(RobolectricTestRunner.class)
public class ReusablePartsTest {
    @After
    public void finish() {
        AppDriver.finish();
    }

    /**
     * The application context used by tests that need no activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    // ---- views (com.norvezo.view, com.norvezo.map) ----

    private Typeface typeface(Class<? extends android.widget.TextView> type, String code) throws Exception {
        // Builds the view through its (Context, AttributeSet) constructor, the one inflation uses,
        // with only the typeface attribute set to the given code.
        return type.getConstructor(Context.class, android.util.AttributeSet.class).newInstance(ctx,
                Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, code).build()).getTypeface();
    }

    @Test
    public void textViewsTakeTypefaceAttribute() throws Exception {
        Typeface plain = new android.widget.TextView(ctx).getTypeface();
        // "normal" leaves the platform's default typeface unchanged.
        assertEquals(plain, typeface(com.norvezo.view.TextView.class, "normal"));
        assertEquals(Typeface.BOLD, typeface(com.norvezo.view.TextView.class, "bold").getStyle());
        assertEquals(Typeface.ITALIC, typeface(com.norvezo.view.Button.class, "italic").getStyle());
        // The "cardlock" code maps to condensed bold, here on the EditText variant.
        assertEquals(Typeface.create("sans-serif-condensed", Typeface.BOLD),
                typeface(com.norvezo.view.EditText.class, "cardlock"));
        assertEquals(Typeface.create("sans-serif-condensed", Typeface.NORMAL),
                typeface(com.norvezo.view.TextView.class, "condensed"));
        assertEquals(Typeface.create("sans-serif-light", Typeface.NORMAL),
                typeface(com.norvezo.view.TextView.class, "light"));
    }

    @Test
    public void checkBoxShowsAndTogglesCheckedState() {
        CheckBox box = new CheckBox(ctx, null);
        // A state-list drawable is set so that the checked state has an image to select.
        box.setImageResource(R.drawable.checkbox);
        box.toggle();
        assertTrue(box.isChecked());
        // After a toggle, state_checked appears in the drawable state, which is what the
        // state-list drawable selects on.
        assertTrue(Arrays.stream(box.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked));
        box.toggle();
        assertFalse(box.isChecked());
        assertFalse(Arrays.stream(box.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked));
    }

    @Test
    public void spinnerTurnsXmlEntriesIntoObjectArrayAdapter() {
        Spinner spinner = new Spinner(ctx, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.entries, "@array/pages_home_enterlocation_states").build());
        String[] entries = ctx.getResources().getStringArray(R.array.pages_home_enterlocation_states);
        ObjectArrayAdapter adapter = (ObjectArrayAdapter) spinner.getAdapter();
        assertEquals(entries.length, adapter.getCount());
        // Items are compared through toString against the same string array.
        assertEquals(entries[2], adapter.getItem(2).toString());
        // Without an entries attribute the spinner has no adapter at all.
        assertNull(new Spinner(ctx, Robolectric.buildAttributeSet().build()).getAdapter());
    }

    @Test
    public void viewPagerTakesNoTouch() {
        ViewPager pager = new ViewPager(ctx, null);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(View v, Object o) { return v == o; }
            @Override public Object instantiateItem(ViewGroup c, int i) { View v = new View(ctx); c.addView(v); return v; }
            @Override public void destroyItem(ViewGroup c, int i, Object o) { c.removeView((View) o); }
        });
        // The pager is measured and laid out at 300 by 200, so the drag below (down at x=250, move
        // to x=50, 200 px left) would be long enough to page a swiping pager.
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 300, 200);
        long t = SystemClock.uptimeMillis();
        // Neither intercept nor touch handling claims the gesture.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0)));
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 100, 0)));
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0)));
    }

    @Test
    public void mapFrameLayoutSizesMapViewToItself() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapFrameLayout frame = new MapFrameLayout(activity, null);
        View map = new View(activity);
        frame.addView(map);
        // handed over before the first layout, as the map fragment does
        frame.setMapView(map);
        activity.setContentView(frame, new ViewGroup.LayoutParams(200, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(200, map.getWidth());
        assertEquals(100, map.getHeight());
        // Resizing the frame to 300 by 150 resizes the map view with it.
        frame.setLayoutParams(new android.widget.FrameLayout.LayoutParams(300, 150));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(300, map.getWidth());
        assertEquals(150, map.getHeight());
    }

    /** Two groups of three 40 px rows. */
    static class RowsAdapter extends AnimatedExpandableListAdapter {
        @Override public int countChildren(int g) { return 3; }
        @Override public View getRealChildView(int g, int c, boolean last, View convert, ViewGroup parent) {
            View row = new View(parent.getContext());
            row.setMinimumHeight(40);
            return row;
        }
        @Override public int getGroupCount() { return 2; }
        @Override public Object getGroup(int g) { return g; }
        @Override public Object getChild(int g, int c) { return c; }
        @Override public long getGroupId(int g) { return g; }
        @Override public long getChildId(int g, int c) { return c; }
        @Override public boolean hasStableIds() { return true; }
        @Override public boolean isChildSelectable(int g, int c) { return true; }
        @Override public View getGroupView(int g, boolean expanded, View convert, ViewGroup parent) {
            android.widget.TextView row = new android.widget.TextView(parent.getContext());
            row.setHeight(50);
            row.setText("group " + g);
            return row;
        }
    }

    /** Runs main-looper tasks one by one until an animated row has started (getChildView ran). */
    private static void untilAnimationStarts() {
        // Single tasks are run one at a time, at most 50, stopping as soon as the animation
        // counter rises, so the test can inspect the group mid-animation.
        for (int i = 0; i < 50 && AnimatedExpandableListAdapter.runningAnimations == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, AnimatedExpandableListAdapter.runningAnimations);
    }

    @Test
    public void expandableListExpandsAndCollapsesWithAnimation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnimatedExpandableListView list = new AnimatedExpandableListView(activity, null);
        RowsAdapter adapter = new RowsAdapter();
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Lets the list lay out before the first expand.
        shadowOf(Looper.getMainLooper()).idle();
        GroupState state = adapter.getGroupState(0);

        list.animateExpand(0);
        // The group counts as expanded at once, before any animation frame.
        assertTrue(list.isGroupExpanded(0));
        untilAnimationStarts();
        assertTrue(state.animating);
        assertEquals(120, state.heightHint); // the animated row holds all three children
        // While animating, the adapter reports one child, the row that stands in for all three.
        assertEquals(1, adapter.getChildrenCount(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(state.animating);
        // After the animation the real three children are back.
        assertEquals(3, adapter.getChildrenCount(0));

        list.animateCollapse(0);
        untilAnimationStarts();
        assertTrue(state.animating);
        // During a collapse the group still reports expanded until the animation ends.
        assertTrue(list.isGroupExpanded(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(state.animating);
        assertFalse(list.isGroupExpanded(0));
        // The static counter returns to zero, so later tests start from a clean count.
        assertEquals(0, AnimatedExpandableListAdapter.runningAnimations);
    }

    /**
     * Any adapter that is not an AnimatedExpandableListAdapter is refused with a
     * ClassCastException.
     */
    @Test(expected = ClassCastException.class)
    public void expandableListRefusesForeignAdapter() {
        new AnimatedExpandableListView(ctx, null).setAdapter(new BaseExpandableListAdapter() {
            @Override public int getGroupCount() { return 0; }
            @Override public int getChildrenCount(int g) { return 0; }
            @Override public Object getGroup(int g) { return null; }
            @Override public Object getChild(int g, int c) { return null; }
            @Override public long getGroupId(int g) { return g; }
            @Override public long getChildId(int g, int c) { return c; }
            @Override public boolean hasStableIds() { return false; }
            @Override public View getGroupView(int g, boolean e, View v, ViewGroup p) { return null; }
            @Override public View getChildView(int g, int c, boolean l, View v, ViewGroup p) { return null; }
            @Override public boolean isChildSelectable(int g, int c) { return false; }
        });
    }

    // ---- text (app.text) ----

    private static final String HEBREW = "\u05e9\u05dc\u05d5\u05dd";

    @Test
    public void unicodeWrapEmbedsRtlTextInLtrContext() {
        TextDirectionFormatter ltr = TextDirectionFormatter.LTR_FORMATTER;
        // RTL text in an LTR context is wrapped in a right-to-left embedding (U+202B ... U+202C),
        // with a left-to-right mark (U+200E) on each side.
        assertEquals("\u200e\u202b" + HEBREW + "\u202c\u200e",
                ltr.unicodeWrap(HEBREW, TextDirectionHeuristics.LTR).toString());
        // LTR text needs no wrapping and comes back unchanged.
        assertEquals("hello", ltr.unicodeWrap("hello", TextDirectionHeuristics.LTR).toString());
    }

    @Test
    public void firstAndLastStrongDirectionOfMixedText() {
        String mixed = "abc " + HEBREW + " 12";
        // The first strong character is Latin, giving -1. The last strong one is Hebrew, giving 1,
        // because the trailing digits are not strong. Digits and punctuation alone give 0.
        assertEquals(-1, TextDirectionFormatter.firstStrongDirection(mixed));
        assertEquals(1, TextDirectionFormatter.lastStrongDirection(mixed));
        assertEquals(0, TextDirectionFormatter.firstStrongDirection("12 ."));
    }

    private static TextLayoutParams params(float size, android.text.TextDirectionHeuristic dir, int strategy, int hyph) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(size);
        return new TextLayoutParams(paint, dir, strategy, hyph);
    }

    @Test
    public void textLayoutParamsFollowPaintDirectionBreakAndHyphenation() {
        android.text.TextDirectionHeuristic ltr = android.text.TextDirectionHeuristics.LTR;
        TextLayoutParams a = params(20f, ltr, Layout.BREAK_STRATEGY_HIGH_QUALITY, Layout.HYPHENATION_FREQUENCY_FULL);
        TextLayoutParams b = params(20f, ltr, Layout.BREAK_STRATEGY_HIGH_QUALITY, Layout.HYPHENATION_FREQUENCY_FULL);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(a.toString(), b.toString());
        assertTrue(a.toString().contains("textSize=20.0"));
        // breakStrategy=1 and hyphenationFrequency=2 are the values of BREAK_STRATEGY_HIGH_QUALITY
        // and HYPHENATION_FREQUENCY_FULL.
        assertTrue(a.toString().endsWith("breakStrategy=1, hyphenationFrequency=2}"));
        TextLayoutParams bigger = params(30f, ltr, Layout.BREAK_STRATEGY_HIGH_QUALITY, Layout.HYPHENATION_FREQUENCY_FULL);
        assertNotEquals(a, bigger);
        // A different text size changes the hash as well as equality and the text form.
        assertNotEquals(a.hashCode(), bigger.hashCode());
        assertNotEquals(a.toString(), bigger.toString());
        // Direction, break strategy and hyphenation each break equality when changed alone.
        assertNotEquals(a, params(20f, android.text.TextDirectionHeuristics.RTL, Layout.BREAK_STRATEGY_HIGH_QUALITY, Layout.HYPHENATION_FREQUENCY_FULL));
        assertNotEquals(a, params(20f, ltr, Layout.BREAK_STRATEGY_SIMPLE, Layout.HYPHENATION_FREQUENCY_FULL));
        assertNotEquals(a, params(20f, ltr, Layout.BREAK_STRATEGY_HIGH_QUALITY, Layout.HYPHENATION_FREQUENCY_NONE));
    }
    // ---- tint (app.tint) ----

    @Test
    public void colorStateListCacheReturnsAppColorsAndDrawables() {
        // The default ARGB value of the app's blue color resource.
        assertEquals(0xFF0B4F9C, ColorStateListCache.getColorStateList(ctx, R.color.cfn_blue).getDefaultColor());
        // A bitmap resource comes back as a BitmapDrawable and a selector as a StateListDrawable.
        assertTrue(ColorStateListCache.getDrawable(ctx, R.drawable.map_pin) instanceof BitmapDrawable);
        assertTrue(ColorStateListCache.getDrawable(ctx, R.drawable.checkbox) instanceof StateListDrawable);
    }

    // ---- input content (inputcontent) ----

    @Test
    public void contentInputConnectionOffersContentToListenerFirst() {
        List<String> calls = new ArrayList<>();
        BaseInputConnection target = new BaseInputConnection(new View(ctx), false) {
            @Override public boolean commitContent(InputContentInfo info, int flags, android.os.Bundle opts) {
                calls.add("target " + info.getContentUri());
                return true;
            }
        };
        boolean[] consume = {true};
        // The listener's return value decides whether the content stops there; consume toggles
        // that between the two commits.
        ContentInputConnection connection = new ContentInputConnection(target, (info, flags, opts) -> {
            calls.add("listener " + info.getContentUri());
            return consume[0];
        });
        InputContentInfo content = new InputContentInfo(Uri.parse("content://pics/1"),
                new ClipDescription("pic", new String[] {"image/png"}));
        // When the listener consumes the content, the target's commitContent is never called.
        assertTrue(connection.commitContent(content, 0, null));
        assertEquals(List.of("listener content://pics/1"), calls);
        consume[0] = false;
        calls.clear();
        // When the listener declines, the connection passes the content on to the target, whose
        // true becomes the result.
        assertTrue(connection.commitContent(content, 0, null));
        assertEquals(List.of("listener content://pics/1", "target content://pics/1"), calls);
    }

    // ---- pool (app.pool) ----

    @Test
    public void synchronizedPoolHandsOutOnceAndKeepsAtMostTwelve() {
        SynchronizedPool pool = new SynchronizedPool();
        Object item = new Object();
        // An empty pool hands out null.
        assertNull(pool.acquire());
        assertTrue(pool.release(item));
        assertSame(item, pool.acquire());
        // A released object is handed out once; the next acquire finds the pool empty again.
        assertNull(pool.acquire());
        // Starting from empty, twelve releases are accepted and the thirteenth is refused.
        for (int i = 0; i < 12; i++) {
            assertTrue(pool.release(new Object()));
        }
        assertFalse(pool.release(new Object()));
    }

    // ---- task dispatch and screen tracking ----

    static class OwnedQueue extends ArrayDeque<Object> implements j.ViewOwner { }

    /**
     * Records every output delivered to it, so the test can check it was delivered exactly once.
     */
    static class Item implements m2.QueuedItem, m2.QueuedTask {
        final List<m2.QueueOutput> deliveries = new ArrayList<>();
        @Override public void deliver(m2.QueueOutput output) { deliveries.add(output); }
    }

    @Test
    public void drainQueueDeliversEachItemOnce() {
        OwnedQueue queue = new OwnedQueue();
        Item first = new Item();
        Item second = new Item();
        queue.add(first);
        queue.add(second);
        m2.QueueOutput output = new m2.QueueOutput() { };
        // A dispatcher created busy leaves both items in the queue undelivered.
        new TaskDispatcher(queue, true, new c.ViewCallback() { }).drainQueue(output);
        assertEquals(2, queue.size()); // a busy dispatcher delivers nothing
        TaskDispatcher dispatcher = new TaskDispatcher(queue, false, new c.ViewCallback() { });
        dispatcher.drainQueue(output);
        // The second drain finds the queue empty and delivers nothing more.
        dispatcher.drainQueue(output);
        assertEquals(List.of(output), first.deliveries);
        assertEquals(List.of(output), second.deliveries);
        assertTrue(queue.isEmpty());
        // Draining leaves the dispatcher not busy.
        assertFalse(dispatcher.busy);
    }

    @Test
    public void trackScreenSendsOneScreenviewHitWithName() {
        MainActivity activity = AppDriver.start(null).get();
        activity.trackScreen("Reusable parts");
        List<Map<String, String>> hits = ((CFNApplication) activity.getApplication()).tracker.hits;
        List<Map<String, String>> named = new ArrayList<>();
        // The hits are filtered while holding the list's monitor, so any writer that also
        // synchronizes on the list cannot change it mid-stream.
        synchronized (hits) {
            hits.stream().filter(h -> "Reusable parts".equals(h.get("&cd"))).forEach(named::add);
        }
        assertEquals(1, named.size());
        // The single matching hit has hit type screenview.
        assertEquals("screenview", named.get(0).get("&t"));
    }
}
