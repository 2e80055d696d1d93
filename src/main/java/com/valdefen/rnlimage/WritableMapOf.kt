package com.valdefen.rnlimage

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Builds the map that React Native hands to JS, from pairs such as "code" to -1.
 */
fun writableMapOf(vararg pairs: Pair<String, Any?>): WritableMap {
  val map = Arguments.createMap()
  for ((key, value) in pairs) {
    // Values of any other type, such as Long or Double, are skipped and their key is left out of
    // the map.
    when (value) {
      null -> map.putNull(key)
      is String -> map.putString(key, value)
      is Int -> map.putInt(key, value)
      is Boolean -> map.putBoolean(key, value)
    }
  }
  return map
}
