/*
 * A Glide module whose only setting makes Glide prefer decoding bitmaps as 32-bit ARGB_8888,
 * keeping alpha and full colour depth; it registers no components.
 */
package com.elmemex.offline.okay;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // The module registers no components.
    }
}
