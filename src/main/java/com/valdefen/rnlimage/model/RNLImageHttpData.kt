package com.valdefen.rnlimage.model

/**
 * This is a custom class that is used to pass the data to Glide.
 * We send and URL to be able to use an external service to fetch our data
 *
 * This class will be used in combination with the [HttpModelLoaderFactory] and [HttpModelLoader]
 */
data class RNLImageHttpData(val key: String, val url: String)
