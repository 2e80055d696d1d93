/*
 * Glide calls this factory to create the HTTP model loader. It passes along the Volley queue given
 * at construction, so every loader it builds submits requests to that one queue.
 */
package com.valdefen.rnlimage.model

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

import java.nio.ByteBuffer

class HttpModelLoaderFactory(private val queue: com.android.volley.RequestQueue): ModelLoaderFactory<RNLImageHttpData, ByteBuffer> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<RNLImageHttpData, ByteBuffer> {
        return HttpModelLoader(queue)
    }

    override fun teardown() {}
}
