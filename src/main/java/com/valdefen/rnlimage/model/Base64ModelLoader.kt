/*
 * Builds a Base64DataFetcher for any RNLImageBase64Data, whatever size Glide requests.
 */
package com.valdefen.rnlimage.model

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

import java.nio.ByteBuffer

class Base64ModelLoader: ModelLoader<RNLImageBase64Data, ByteBuffer> {

    override fun buildLoadData(
        model: RNLImageBase64Data,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<ByteBuffer>? {
        // The cache identity comes from key alone, so two models with the same key but different
        // data share cached results.
        val signature = ObjectKey(model.key)
        return ModelLoader.LoadData(signature, Base64DataFetcher(model))
    }

    override fun handles(model: RNLImageBase64Data): Boolean {
        return true
    }
}
