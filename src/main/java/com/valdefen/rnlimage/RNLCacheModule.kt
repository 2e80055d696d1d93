package com.valdefen.rnlimage

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

fun Bitmap.bitmapToBase64(): String {
    val outputStream = ByteArrayOutputStream()
    // Quality 100 keeps the most detail at the largest size; JPEG drops any alpha channel.
    this.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
    return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
  }
