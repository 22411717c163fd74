package com.rennefen.joylandbounce;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a drawable at its own pixel size, with no density scaling.
 */
class UnscaledBitmapLoader {

	public static Bitmap loadFromResource(Resources resources, int resId, BitmapFactory.Options options)
	{
		if (options == null) options = new BitmapFactory.Options();
		options.inScaled = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}
}
