/*
 * A Glide URL cached under the token, not the address, so different URLs share one entry.
 */
package com.valdefen.rnlimage

import com.bumptech.glide.load.model.GlideUrl

class RNLImageUrl(private val token: String, url: String) : GlideUrl(url) {
  override fun getCacheKey(): String {
    return token
  }
}
