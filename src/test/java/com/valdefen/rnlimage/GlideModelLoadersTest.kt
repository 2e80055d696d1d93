/*
 * Checks that Glide turns RNLImageBase64Data and RNLImageHttpData models into drawables, under
 * Robolectric, against a local server holding one 40 x 30 PNG. Each test submits a load, polls the
 * main looper until the future is done, then reads the drawable's size or the failure's root
 * causes.
 */
package com.valdefen.rnlimage

import android.graphics.drawable.Drawable
import android.util.Base64
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.FutureTarget
import com.valdefen.rnlimage.model.RNLImageBase64Data
import com.valdefen.rnlimage.model.RNLImageHttpData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ExecutionException

/** Loads through the model loaders that RNLImageGlideModule registers. */
@RunWith(RobolectricTestRunner::class)
class GlideModelLoadersTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own server on a free port.
   */
  private val server = serve(mapOf("cat.png" to png(40, 30)))

  @After
  fun stop() {
    server.stop(0)
    // Clears the Glide singleton so the next test cannot be served from this test's caches.
    Glide.tearDown()
  }

  private fun load(model: Any): FutureTarget<Drawable> {
    val future = Glide.with(RuntimeEnvironment.getApplication()).load(model).submit()
    // takeIf gives null until the future is done, which keeps await polling; the get() that
    // follows then returns without blocking.
    return await { future.takeIf { it.isDone } }
  }

  @Test
  fun loadsBase64Data() {
    val model = RNLImageBase64Data("cat", Base64.encodeToString(png(40, 30), Base64.DEFAULT))
    assertEquals(40, load(model).get().intrinsicWidth)
  }

  @Test
  fun loadsHttpDataThroughVolley() {
    assertEquals(30, load(RNLImageHttpData("cat", server.url("cat.png"))).get().intrinsicHeight)
  }

  @Test
  fun httpDataFailsOnAServerErrorOrAnEmptyUrl() {
    val notFound = assertFails(load(RNLImageHttpData("dog", server.url("dog.png"))))
    assertTrue(notFound.rootCauses.isNotEmpty())
    // An empty url must fail with a root cause whose message is exactly "Missing url".
    val noUrl = assertFails(load(RNLImageHttpData("none", "")))
    assertTrue(noUrl.rootCauses.any { it.message == "Missing url" })
  }

  private fun assertFails(future: FutureTarget<Drawable>): GlideException =
    try {
      future.get()
      throw AssertionError("the load did not fail")
    } catch (e: ExecutionException) {
      // Glide's failure arrives wrapped in an ExecutionException; any other cause fails the cast.
      e.cause as GlideException
    }
}
