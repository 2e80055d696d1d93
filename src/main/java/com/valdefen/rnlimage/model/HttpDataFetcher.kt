/*
 * Supplies Glide with image bytes for an RNLImageHttpData by queueing a Volley ImageRequest on the
 * shared request queue. loadData returns at once, and Volley later calls one of two listeners: the
 * success listener compresses the bitmap and calls onDataReady, and the error listener calls
 * onLoadFailed. A model with an empty url fails immediately without sending any request.
 */
package com.valdefen.rnlimage.model

import android.graphics.Bitmap
import android.util.Log

import com.android.volley.toolbox.ImageRequest
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Fetches the image over HTTP with Volley, then hands Glide the decoded bitmap encoded again as
 * PNG.
 */
class HttpDataFetcher(
    private val model: RNLImageHttpData,
    private val queue: com.android.volley.RequestQueue
) : DataFetcher<ByteBuffer> {
    override fun getDataClass(): Class<ByteBuffer> {
        return ByteBuffer::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.REMOTE
    }

    override fun loadData(
        priority: Priority,
        callback: DataFetcher.DataCallback<in ByteBuffer>
    ) {
        Log.d("Haha", "Hihi")
        if (model.url.isNotEmpty()) {
            Log.d("Haha", "Hihi 123")
            // Volley limits the decoded bitmap to CUSTOM_DIMENS, 1024 pixels, in each dimension,
            // whatever size Glide asked for and keeping the aspect ratio, so a 2048 by 1024 image
            // arrives as 1024 by 512.
            val request = ImageRequest(
                model.url,
                { response: Bitmap ->
                    Log.d("BITMAP", response.toString())
                    // Pass on the bitmap encoded as PNG, which Glide's decoders read
                    val stream = ByteArrayOutputStream()
                    // The quality value of 100 has no effect for PNG, which is lossless.
                    response.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val encoded = stream.toByteArray()
                    Log.d("BITMAP", encoded.toString())
                    callback.onDataReady(ByteBuffer.wrap(encoded))
                },
                CUSTOM_DIMENS,
                CUSTOM_DIMENS,
                null,
                { error ->
                    Log.d("BITMAP", "$error")
                    callback.onLoadFailed(error)
                }
            )
            queue.add(request)
        } else {
            callback.onLoadFailed(Exception("Missing url"))
        }
    }

    override fun cleanup() {}

    override fun cancel() {}

    companion object {
        const val CUSTOM_DIMENS = 1024
    }
}
