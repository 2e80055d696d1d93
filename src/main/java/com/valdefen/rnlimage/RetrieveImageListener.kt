/*
 * Settles a React Native promise from a Glide file request. On success it resolves a map with
 * isCached true and the file's absolute path. On failure it rejects with code "404" and Glide's
 * message or a default. Both callbacks return true, telling Glide the result is handled so the
 * target is not notified.
 */
package com.valdefen.rnlimage

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.Promise
import java.io.File

class RetrieveImageListener(private val promise: Promise) : RequestListener<File> {
  override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean {
    promise.reject("404", e?.message ?: "File not found")
    return true
  }

  override fun onResourceReady(resource: File?, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
    promise.resolve(writableMapOf("isCached" to true, "path" to resource?.absolutePath))
    return true
  }
}
