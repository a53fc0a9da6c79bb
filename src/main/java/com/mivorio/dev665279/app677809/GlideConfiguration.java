/*
 * Image loader module hook: applyOptions writes a single field on the supplied builder and leaves
 * every other option as the builder had it.
 */
package com.mivorio.dev665279.app677809;

import unnamed.BitmapFormat;
import unnamed.ImageLoaderBuilder;
import unnamed.ImageLoaderModule;

/**
 * Makes image decoding prefer ARGB_8888 bitmaps.
 */
public class GlideConfiguration implements ImageLoaderModule {
    @Override
    public final void applyOptions(ImageLoaderBuilder builder) {
        builder.decodeFormat = BitmapFormat.PREFER_ARGB_8888;
    }
}
