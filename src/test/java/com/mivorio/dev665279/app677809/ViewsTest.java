/*
 * Robolectric tests of the app's custom views. They check how ColumnGridLayoutManager picks a
 * column count from the laid-out width, that DetachingRecyclerView releases its adapter when
 * removed from the window, and that ScrollingTextView still reports focus after losing it. They
 * also check that ScrimInsetsFrameLayout paints its foreground only over the insets it was given.
 * setUp gives every test a fresh activity whose content is an empty FrameLayout, and the views are
 * measured and drawn inside it.
 */
package com.mivorio.dev665279.app677809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Width is in pixels and height is fixed at 500; idling the main looper runs the queued layout
     * pass, which the span-count assertions depend on.
     */
    private RecyclerView attachRecycler(RecyclerView recyclerView, int width) {
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 500));
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    public void columnGridPicksSpanClosestToReferenceWidthOnceLaidOut() {
        // reference width 360dp = 360px at Robolectric's density; minimum 1 gives a 360px column
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(manager);
        // attached before layout: width 0, the minimum is used until the layout pass
        assertEquals(1, manager.getSpanCount());
        attachRecycler(recyclerView, 1080);
        // 1080px wide over 360px columns gives exactly 3.
        assertEquals(3, manager.getSpanCount());
        // attached again, the grid keeps its columns
        root.removeView(recyclerView);
        attachRecycler(recyclerView, 1080);
        assertEquals(3, manager.getSpanCount());

        // reference 360 / 4 = 90px columns: 12 of them within the nine tried
        assertEquals(12, manager.computeSpanCount(4));
    }

    @Test
    public void columnGridKeepsMinimumWhenMoreColumnsFitWorse() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(manager);
        attachRecycler(recyclerView, 300);
        // desired 180px: 2 columns of 150 beat 3 of 100
        assertEquals(2, manager.getSpanCount());
        // not attached: the minimum comes back unchanged
        assertEquals(7, new ColumnGridLayoutManager(activity, 1).computeSpanCount(7));
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenLeavingWindow() {
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 1));
        attachRecycler(recyclerView, 300);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        assertNotNull(recyclerView.getAdapter());
        // Removing the view detaches it from the window, which is the moment the adapter is
        // expected to go.
        root.removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void scrollingTextViewKeepsReportingFocus() {
        ScrollingTextView textView = new ScrollingTextView(activity);
        root.addView(textView);
        textView.setFocusable(true);
        textView.requestFocus();
        textView.clearFocus();
        // Called directly to mimic the window losing focus; after this and clearFocus, a plain
        // view would report false.
        textView.onWindowFocusChanged(false);
        assertTrue(textView.isFocused());
    }

    /**
     * Collects the rectangles drawn on a canvas from Robolectric's recorded paint history, in
     * drawing order; empty ones are dropped so a zero inset adds nothing. The cast requires the
     * legacy canvas shadow.
     */
    private static List<Rect> paintedRects(Canvas canvas) {
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) Shadow.extract(canvas);
        List<Rect> rects = new ArrayList<>();
        for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent event = shadow.getDrawnRect(i);
            Rect rect = new Rect((int) event.left, (int) event.top, (int) event.right, (int) event.bottom);
            if (!rect.isEmpty()) {
                rects.add(rect);
            }
        }
        return rects;
    }

    @Test
    public void scrimInsetsDrawsForegroundOnlyInSetInsets() {
        // A half-transparent red foreground, so a scrim is drawn wherever an inset exists.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80ff0000").build());
        layout.layout(0, 0, 200, 1000);

        Canvas before = new Canvas();
        layout.draw(before);
        // Empty because nothing has set insets yet.
        assertTrue(paintedRects(before).isEmpty());

        // Left 10, top 50, right 0, bottom 100.
        Rect insets = new Rect(10, 50, 0, 100);
        layout.fitSystemWindows(insets);
        // Clearing the rect after the call shows the layout holds its own copy of the insets; the
        // draw below still uses 10, 50 and 100.
        insets.set(0, 0, 0, 0);
        Canvas after = new Canvas();
        layout.draw(after);
        List<Rect> rects = paintedRects(after);
        // Top band 0 to 50 across the full 200px; bottom band from 1000 - 100 = 900 to 1000; left
        // band 10px wide between them, from 50 to 900. The right band has zero width and is
        // filtered out.
        assertEquals(3, rects.size());
        assertEquals(new Rect(0, 0, 200, 50), rects.get(0));
        assertEquals(new Rect(0, 900, 200, 1000), rects.get(1));
        assertEquals(new Rect(0, 50, 10, 900), rects.get(2));
    }
}
