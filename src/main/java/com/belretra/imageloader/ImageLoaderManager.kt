/*
 * Keeps one shared Universal Image Loader instance, set up with a weak-reference memory cache, and
 * passes display requests on to it. `init` must run before `displayImage`. Until then
 * `imageLoader` is null and display requests do nothing. Callers build the per-request options
 * with `createDisplayImageOptions` and hand them to `displayImage`.
 */
package com.belretra.imageloader

import android.app.Activity
import android.widget.ImageView
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.ImageScaleType

object ImageLoaderManager {
    var imageLoader: ImageLoader? = null
    private set

    private lateinit var imageLoaderConfig: ImageLoaderConfiguration
    private lateinit var displayImageOptions: DisplayImageOptions

    fun init(activity : Activity) {
        imageLoader = ImageLoader.getInstance()
        // Re-initialize a loader that was already set up
        if (imageLoader!!.isInited) imageLoader!!.destroy()

        // The loader is always the library's process-wide singleton, so this configuration applies
        // to every user of `ImageLoader.getInstance()`.
        imageLoader!!.init(createImageLoaderConfig(activity))
    }

    fun createImageLoaderConfig(activity : Activity) : ImageLoaderConfiguration {
        // Only one decoded size per image is held in memory, and weakly referenced bitmaps may be
        // reclaimed by the garbage collector.
        imageLoaderConfig = ImageLoaderConfiguration.Builder(activity)
                .memoryCache(WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .build();
        return imageLoaderConfig
    }

    fun createDisplayImageOptions() : DisplayImageOptions {
        // Images are downsampled by integer factors while decoding and are cached both in memory
        // and on disk.
        displayImageOptions = DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true).cacheOnDisk(true)
                .build()
        return displayImageOptions
    }


    /**
     * Does nothing if `init` has not run, since `imageLoader` is still null.
     */
    fun displayImage(url : String, imageView: ImageView, displayImageOptions: DisplayImageOptions) {
        imageLoader?.displayImage(url, imageView, displayImageOptions)
    }
}
