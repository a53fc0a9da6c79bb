/*
 * Stand-in for the image loader's decode-format option, used only by GlideConfiguration.
 * Nothing in the app loads images, so nothing reads it.
 */
package unnamed;

public enum BitmapFormat {
    PREFER_ARGB_8888
}
