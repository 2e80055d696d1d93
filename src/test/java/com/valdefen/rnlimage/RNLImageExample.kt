package com.valdefen.rnlimage

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Plays React Native's part for one image and prints what JS would get, as the README runs it:
 * mvn test -Dtest=RNLImageExample -Dimage.id=Cat -Dimage.uri=http://127.0.0.1:8000/cat.png
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class RNLImageExample {
  @Test
  fun showImage() {
    // Both properties must be set: a source without an id loads nothing, so awaitEvent fails after
    // 10 s.
    val id = System.getProperty("image.id")
    val react = ReactSide()
    val view = react.createView("source" to JavaOnlyMap.of("id", id, "uri", System.getProperty("image.uri")))
    val (name, event) = react.awaitEvent()
    println("$name $event")
    println("the view shows ${view.drawable.intrinsicWidth} x ${view.drawable.intrinsicHeight}")
    println("retrieveImage: ${react.call { react.cacheModule.retrieveImage(id, it) }}")
    val (outcome, value) = react.call { react.cacheModule.retrieveImageBase64(id, it) }
    val text = value.toString()
    // Only a resolved value is cut to its first 60 characters; a reject prints its whole message.
    println("retrieveImageBase64: $outcome " + if (outcome == "resolve") "${text.length} characters: ${text.take(60)}..." else text)
  }
}
