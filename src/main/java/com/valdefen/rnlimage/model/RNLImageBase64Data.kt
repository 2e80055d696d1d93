/*
 * Model for Base64 images, where key sets the cache identity and data holds the Base64 text.
 */
package com.valdefen.rnlimage.model

data class RNLImageBase64Data(val key: String, val data: String)
