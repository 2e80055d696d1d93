/*
 * Registers the library with React Native: one view manager for the image view and one native
 * module for cache lookups.
 */
package com.valdefen.rnlimage

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class RNLImagePackage: ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<RNLImageView> {
    return mutableListOf(RNLImageView())
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf(RNLCacheModule(reactContext))
  }
}
