/*
 * Supplies the ViewPager pages of the album viewer, one per MediaInfo. createPageView inflates a
 * page, tags it with a PageTag, and picks a bind method from the item's type bits. That method
 * loads the preview through ThumbnailLoader and registers a DownloadListener holder with the
 * DownloadTaskTracker. The holders switch the page's video or burst stub, progress bar and click
 * handlers as download callbacks arrive, calling back into the owning AlbumPageFragment.
 * getItemPosition reads the PageTag to decide which pages survive notifyDataSetChanged, and
 * destroyItem cancels any image still loading into a page it removes.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.DownloadListener;
import com.jaltatia.wearablecamera.core.download.DownloadTaskTracker;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.view.OnThrottledClickListener;

import java.util.ArrayList;
import java.util.List;

public class MediaPagerAdapter extends PagerAdapter {

	private final int        KIND_ZERO   = 0;
	private final int        KIND_ONE    = 1;
	private DisplayImageOptions videoOptions;
	private DisplayImageOptions photoOptions;
	private AlbumPageFragment   fragment;
	private DownloadTaskTracker callbackRegistry;
	private ThumbnailLoader imageLoader;
	private List<MediaInfo> items;

	public MediaPagerAdapter(AlbumPageFragment fragment, List<MediaInfo> items, ThumbnailLoader imageLoader, DownloadTaskTracker callbackRegistry) {
		this.items = items;
		this.fragment = fragment;
		this.imageLoader = imageLoader;
		this.callbackRegistry = callbackRegistry;
		// Turning off inScaled decodes previews at their stored pixel size instead of scaling them
		// to screen density.
		BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
		decodingOptions.inScaled = false;
		// Photo and video options differ only in the drawable shown while loading; loadImage picks
		// between them.
		photoOptions = new DisplayImageOptions.Builder()
				.decodingOptions(decodingOptions)
				.showImageOnLoading(R.drawable.bg_album_page_picture_loading)
				.showImageOnFail(R.drawable.bg_album_no_pictures)
				.displayer(this.imageLoader.getDisplayer())
				.showImageForEmptyUri(R.drawable.bg_album_no_pictures)
				.resetViewBeforeLoading(false)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		videoOptions = new DisplayImageOptions.Builder()
				.decodingOptions(decodingOptions)
				.showImageOnLoading(R.drawable.bg_album_page_video_loading)
				.showImageOnFail(R.drawable.bg_album_no_pictures)
				.displayer(this.imageLoader.getDisplayer())
				.showImageForEmptyUri(R.drawable.bg_album_no_pictures)
				.resetViewBeforeLoading(false)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	@Override
	public int getCount() {
		return items.size();
	}

    /**
     * Override so that the old content can be removed  when notifyDataSetChanged(), otherwise,
     * the items in the ViewPager will not be rebuilt when call notifyDataSetChanged().
     */
    @Override
    public int getItemPosition(Object object) {
        // A null page comes from createPageView running while the fragment was detached, and is
        // always dropped.
        if (object == null) {
            return POSITION_NONE;
        }
        PageTag pageTag = (PageTag)(((View)object).getTag());
        // The page that was last in the list at creation is always rebuilt, as is any page whose
        // stored position is now past the end.
        if (pageTag.position >= (items.size() - 1)) {
            Logger.log("MediaPagerAdapter", "Page item changed");
            return POSITION_NONE;
        } else {
            // The page is matched by its distance from the end of the list. For example, a page
            // made at position 3 of 10 has reversePosition 6; after two items are added, giving
            // 12, it is compared with the item at 12 - 6 - 1 = 5.
            int pos = items.size() - pageTag.reversePosition - 1;
            if (pos < 0 || pos >= items.size()) {
                Logger.log("MediaPagerAdapter", "Page item changed");
                return POSITION_NONE;
            }
            // Identity comparison: the page is kept only if the very same MediaInfo object sits at
            // the computed index.
            if (pageTag.item == items.get(pos)) {
                Logger.log("MediaPagerAdapter", "Page item unchanged");
                return POSITION_UNCHANGED;
            } else {
                Logger.log("MediaPagerAdapter", "Page item changed");
                return POSITION_NONE;
            }
        }
    }

    @Override
	public Object instantiateItem (ViewGroup container, int position) {
		return createPageView(container, position);
	}

	/**
	 * The object is the page view itself, as returned by instantiateItem, and may be null for a
	 * page that was never built.
	 */
	@Override
	public void destroyItem (ViewGroup container, int position, Object object) {
		View view = (View)object;
		if (view == null) {
			return;
		}
		// Stopping the pending display task keeps a late-arriving image from being set on a view
		// that is leaving the pager.
		View scrnail = view.findViewById(R.id.media_sreennail);

		if (scrnail != null) {
			Logger.log("MediaPagerAdapter", "Cancel displaying.");
			imageLoader.cancelDisplayTask((ImageView) scrnail);
		}

		container.removeView(view);
	}

	/**
	 * Only swaps the reference; pages already built change only when getItemPosition runs during
	 * the next notifyDataSetChanged.
	 */
	public void setItems(ArrayList<MediaInfo> items) {
		this.items = items;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its own view, so identity is the test.
		return view.equals(object);
	}

    /**
     * Returns null, without adding anything to the container, when the fragment has no activity;
     * getItemPosition and destroyItem both accept that null.
     */
    public View createPageView(ViewGroup container, int position) {
        MediaInfo item = items.get(position);

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View view = inflater.inflate(R.layout.item_albums_viewpager, container, false);

		Activity activity = fragment.getActivity();
		if (activity == null) {
			view = null;
		} else {
			// The page background follows the fragment's current fullscreen mode when the page is
			// built.
			if (fragment.isFullscreen()) {
				view.setBackgroundColor(fragment.getDarkBgColor());
			} else {
				view.setBackgroundColor(fragment.getLightBgColor());
			}

            // Records where the page sat and which item it showed, for getItemPosition to check
            // after the list changes.
            PageTag tag = new PageTag();
            tag.position = position;
            tag.reversePosition = items.size() - 1 - position;
            tag.item = item;
            view.setTag(tag);

			// The bits are tested in this order and the first match wins, so an item with both
			// 0x1000 and 0x4000 set binds as a photo; an item with none of these bits is added
			// with no binding.
			if ((item.type & 0x1000) != 0) {
				bindPhoto(item, view);
			} else if ((item.type & 0x10000) != 0) {
				bindVideoClip(item, view);
			} else if ((item.type & 0x2000) != 0) {
				bindVideo(item, view);
			} else if ((item.type & 0x20000) != 0) {
				bindVideo(item, view);
			} else if ((item.type & 0x4000) != 0) {
				bindBurst(item, view);
			} else if ((item.type & 0x8000) != 0) {
				bindTimelapse(item, view);
			}

			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		return view;
	}

	private void bindTimelapse(MediaInfo info, View view) {
		bindVideo(info, view);
	}

	/**
	 * Loads the preview with the photo options, then shows the burst stub and asks the tracker to
	 * fetch the media with the holder as listener.
	 */
	private void bindBurst(MediaInfo info, View view) {
		ImageView img = (ImageView)view.findViewById(R.id.media_sreennail);

		loadImage(MediaUtils.buildFileName(info, 2), img, KIND_ONE);

		BurstHolder viewHolder = new BurstHolder(view);

		callbackRegistry.fetchMedia(info, viewHolder, true);
	}

	private void bindPhoto(MediaInfo info, View view) {
		ImageView img = (ImageView)view.findViewById(R.id.media_sreennail);

		loadImage(MediaUtils.buildFileName(info, 2), img, 1);

		ClickableHolder viewHolder = new ClickableHolder(view);
		callbackRegistry.fetchMedia(info, viewHolder, true);
	}

	private void bindVideoClip(MediaInfo info, View view) {
		bindVideo(info, view);
	}

	/**
	 * Uses video options for the preview; the clip, timelapse and both video type bits all go
	 * through here.
	 */
	private void bindVideo(MediaInfo info, View view) {
		ImageView img = (ImageView)view.findViewById(R.id.media_sreennail);

		loadImage(MediaUtils.buildFileName(info, 1), img, 0);

		MediaUtils.buildFileName(info, 1);

		VideoHolder viewHolder = new VideoHolder(view);
		callbackRegistry.fetchMedia(info, viewHolder, true);
	}

	private void loadImage(String fileName, ImageView img, int kind) {
		// Any kind other than 1, including KIND_ZERO, selects the video options.
		DisplayImageOptions options = kind == 1 ? photoOptions : videoOptions;

		imageLoader.displayImage(fileName, img, options);
	}

	/**
	 * Download listener for burst pages: it hides the video stub and shows the burst stub, and
	 * tracks state through a progress bar and an image.
	 */
	private class BurstHolder implements DownloadListener {

		View  itemView;
		RelativeLayout videoStub;
		RelativeLayout burstStub;
		ProgressBar    burstProgress;
		final ImageView      burstImage;

		public BurstHolder(View itemView) {
			this.itemView = itemView;
			videoStub = (RelativeLayout) itemView.findViewById(R.id.viewstub_video_fragment);
			burstStub = (RelativeLayout) itemView.findViewById(R.id.viewstub_brust_fragment);
			burstImage = (ImageView) itemView.findViewById(R.id.screen_nail_burst_imgvu);
			burstProgress = (ProgressBar) itemView.findViewById(R.id.screen_nail_burst_loading_progress);
			videoStub.setVisibility(View.GONE);
			burstStub.setVisibility(View.VISIBLE);
		}

		/**
		 * While downloading, the page ignores clicks and the progress bar replaces the image.
		 */
		@Override
		public void onDownloadStarted(String src, MediaInfo meta) {
			burstImage.setVisibility(View.GONE);
			burstProgress.setVisibility(View.VISIBLE);
			itemView.setClickable(false);
		}

		@Override
		public void onDownloadSucceeded(String src, MediaInfo meta) {
			Activity activity = fragment.getActivity();
			if (activity == null) {
				Logger.log("TAG", "Pager detached.");
				return;
			}
		}

		/**
		 * Restores the image and clickability; each failure sets fresh listeners, replacing the
		 * ones from any earlier failure.
		 */
		@Override
		public void onDownloadFailed(String src, MediaInfo meta) {
			burstImage.setVisibility(View.VISIBLE);
			burstProgress.setVisibility(View.GONE);
			itemView.setClickable(true);

			burstStub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The fragment may have been detached by the time the user taps, so the
					// callback is dropped without an activity.
					Activity activity = fragment.getActivity();
					if (activity == null) {
						Logger.log("TAG", "Pager detached.");
						return;
					}

					fragment.onContentClick(itemView);
				}
			});

			// Tapping the image asks the fragment to request the current media again, with rapid
			// repeated taps throttled.
			burstImage.setOnClickListener(new OnThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Activity activity = fragment.getActivity();
					if (activity == null) {
						Logger.log("TAG", "Pager detached.");
						return;
					}
					fragment.requestCurrentMedia();
				}
			});

		}
	}

	/**
	 * Download listener for video pages: it shows the video stub, hides the burst stub, and keeps
	 * the image hidden until a download fails.
	 */
	private class VideoHolder implements DownloadListener {

		View  itemView;
		RelativeLayout videoStub;
		ImageView videoImage;
		ProgressBar videoProgress;
		RelativeLayout burstStub;

		public VideoHolder(View itemView) {
			this.itemView = itemView;
			this.videoStub = (RelativeLayout) itemView.findViewById(R.id.viewstub_video_fragment);
			videoImage = (ImageView) itemView.findViewById(R.id.screen_nail_video_player_imgvu);
			videoProgress = (ProgressBar) itemView.findViewById(R.id.screen_nail_video_player_loading_progress);
			burstStub = (RelativeLayout) itemView.findViewById(R.id.viewstub_brust_fragment);
			videoStub.setVisibility(View.VISIBLE);
			burstStub.setVisibility(View.GONE);

			videoImage.setVisibility(View.GONE);
		}

		@Override
		public void onDownloadStarted(String src, MediaInfo meta) {
			videoImage.setVisibility(View.GONE);
			videoProgress.setVisibility(View.VISIBLE);
			itemView.setClickable(false);
		}

		@Override
		public void onDownloadSucceeded(String src, MediaInfo meta) {
			Activity activity = fragment.getActivity();
			if (activity == null) {
				Logger.log("TAG", "Pager detached.");
				return;
			}
		}

		/**
		 * After a failure the image becomes visible; tapping it refreshes the current page, while
		 * tapping the stub forwards the whole page view to the fragment.
		 */
		@Override
		public void onDownloadFailed(String src, MediaInfo meta) {
			videoImage.setVisibility(View.VISIBLE);
			videoProgress.setVisibility(View.GONE);
			videoStub.setClickable(true);
			videoStub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = fragment.getActivity();
					if (activity == null) {
						Logger.log("TAG", "Pager detached.");
						return;
					}
					fragment.onContentClick(itemView);
				}
			});
			videoImage.setOnClickListener(new OnThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Activity activity = fragment.getActivity();
					if (activity == null) {
						Logger.log("TAG", "Pager detached.");
						return;
					}
					fragment.refreshCurrent();
				}
			});
		}
	}

	/**
	 * Listener for photo pages: both stubs are hidden, and only a failed download changes the
	 * page.
	 */
	private class ClickableHolder implements DownloadListener {

		View         itemView;
		RelativeLayout videoStub;
		RelativeLayout burstStub;

		public ClickableHolder(View itemView) {
			this.itemView = itemView;
			videoStub = (RelativeLayout) itemView.findViewById(R.id.viewstub_video_fragment);
			burstStub = (RelativeLayout) itemView.findViewById(R.id.viewstub_brust_fragment);
			videoStub.setVisibility(View.GONE);
			burstStub.setVisibility(View.GONE);
		}

		@Override
		public void onDownloadStarted(String src, MediaInfo meta) {
// Nothing to do here.
		}

		@Override
		public void onDownloadSucceeded(String src, MediaInfo meta) {
// Nothing to do here.
		}

		/**
		 * Once a download has failed, a tap anywhere on the page is passed to the fragment, and v
		 * is the page view itself.
		 */
		@Override
		public void onDownloadFailed(String src, MediaInfo meta) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = fragment.getActivity();
					if (activity == null) {
						Logger.log("TAG", "Pager detached.");
						return;
					}
					fragment.onContentClick(v);
				}
			});
		}
	}

    /**
     * Stored as the page view's tag by createPageView and read back in getItemPosition.
     */
    private static class PageTag {
        public int position;
        public int reversePosition;
        public MediaInfo item;
    }
}
