/*
 * Sets Glide to decode images as ARGB_8888 bitmaps and registers no extra components.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * A GlideModule
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Apply an ARGB_8888 Bitmap format for all images
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default loaders and decoders.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
