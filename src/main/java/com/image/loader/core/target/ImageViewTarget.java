/*
 * Adapts an ImageView to the ViewTarget contract: images go in through setImageBitmap or
 * setImageDrawable. When layout gives no positive size, the decode width and height fall back to
 * the view's max width and height, read by reflection. While the view is still reachable through
 * the weak reference, the scale type comes from the view itself.
 */
package com.image.loader.core.target;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.image.loader.core.model.ScaleType;
import com.image.loader.util.Logger;

import java.lang.reflect.Field;

public class ImageViewTarget extends ViewTarget {

	public ImageViewTarget(ImageView imageView) {
		super(imageView);
	}

	@Override
	protected void setBitmapOnView(Bitmap bitmap, View view) {
		((ImageView) view).setImageBitmap(bitmap);
	}

	@Override
	protected void setDrawableOnView(Drawable drawable, View view) {
		((ImageView) view).setImageDrawable(drawable);

		// An AnimationDrawable does not run on its own after being set, so it is started here; any
		// other drawable is left as it is.
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

	@Override
	public int getWidth() {
		int width = super.getWidth();
		// A zero or negative width means layout gave nothing usable (WRAP_CONTENT, for instance,
		// comes back as a negative layout value), so the view's max width is tried instead; if
		// that is unset too, the result is 0.
		if (width <= 0) {
			ImageView view = (ImageView) viewRef.get();
			if (view != null) {
				width = getIntField(view, "mMaxWidth"); // Check maxWidth
														// parameter
			}
		}
		return width;
	}

	@Override
	public int getHeight() {
		int height = super.getHeight();
		if (height <= 0) {
			ImageView view = (ImageView) viewRef.get();
			if (view != null) {
				height = getIntField(view, "mMaxHeight"); // Check maxHeight
															// parameter
			}
		}
		return height;
	}

	@Override
	public ScaleType getScaleType() {
		ImageView view = (ImageView) viewRef.get();
		return view != null ? ScaleType.fromImageView(view) : super
				.getScaleType();
	}

	@Override
	public View getView() {
		return getImageView();
	}

	public ImageView getImageView() {
		return (ImageView) super.getView();
	}

	private static int getIntField(Object object, String fieldName) {
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int value = (Integer) field.get(object);
			// Only a value strictly between 0 and Integer.MAX_VALUE counts; anything else, and any
			// reflection failure, gives 0, which callers treat as an unknown size.
			if (value > 0 && value < Integer.MAX_VALUE) {
				return value;
			}
		} catch (Exception e) {
			Logger.logError(e);
		}
		return 0;
	}
}
