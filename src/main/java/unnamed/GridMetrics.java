package unnamed;

import android.content.Context;

/**
 * The reference column width of ColumnGridLayoutManager, from resources.
 */
public final class GridMetrics {

    private GridMetrics() {
    }

    public static boolean isColumnAdjustEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.grid_column_adjust);
    }

    /** In pixels. */
    public static int getReferenceGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
