/*
 * Works out how far to shrink an image when it is decoded. calculateSampleSize picks an integer
 * sample size from the source size, the target size and the scale type. resolveTargetSize builds
 * the target size from a Target, falling back to the image size, and calculateScaleRatio gives the
 * float factor still needed after sampling. Every sample size is finally raised until the decoded
 * image fits maxSize, which the static block sets once from the GL max texture size.
 */
package com.image.loader.util;

import android.opengl.GLES10;

import com.image.loader.core.model.ImageSize;
import com.image.loader.core.model.ScaleType;
import com.image.loader.core.target.Target;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sample size and scale helpers; decoded sizes are limited by the GL max texture size (at least 2048).
 *
 */
public final class ImageScale {
	private static ImageSize maxSize = null;
	static {
		int[] maxGl = new int[1];
		GLES10.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxGl, 0);
		// maxGl starts at 0, so if the query writes nothing the floor of 2048 applies and maxSize
		// is never below 2048 on either side.
		int maxSize = Math.max(maxGl[0], 2048);
		ImageScale.maxSize = new ImageSize(maxSize, maxSize);
	}

	// Sample size for the scale type, raised further until the image fits the max texture size
	public static int calculateSampleSize(ImageSize srcSize, ImageSize targetSize, ScaleType scaleType, boolean powerOf2Scale) {
		int sampleWidth = srcSize.getWidth(); // 原图
		int sampleHeight = srcSize.getHeight();

		int targetWidth = targetSize.getWidth(); // 目标显示区域
		int targetHeight = targetSize.getHeight();

		int scale = 1;
		switch (scaleType) {
			case CROP:
				if (powerOf2Scale) {
					final int halfWidth = sampleWidth / 2;
					final int halfHeight = sampleHeight / 2;
					// CROP doubles only while both halved sides still exceed the target, so
					// neither decoded side drops below it; 4000x3000 into 500x500 goes 1, 2, 4 and
					// stops because 2000/4 is not above 500.
					while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
						scale *= 2;
					}
				} else {
					int widthScale = sampleWidth / targetWidth;
					int heightScale = sampleHeight / targetHeight;
					// The smaller integer ratio keeps both sides at or above the target: 4000x3000
					// into 500x500 gives min(8, 6) = 6. Both target sides must be nonzero here,
					// since they divide.
					scale = Math.min(widthScale, heightScale);
				}
				break;
			case FIT_INSIDE:
				if (powerOf2Scale) {
					final int halfWidth = sampleWidth / 2;
					final int halfHeight = sampleHeight / 2;
					while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
						scale *= 2;
					}
				} else {
					int widthScale = sampleWidth / targetWidth;
					int heightScale = sampleHeight / targetHeight;
					// The larger ratio makes the longer side fit: 4000x3000 into 500x500 gives
					// max(8, 6) = 8.
					scale = Math.max(widthScale, heightScale);
				}
				break;
			default:
		}

		if (scale < 1) {
			scale = 1;
		}
		return computeSampleSize(sampleWidth, sampleHeight, scale, powerOf2Scale);
	}

	/**
	 * Each dimension is resolved on its own: a target with width 0 and height 300 yields the
	 * image's width and 300.
	 */
	public static ImageSize resolveTargetSize(Target target, ImageSize imageSize) { // 实际显示区域
		int width = target.getWidth();
		if (width <= 0) {
			width = imageSize.getWidth();
		}
		int height = target.getHeight();
		if (height <= 0) {
			height = imageSize.getHeight();
		}
		return new ImageSize(width, height);
	}

	public static int getMaxSampleSize(ImageSize originalSize) {
		int originalWidth = originalSize.getWidth();
		int originalHeight = originalSize.getHeight();
		int maxWidth = maxSize.getWidth();
		int maxHeight = maxSize.getHeight();
		// The smallest sample size that brings both sides within maxSize, rounded up: 5000x1000
		// with a 2048 limit gives max(ceil(2.44), ceil(0.49)) = 3.
		return Math.max((int) Math.ceil(originalWidth / (float) maxWidth),
				(int) Math.ceil(originalHeight / (float) maxHeight));
	}

	/**
	 * @return factor by which the source image is scaled to fit the target size, or 1 if it needs no scaling
	 */
	public static float calculateScaleRatio(ImageSize srcSize, ImageSize targetSize, ScaleType scaleType, boolean useFitScaling) {
		int sampleWidth = srcSize.getWidth(); // 原图
		int sampleHeight = srcSize.getHeight();

		int targetWidth = targetSize.getWidth(); // 目标显示区域
		int targetHeight = targetSize.getHeight();

		float widthRatio = sampleWidth / (float) targetWidth;
		float heightRatio = sampleHeight / (float) targetHeight;
		boolean fitBaseOnWidth = ((scaleType == ScaleType.FIT_INSIDE && widthRatio >= heightRatio) || (scaleType == ScaleType.CROP && widthRatio < heightRatio));

		if (fitBaseOnWidth) {
			targetHeight = (int) (sampleHeight / widthRatio);
		} else {
			targetWidth = (int) (sampleWidth / heightRatio);
		}
		// Without fit scaling, only a strict shrink is returned; with it, any change up or down
		// counts. For 1000x500 into 200x200, CROP gives targetWidth 400, so 0.4, and FIT_INSIDE
		// gives targetHeight 100, so 0.2.
		if ((!useFitScaling && targetWidth < sampleWidth && targetHeight < sampleHeight) // origin sampled
				|| (useFitScaling && targetWidth != sampleWidth && targetHeight != sampleHeight)) { // fit sampled
			return targetWidth / (float) sampleWidth;
		} else {
			return 1f;
		}
	}

	private static int computeSampleSize(int sampleWidth, int sampleHeight, int scale, boolean powerOf2Scale) {

		int maxWidth = maxSize.getWidth();
		int maxHeight = maxSize.getHeight();
		// An 8000-wide source with a 2048 limit ends at 4 either way: 1, 2, 3, 4 when stepping by
		// one, or 1, 2, 4 when doubling.
		while (sampleWidth / scale > maxWidth || sampleHeight / scale > maxHeight) {
			if (powerOf2Scale)
				scale *= 2;
			else
				scale++;
		}

		return scale;
	}

}
