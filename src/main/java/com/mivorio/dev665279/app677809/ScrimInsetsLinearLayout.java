/*
 * Paints a scrim drawable over the edge bands of this linear layout that system window insets
 * cover, drawn after its children. The drawable is read from layout attributes when the view is
 * built. fitSystemWindows keeps a copy of the insets, enables drawing only if a scrim exists and
 * requests a redraw, and draw then fills the top, bottom, left and right bands from those insets.
 * The drawable's callback is set only while the view is attached to a window.
 */
package com.mivorio.dev665279.app677809;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.R;
import android.support.v4.view.ViewCompat;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Drawable painted into each inset band; if the attribute is absent it stays null and no scrim
     * is drawn.
     */
    private Drawable scrim;

    /**
     * Copy of the most recent insets from fitSystemWindows; it is null until that first call, and
     * draw skips painting while it is null.
     */
    private Rect insets;

    /**
     * One Rect reused for all four bands, so nothing is allocated per frame.
     */
    private Rect scrimBounds = new Rect();

	private OnInsetsCallback insetsCallback = null;

	public interface OnInsetsCallback {
	}

	public ScrimInsetsLinearLayout(final Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Reads the same styleable as the frame layout variant, so the same attribute works for
        // this layout too.
        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (a == null) {
            return;
        }

        // The drawable sits at index 0 and is read before the array is recycled.
        scrim = a.getDrawable(0);
        a.recycle();

        // Kept from drawing until insets arrive and a scrim is known to exist.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first, so the bands cover them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // Example: on a 720 by 1280 view with insets top 50, bottom 96, left 0 and right 0, the
        // top band is (0,0,720,50), the bottom band is (0,1184,720,1280), and the side bands have
        // zero width; the sides span only the height between the top and bottom bands, so the
        // corners are painted once.
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Offsetting by the scroll position pins the bands to the visible area; restoreToCount
            // removes the offset.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width-insets.right, insets.top,
                    width, height - insets.bottom);
            scrim.setBounds(scrimBounds);

            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        this.insets = new Rect(insets);
        // Turns drawing on only if there is a scrim to paint.
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true tells the framework this view consumed the insets.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // While attached, the drawable's invalidateSelf redraws this view; the callback is
            // cleared on detach so the drawable no longer refers to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

	public void setOnInsetsCallback(OnInsetsCallback callback){
		insetsCallback = callback;
	}

}
