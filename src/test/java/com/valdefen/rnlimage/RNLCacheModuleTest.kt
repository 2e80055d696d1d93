/*
 * Checks RNLCacheModule's two lookups by key once an image has loaded through a view. Before each
 * test, a view loads "Cat" from the local server, and the test waits for onResourceReady. "Dog" is
 * never loaded, so looking it up must reject with the code "404".
 */
package com.valdefen.rnlimage

import android.graphics.BitmapFactory
import android.util.Base64
import com.bumptech.glide.Glide
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class RNLCacheModuleTest {
  private val server = serve(mapOf("cat.png" to png(40, 30)))
  private val react = ReactSide()

  @Before
  fun cacheCat() {
    // The id given here, "Cat", is the key the tests pass to the module below.
    react.createView("source" to JavaOnlyMap.of("id", "Cat", "uri", server.url("cat.png")))
    // Without this wait, the lookups could run before the image is cached.
    assertEquals("onResourceReady", react.awaitEvent().first)
  }

  @After
  fun stop() {
    server.stop(0)
    Glide.tearDown()
  }

  @Test
  fun retrieveImageGivesTheCachedFileOr404() {
    val (outcome, value) = react.call { react.cacheModule.retrieveImage("Cat", it) }
    assertEquals("resolve", outcome)
    assertTrue((value as ReadableMap).getBoolean("isCached"))
    // The path must name a file that decodes to the served image, 40 px wide.
    val cached = File(value.getString("path")!!).readBytes()
    assertEquals(40, BitmapFactory.decodeByteArray(cached, 0, cached.size).width)
    assertEquals("404", react.call { react.cacheModule.retrieveImage("Dog", it) }.first)
  }

  @Test
  fun retrieveImageBase64GivesTheCachedImageAsJpegOr404() {
    val (outcome, value) = react.call { react.cacheModule.retrieveImageBase64("Cat", it) }
    assertEquals("resolve", outcome)
    val bytes = Base64.decode(value as String, Base64.DEFAULT)
    val options = BitmapFactory.Options()
    // Decoding with options fills outMimeType and outWidth: the server sent a PNG, yet the module
    // must return JPEG data at the same 40 px width.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    assertEquals("image/jpeg", options.outMimeType)
    assertEquals(40, options.outWidth)
    assertEquals("404", react.call { react.cacheModule.retrieveImageBase64("Dog", it) }.first)
  }
}
