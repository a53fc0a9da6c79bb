/*
 * Stand-in for the image loader's builder, used only by GlideConfiguration.
 * Nothing in the app loads images, so nothing reads it.
 */
package unnamed;

public class ImageLoaderBuilder {
    public BitmapFormat decodeFormat;
}
