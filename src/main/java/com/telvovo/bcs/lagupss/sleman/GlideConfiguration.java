package com.telvovo.bcs.lagupss.sleman;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * A GlideModule
 */
public class GlideConfiguration implements a {
	/**
	 * Runs on the builder before Glide exists, so every image load gets this format.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		// Apply an ARGB_8888 Bitmap format for all images
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
