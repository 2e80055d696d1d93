/*
 * Decodes the Base64 text carried by an RNLImageBase64Data model into bytes for Glide. loadData
 * reads model.data, decodes it with Base64.DEFAULT on the calling thread, and then either hands
 * the wrapped bytes to the callback or reports the decode failure.
 */
package com.valdefen.rnlimage.model

import android.util.Base64

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher

import java.nio.ByteBuffer

class Base64DataFetcher(
    private val model: RNLImageBase64Data
) : DataFetcher<ByteBuffer> {
    override fun getDataClass(): Class<ByteBuffer> {
        return ByteBuffer::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    private fun getBase64SectionOfModel(): String {
        return model.data
    }

    override fun loadData(
        priority: Priority,
        callback: DataFetcher.DataCallback<in ByteBuffer>
    ) {
        val data = getBase64SectionOfModel()
        // Base64.decode throws IllegalArgumentException on malformed input, which reaches onLoadFailed.
        val decoded = try {
            Base64.decode(data, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            callback.onLoadFailed(e)
            return
        }
        callback.onDataReady(
            ByteBuffer.wrap(decoded)
        )
    }

    /**
     * There is nothing to release or stop, because all the work finishes inside loadData before it
     * returns.
     */
    override fun cleanup() {}

    override fun cancel() {}
}
