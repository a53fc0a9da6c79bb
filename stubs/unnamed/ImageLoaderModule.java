/*
 * Stand-in for the image loader's configuration-module interface, used only by GlideConfiguration.
 * Nothing in the app loads images, so nothing calls it.
 */
package unnamed;

public interface ImageLoaderModule {
    void applyOptions(ImageLoaderBuilder builder);
}
