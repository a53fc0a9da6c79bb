package com.mivorio.dev665279.app677809;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that always reports itself as focused and ignores losing focus,
 * so that its text keeps scrolling as a marquee even when it does not
 * actually have focus.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // TextView runs its marquee only while the view reports focus, so always answering true
        // keeps it moving.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss is dropped so the marquee is not stopped. Focus gains still pass through.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is ignored for the same reason.
        if (focused)
            super.onWindowFocusChanged(focused);
    }

}
