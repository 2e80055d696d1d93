/*
 * Exposes two promise-based React Native methods that look up an image in Glide's cache and never
 * download it. Both build an RNLImageUrl whose cache key is the given id, so a lookup hits only if
 * a view loaded the image under that same id. retrieveImage resolves with the cached file's path
 * through RetrieveImageListener. retrieveImageBase64 decodes the cached bitmap and resolves with
 * it as a base64 JPEG. A cache miss rejects with code "404".
 */
package com.valdefen.rnlimage

import android.graphics.Bitmap
import android.util.Base64
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream

/**
 * Reads Glide's cache only, keyed by the image id as RNLImageView caches it. Nothing is fetched, so
 * the id also serves as the address that GlideUrl asks for.
 */
class RNLCacheModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "RNLCacheModule"
  }

  @ReactMethod
  fun retrieveImage(id: String, promise: Promise) {
    // downloadOnly yields the cached source file, not a decoded image. onlyRetrieveFromCache turns
    // a miss into a failure instead of a fetch, and submit runs the request without a view target.
    Glide.with(reactApplicationContext)
      .downloadOnly()
      .load(RNLImageUrl(id, id))
      .onlyRetrieveFromCache(true)
      .listener(RetrieveImageListener(promise))
      .submit()
  }

  @ReactMethod
  fun retrieveImageBase64(id: String, promise: Promise) {
    Glide.with(reactApplicationContext)
      .asBitmap()
      .load(RNLImageUrl(id, id))
      .onlyRetrieveFromCache(true)
      .listener(object : RequestListener<Bitmap> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
          // Returning true marks the failure as handled, so Glide does not also report it to the
          // submitted target.
          promise.reject("404", e?.message ?: "File not found")
          return true
        }

        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
          // A null bitmap resolves the promise with null.
          promise.resolve(resource?.bitmapToBase64())
          return true
        }
      })
      .submit()
  }
}

/**
 * Compresses to JPEG at quality 100, so transparency is lost. Base64.DEFAULT also wraps the output
 * with line breaks.
 */
fun Bitmap.bitmapToBase64(): String {
    val outputStream = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
    return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
  }
