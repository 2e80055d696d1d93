package com.valdefen.rnlimage.model

import android.graphics.Bitmap
import android.util.Log

import com.android.volley.toolbox.ImageRequest
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher

import java.nio.ByteBuffer

/**
 * Fetches the image over HTTP with Volley, then hands Glide the raw pixel bytes of the decoded
 * bitmap.
 */
class HttpDataFetcher(
    private val model: RNLImageHttpData,
    private val queue: com.android.volley.RequestQueue
) : DataFetcher<ByteArray> {
    override fun getDataClass(): Class<ByteArray> {
        return ByteArray::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.REMOTE
    }

    override fun loadData(
        priority: Priority,
        callback: DataFetcher.DataCallback<in ByteArray>
    ) {
        Log.d("Haha", "Hihi")
        if (model.url.isNotEmpty()) {
            Log.d("Haha", "Hihi 123")
            val request = ImageRequest(
                model.url,
                { response: Bitmap ->
                    Log.d("BITMAP", response.toString())
                    // Pass on the raw pixel bytes of the decoded bitmap
                    val buffer = ByteBuffer.allocate(response.byteCount)
                    response.copyPixelsToBuffer(buffer)
                    // array() works because allocate returns a heap buffer backed by an array.
                    val stringFromBuffer = buffer.array()
                    Log.d("BITMAP", stringFromBuffer.toString())
                    callback.onDataReady(stringFromBuffer)
                },
                CUSTOM_DIMENS,
                CUSTOM_DIMENS,
                null,
                { error ->
                    Log.d("BITMAP", "$error")
                }
            )
            queue.add(request)
        } else {
            // An empty url fails at once without queuing a request.
            callback.onLoadFailed(Exception("Missing url"))
        }
    }

    override fun cleanup() {}

    override fun cancel() {}

    companion object {
        /**
         * Largest width and height passed to ImageRequest, so Volley scales bitmaps down to fit
         * within 1024 pixels.
         */
        const val CUSTOM_DIMENS = 1024
    }
}
