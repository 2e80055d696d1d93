package com.valdefen.rnlimage.model

import android.content.Context

import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.module.AppGlideModule

import java.nio.ByteBuffer

/**
 * View [AppGlideModule]
 *
 * We use AppGlideModule to register our custom [ModelLoader] and [ModelLoaderFactory]
*/

@GlideModule
class RNLImageGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Request queue used by the HTTP model loader
        val queue = Volley.newRequestQueue(context)
        // We preprend the model and DataType such as Glide can load our custom data type and pass to our custom model
        registry.prepend(
            RNLImageBase64Data::class.java,
            ByteBuffer::class.java,
            Base64ModelLoaderFactory()
        )
        // Prepending places these loaders ahead of Glide's built-in ones for these model classes.
        registry.prepend(
            RNLImageHttpData::class.java,
            ByteBuffer::class.java,
            HttpModelLoaderFactory(queue)
        )
    }
}
