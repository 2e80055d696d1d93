package com.valdefen.rnlimage

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerPropertyUpdater
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** Arguments.createMap() makes a native map, which can't load on the JVM: a JavaOnlyMap plays its part. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}

/**
 * Plays React Native's part: loads RNLImagePackage, creates views and sets their props as React Native
 * does, and records what reaches JS (events, and what each promise settles with).
 */
class ReactSide {
  val app = ReactApplicationContext(RuntimeEnvironment.getApplication())
  val events = CopyOnWriteArrayList<Pair<String, ReadableMap>>()
  private val jsEvents = object : RCTEventEmitter {
    override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
      // Every event must carry a map; a null one fails the test here.
      events.add(eventName to event!!)
    }

    override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
  }
  val context = object : ThemedReactContext(app, app.baseContext) {
    // Any JS module that is asked for gets the recorder, so events from the manager land in
    // events.
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(jsEvents)
  }
  private val imagePackage = RNLImagePackage()
  /**
   * single() fails unless the package gives exactly one manager and exactly one module.
   */
  val manager = imagePackage.createViewManagers(app).single()
  val cacheModule = imagePackage.createNativeModules(app).single() as RNLCacheModule

  /** A view laid out at 100 x 100, its props then set in the order given. */
  fun createView(vararg props: Pair<String, Any>): ImageView {
    // Every view gets tag 1, and targetTag is ignored, so events are told apart only by their
    // order.
    val view = manager.createView(1, context, null, null, null)
    // Glide's view targets wait for a non-zero size before loading, so the view is laid out first.
    view.layout(0, 0, 100, 100)
    props.forEach { setProp(view, it.first, it.second) }
    return view
  }

  fun setProp(view: ImageView, name: String, value: Any) =
    ViewManagerPropertyUpdater.updateProps(manager, view, ReactStylesDiffMap(JavaOnlyMap.of(name, value)))

  /**
   * Gives the oldest recorded event, so tests clear events before waiting on a later view.
   */
  fun awaitEvent(): Pair<String, ReadableMap> = await { events.firstOrNull() }

  /** Calls a module method and gives "resolve" or the reject code, with the value or message. */
  fun call(method: (Promise) -> Unit): Pair<String, Any?> {
    val settled = AtomicReference<Pair<String, Any?>>()
    method(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
      settled.set(if (m.name == "resolve") "resolve" to args[0] else args[0] as String to args[1])
      // Promise methods return nothing, so the proxy returns null.
      null
    } as Promise)
    return await { settled.get() }
  }
}

/** Idles the main looper, where Glide and Volley deliver results, until [what] gives a value. */
fun <T> await(what: () -> T?): T {
  // 1000 rounds of about 10 ms make the 10 s limit that the error reports.
  repeat(1000) {
    // The test thread never returns to the main looper, so queued deliveries only run when it is
    // idled here.
    shadowOf(Looper.getMainLooper()).idle()
    what()?.let { return it }
    Thread.sleep(10)
  }
  throw AssertionError("nothing arrived in 10 s")
}

fun png(width: Int, height: Int, color: Int = Color.BLUE): ByteArray {
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  bitmap.eraseColor(color)
  // PNG ignores the quality value and is lossless, so the colour read back is exactly the colour
  // drawn.
  return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

/** Serves each image at /NAME on 127.0.0.1 after the delay given, and 404 for any other path. */
fun serve(images: Map<String, ByteArray>, delayMillis: Long = 0): HttpServer {
  // Port 0 picks a free port, and url() reads it back from address.
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/") { exchange ->
    Thread.sleep(delayMillis)
    val body = images[exchange.requestURI.path.removePrefix("/")]
    // A length of -1 means no body, which is what a 404 sends here.
    exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
    body?.let { exchange.responseBody.write(it) }
    exchange.close()
  }
  server.start()
  return server
}

fun HttpServer.url(name: String) = "http://127.0.0.1:${address.port}/$name"

/** The colour at the middle of what the view shows. */
fun shownColor(view: ImageView): Int = (view.drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }
