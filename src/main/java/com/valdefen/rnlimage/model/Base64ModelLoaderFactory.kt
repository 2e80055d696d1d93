/*
 * Glide calls this factory to create the Base64 model loader. It ignores the multi-factory, builds
 * a fresh loader on each call, and has no state to tear down.
 */
package com.valdefen.rnlimage.model

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

import java.nio.ByteBuffer

class Base64ModelLoaderFactory: ModelLoaderFactory<RNLImageBase64Data, ByteBuffer> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<RNLImageBase64Data, ByteBuffer> {
        return Base64ModelLoader()
    }

    override fun teardown() {}
}
