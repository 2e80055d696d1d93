/*
 * A React Native view manager that loads images into ImageViews with Glide, keyed by a source id,
 * and reports each load to JavaScript as onResourceReady or onLoadFailed. setSource reads id, uri,
 * downloadPriority and downsampling, then builds request options. These cover size override,
 * cache-only mode when offline, placeholder and priority. setSource also stores the map per view
 * in imageSource. setSourceBase64 reuses that stored map and decodes the base64 string into a
 * placeholder, so it loads nothing until setSource has run for the view. The companion holds the
 * last context from createViewInstance, and isConnected and bitmapToDrawable rely on it.
 */
package com.valdefen.rnlimage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.util.Base64
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.valdefen.R
import java.util.Locale
import java.util.WeakHashMap

class RNLImageView: SimpleViewManager<ImageView>() {
  companion object {
    const val ON_RESOURCE_READY = "onResourceReady"
    const val ON_LOAD_FAILED = "onLoadFailed"
    /**
     * Overwritten by each createViewInstance, so every view shares the most recent context. The !!
     * reads below need at least one view created first.
     */
    var reactAppContext: ThemedReactContext? = null

    /**
     * The cast holds for views made by createViewInstance. The event reaches the JavaScript view
     * with the same id.
     */
    fun emitEvent(view: ImageView, eventName: String, data: WritableMap) {
      val themedReactContext = view.context as ThemedReactContext
      themedReactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, eventName, data)
    }

    private fun isConnected(): Boolean {
      val cm = reactAppContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // With no active network this returns false.
      return cm.activeNetworkInfo?.isConnected == true
    }
  }
  var target: Target<Drawable>? = null
  /**
   * This holds each view's latest source so that setSourceBase64 can reuse its id, uri and options.
   */
  val imageSource = WeakHashMap<ImageView, ReadableMap?>()

  override fun getName(): String {
    return "RNLImageView"
  }

  /**
   * Maps each event name to the prop name JavaScript registers, so the onResourceReady and
   * onLoadFailed props receive these events.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    return MapBuilder.of<String, Any>(
      ON_RESOURCE_READY, MapBuilder.of("registrationName", ON_RESOURCE_READY),
      ON_LOAD_FAILED, MapBuilder.of("registrationName", ON_LOAD_FAILED)
    )
  }

  /**
   * The placeholder shows until a source loads. CENTER_CROP stays until scaleMode changes it.
   */
  override fun createViewInstance(reactContext: ThemedReactContext): ImageView {
    reactAppContext = reactContext
    val imageView = RNLCustomImageView(reactContext)
    imageView.adjustViewBounds = true
    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    imageView.setImageResource(R.drawable.placeholder)
    return imageView
  }

  @ReactProp(name = "source")
  fun setSource(view: ImageView, source: ReadableMap?) {
    // This is stored before any check, so a null source is recorded too, and setSourceBase64 then
    // does nothing for this view.
    this.imageSource[view] = source
    if (source != null && reactAppContext != null) {
      var url = if (source.hasKey("uri")) source.getString("uri") else ""
      val downloadPriority = if (source.hasKey("downloadPriority")) source.getDouble("downloadPriority") else null
      val downsampling = if (source.hasKey("downsampling")) source.getInt("downsampling") else -1
      val id = if (source.hasKey("id")) source.getString("id") else ""

      // Without an id nothing is requested and only the placeholder shows, since the id is also
      // the cache key.
      if (id != null && id != "") {
        val options = RequestOptions()
        if (downsampling != -1) {
          options.override(downsampling)
        }

        // When offline only cached images load, and a miss ends in onLoadFailed.
        if (!isConnected()) {
          options.onlyRetrieveFromCache(true)
        }

        options.placeholder(R.drawable.placeholder)
        options.dontAnimate()

        // Examples: 0.1 gives LOW, 0.3 and 0.5 give NORMAL, 0.6 gives HIGH, and 0.9 gives
        // IMMEDIATE.
        if (downloadPriority != null) {
          var priority = Priority.NORMAL
          if (downloadPriority <= 0.2) {
            priority = Priority.LOW
          } else if (downloadPriority > 0.5 && downloadPriority < 0.8) {
            priority = Priority.HIGH
          } else if (downloadPriority >= 0.8) {
            priority = Priority.IMMEDIATE
          }
          options.priority(priority)
        }

        // With no uri, the address is built from the lowercased id. The cache key keeps the id as
        // given, so RNLCacheModule must be called with that exact id.
        if (url.isNullOrEmpty()) {
          url = "https://files.media-cdn.example/xl/${id.lowercase(Locale.ROOT)}.jpg"
        }
        // clearOnDetach clears the request when the view detaches from the window.
        Glide.with(reactAppContext!!)
          .load(RNLImageUrl(id, url))
          .apply(options)
          .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
              emitEvent(
                view,
                ON_LOAD_FAILED,
                writableMapOf("message" to e?.message, "code" to -1)
              )
              // Returning false lets Glide still put its error or placeholder drawable into the
              // view.
              return false
            }

            override fun onResourceReady(
              resource: Drawable?,
              model: Any?,
              target: Target<Drawable>?,
              dataSource: DataSource?,
              isFirstResource: Boolean
            ): Boolean {
              // The event reports the id as cacheKey and always sends an empty url.
              emitEvent(
                view,
                ON_RESOURCE_READY,
                writableMapOf("cacheKey" to id, "url" to "" )
              )

              return false
            }
          })
          .into(view)
          .clearOnDetach()
      } else {
        view.setImageResource(R.drawable.placeholder)
      }
    }
  }

  @ReactProp(name = "size")
  fun setSize(view: ImageView, size: ReadableMap) {
   // The view fills its parent whatever the size map holds.
   view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  @ReactProp(name = "sourceBase64")
  fun setSourceBase64(view: ImageView, sourceBase64: String) {
    // If sourceBase64 arrives before source for a view, nothing is stored yet and this prop has no
    // effect.
    this.imageSource[view]?.let { source ->
      if (source != null && reactAppContext != null) {
        var url = if (source.hasKey("uri")) source.getString("uri") else ""
        val downloadPriority = if (source.hasKey("downloadPriority")) source.getDouble("downloadPriority") else null
        val downsampling = if (source.hasKey("downsampling")) source.getInt("downsampling") else -1
        val id = if (source.hasKey("id")) source.getString("id") else ""

        if (id != null && id != "") {
          // Strips a data-URI prefix, e.g. "data:image/png;base64,AAAA" becomes "AAAA". A string
          // without a prefix passes through unchanged.
          val base64Data = sourceBase64.replaceFirst(Regex("data:image/[^;]+;base64,"), "")
          // Malformed base64 decodes to no bytes, and bytes that are no image to no bitmap: the usual
          // placeholder then stands in.
          val decodedBytes: ByteArray = try { Base64.decode(base64Data, Base64.DEFAULT) } catch (e: IllegalArgumentException) { ByteArray(0) }
          val decodedBitmap: Bitmap? = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
          val placeholderDrawable: Drawable? = decodedBitmap?.let { bitmapToDrawable(it) }
          val options = RequestOptions()
          if (downsampling != -1) {
            options.override(downsampling)
          }
          if (!isConnected()) {
            options.onlyRetrieveFromCache(true)
          }

          // The decoded image is shown while Glide loads the full image.
          if (placeholderDrawable != null) options.placeholder(placeholderDrawable) else options.placeholder(R.drawable.placeholder)
          options.dontAnimate()

          if (downloadPriority != null) {
            var priority = Priority.NORMAL
            if (downloadPriority <= 0.2) {
              priority = Priority.LOW
            } else if (downloadPriority > 0.5 && downloadPriority < 0.8) {
              priority = Priority.HIGH
            } else if (downloadPriority >= 0.8) {
              priority = Priority.IMMEDIATE
            }
            options.priority(priority)
          }

          if (url.isNullOrEmpty()) {
            url = "https://files.media-cdn.example/xl/${id.lowercase(Locale.ROOT)}.jpg"
          }

          // No listener is attached, so loads started here emit no events to JavaScript.
          Glide.with(reactAppContext!!)
            .load(RNLImageUrl(id, url))
            .apply(options)
            .into(view)
            .clearOnDetach()
          } else {
            view.setImageResource(R.drawable.placeholder)
        }
      }
    }
  }

  private fun bitmapToDrawable(bitmap: Bitmap): BitmapDrawable {
    // Uses the latest context's resources, which set the bitmap's display density.
    return BitmapDrawable(reactAppContext!!.resources, bitmap)
  }

  @ReactProp(name = "scaleMode")
  fun setScaleMode(view: ImageView, scaleMode: String) {
    view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // Any value other than "scaleAspectFit" gives CENTER_CROP.
    view.scaleType = if (scaleMode == "scaleAspectFit") {
      ImageView.ScaleType.FIT_CENTER
    } else {
      ImageView.ScaleType.CENTER_CROP
    }
  }
}
