package com.image.loader.core.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.image.loader.core.model.ScaleType;
import com.image.loader.util.Logger;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * A uniform way to set bitmap or drawable in {@link android.view.View View}. For example, {@link android.widget.ImageView ImageView}.
 */
public abstract class ViewTarget implements Target {

	/**
	 * Weak reference, so a pending load does not keep the view alive; once cleared, isCollected is
	 * true and nothing more is set.
	 */
	protected Reference<View> viewRef;
	protected boolean useViewSize;

	public ViewTarget(View view) {
		this(view, true);
	}

	/**
	 * With useViewSize false the measured size is skipped and only the layout params are used.
	 */
	public ViewTarget(View view, boolean useViewSize) {
		if (view == null)
			throw new IllegalArgumentException("view must not be null");

		viewRef = new WeakReference<View>(view);
		this.useViewSize = useViewSize;
	}

	@Override
	public int getWidth() {
		int width = 0;

		View view = viewRef.get();
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// Measured width is skipped for WRAP_CONTENT, since it reflects the current content
			// rather than the space to fill. Before layout it is 0, so the params width is taken
			// next; MATCH_PARENT and WRAP_CONTENT are negative there, so callers still see 0 or
			// less.
			if (useViewSize && params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
				width = view.getWidth(); // Get actual image width
			}
			if (width <= 0 && params != null)
				width = params.width; // Get layout width parameter
		}

		return width;
	}

	@Override
	public int getHeight() {
		int height = 0;

		View view = viewRef.get();
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (useViewSize && params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				height = view.getHeight(); // Get actual image height
			}
			if (height <= 0 && params != null)
				height = params.height; // Get layout height parameter
		}

		return height;
	}

	@Override
	public ScaleType getScaleType() {
		return ScaleType.CROP;
	}

	@Override
	public View getView() {
		return viewRef.get();
	}

	@Override
	public boolean isCollected() {
		return viewRef.get() == null;
	}

	@Override
	public int viewHashCode() {
		View view = viewRef.get();
		// Once the view is gone, the target's own identity hash is used, so it no longer matches
		// values computed from the view.
		return view == null ? super.hashCode() : view.hashCode();
	}

	/** @return true if the bitmap was set into the view; only works on the UI thread. */
	@Override
	public boolean setBitmap(Bitmap bitmap) {
		boolean result = false;
		// Views may only be changed on the main thread; from any other thread nothing is set and
		// false is returned.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View view = viewRef.get();
			if (view != null) {
				result = true;
				setBitmapOnView(bitmap, view);
			}
		} else {
			Logger.logWarning("Can't set a bitmap into view. You should call ImageLoader on UI thread for it.");
		}
		return result;
	}

	/** @return true if the drawable was set into the view; only works on the UI thread. */
	@Override
	public boolean setDrawable(Drawable drawable) {
		boolean result = false;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View view = viewRef.get();
			if (view != null) {
				result = true;
				setDrawableOnView(drawable, view);
			}
		} else {
			Logger.logWarning("Can't set a drawable into view. You should call ImageLoader on UI thread for it.");
		}
		return result;
	}

	protected abstract void setBitmapOnView(Bitmap bitmap, View view);

	protected abstract void setDrawableOnView(Drawable drawable, View view);

}
