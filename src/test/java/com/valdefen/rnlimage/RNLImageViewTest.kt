/*
 * Drives the RNLImageView manager as React Native would, through ReactSide, against a local server
 * with a blue 40 x 30 cat.png and a red 4 x 4 red.png. The tests read the colour at the view's
 * centre to tell the placeholder, the base64 image and the loaded image apart. They also check the
 * events sent to JS and the view's layout props. The server stops and Glide is torn down after
 * each test.
 */
package com.valdefen.rnlimage

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.util.Base64
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView.ScaleType
import com.bumptech.glide.Glide
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class RNLImageViewTest {
  /**
   * The colour the view must show before any image has arrived.
   */
  private val placeholderGrey = Color.rgb(0x9e, 0x9e, 0x9e)
  private val server = serve(mapOf("cat.png" to png(40, 30), "red.png" to png(4, 4, Color.RED)))
  private val react = ReactSide()

  @After
  fun stop() {
    server.stop(0)
    Glide.tearDown()
  }

  /**
   * The id may be null, to cover a source that has none.
   */
  private fun source(id: String?, uri: String) = "source" to JavaOnlyMap.of("id", id, "uri", uri)

  @Test
  fun packageRegistersTheViewManagerAndTheCacheModule() {
    assertEquals("RNLImageView", react.manager.name)
    assertEquals(setOf("onResourceReady", "onLoadFailed"), react.manager.exportedCustomDirectEventTypeConstants.keys)
    assertEquals("RNLCacheModule", react.cacheModule.name)
  }

  @Test
  fun servedImageShowsAfterThePlaceholderAndEndsInOnResourceReady() {
    val view = react.createView(source("Cat", server.url("cat.png")))
    assertEquals(placeholderGrey, shownColor(view))
    val (name, event) = react.awaitEvent()
    assertEquals("onResourceReady", name)
    assertEquals("Cat", event.getString("cacheKey"))
    // On success the event must carry the cache key and an empty url, even though the source had a
    // url.
    assertEquals("", event.getString("url"))
    assertEquals(Color.BLUE, shownColor(view))
  }

  @Test
  fun missingImageEndsInOnLoadFailed() {
    react.createView(source("Dog", server.url("dog.png")))
    val (name, event) = react.awaitEvent()
    assertEquals("onLoadFailed", name)
    // On failure the event must carry code -1 and a message that isn't empty.
    assertEquals(-1, event.getInt("code"))
    assertTrue(event.getString("message")!!.isNotEmpty())
  }

  @Test
  fun sourceWithoutIdKeepsThePlaceholderAndLoadsNothing() {
    val view = react.createView(source(null, server.url("cat.png")))
    assertEquals(placeholderGrey, shownColor(view))
    // With no Glide target tag on the view, no request was ever started for it.
    assertNull(view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
  }

  @Test
  fun offlineOnlyTheCacheIsRead() {
    react.createView(source("Cat", server.url("cat.png")))
    assertEquals("onResourceReady", react.awaitEvent().first)
    val connectivity = react.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, the view is offline from here on.
    shadowOf(connectivity).setActiveNetworkInfo(null)

    // awaitEvent takes the first recorded event, so the old one must be cleared before the next
    // view's event can be seen.
    react.events.clear()
    // The url differs, but the id "Cat" is already cached, so the load must still succeed.
    // "Kitten" has no cached entry, so it fails even though cat.png exists.
    val cached = react.createView(source("Cat", server.url("elsewhere.png")))
    assertEquals("onResourceReady", react.awaitEvent().first)
    assertEquals(Color.BLUE, shownColor(cached))

    react.events.clear()
    react.createView(source("Kitten", server.url("cat.png")))
    assertEquals("onLoadFailed", react.awaitEvent().first)
  }

  @Test
  fun base64ImageIsThePlaceholderWhileTheSourceLoads() {
    // The 500 ms delay keeps the source load pending while the base64 prop is applied.
    val slowServer = serve(mapOf("cat.png" to png(40, 30)), delayMillis = 500)
    val view = react.createView(source("Cat", slowServer.url("cat.png")))
    val dataUri = "data:image/png;base64," + Base64.encodeToString(png(3, 2, Color.RED), Base64.DEFAULT)
    react.setProp(view, "sourceBase64", dataUri)
    // The red data image shows at once; the polling below then waits until the blue source image
    // replaces it.
    assertEquals(Color.RED, shownColor(view))
    await { if (shownColor(view) == Color.BLUE) true else null }
    // @After stops only the shared server, so this one is stopped here.
    slowServer.stop(0)
  }

  @Test
  fun base64PropLoadsItsOwnViewsSourceEvenWhenItIsNoImage() {
    val first = react.createView(source("Cat", server.url("cat.png")))
    val second = react.createView(source("Red", server.url("red.png")))
    // Neither text that isn't base64 nor valid base64 holding no image may block a view's own
    // source. Each view must end on its own colour, not the other view's.
    react.setProp(first, "sourceBase64", "not base64")
    react.setProp(second, "sourceBase64", Base64.encodeToString("no image".toByteArray(), Base64.DEFAULT))
    await { if (shownColor(first) == Color.BLUE && shownColor(second) == Color.RED) true else null }
  }

  @Test
  fun scaleModeAndSizeFillTheParent() {
    val view = react.createView("scaleMode" to "scaleAspectFit")
    // scaleAspectFit maps to FIT_CENTER and cover to CENTER_CROP.
    assertEquals(ScaleType.FIT_CENTER, view.scaleType)
    assertEquals(MATCH_PARENT, view.layoutParams.width)
    react.setProp(view, "scaleMode", "cover")
    assertEquals(ScaleType.CENTER_CROP, view.scaleType)
    val sized = react.createView("size" to JavaOnlyMap.of("width", 10, "height", 10))
    // Even with a size prop of 10 x 10, the layout params must still match the parent.
    assertEquals(MATCH_PARENT, sized.layoutParams.height)
  }
}
