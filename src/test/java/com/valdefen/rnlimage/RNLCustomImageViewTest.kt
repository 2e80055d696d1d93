/*
 * Checks how the view measures when React Native gives it exact sizes: a side given as 0 is taken
 * from the drawable's aspect ratio.
 */
package com.valdefen.rnlimage

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RNLCustomImageViewTest {
  private val react = ReactSide()
  private val view = react.createView()

  private fun measure(width: Int, height: Int): Pair<Int, Int> {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    return view.measuredWidth to view.measuredHeight
  }

  @Test
  fun missingSideFollowsTheDrawablesAspectRatio() {
    view.setImageDrawable(BitmapDrawable(react.app.resources, Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)))
    // The bitmap is 800 x 600, which is 4:3. A width of 300 gives a height of 300 * 600 / 800 =
    // 225, and a height of 300 gives a width of 400. When both sides are set, they stay as given,
    // and with no drawable the view measures 0 x 0.
    assertEquals(300 to 225, measure(300, 0))
    assertEquals(400 to 300, measure(0, 300))
    assertEquals(50 to 70, measure(50, 70))
    view.setImageDrawable(null)
    assertEquals(0 to 0, measure(300, 0))
  }
}
