/*
 * Glide model loader that pairs each RNLImageHttpData with an HttpDataFetcher that uses this
 * loader's Volley queue.
 */
package com.valdefen.rnlimage.model

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

import java.nio.ByteBuffer

class HttpModelLoader(private val queue: com.android.volley.RequestQueue): ModelLoader<RNLImageHttpData, ByteBuffer> {
    override fun buildLoadData(
        model: RNLImageHttpData,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<ByteBuffer>? {
        // The cache identity comes from key rather than url, so the same url under two different
        // keys is fetched and cached twice.
        val signature = ObjectKey(model.key)
        return ModelLoader.LoadData(signature, HttpDataFetcher(model, queue))
    }

    override fun handles(model: RNLImageHttpData): Boolean {
        return true;
    }
}
