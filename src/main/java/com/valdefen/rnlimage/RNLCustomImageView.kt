package com.valdefen.rnlimage

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView

class RNLCustomImageView(context: Context?) : ImageView(context) {
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    try {
      // Get the drawable of the ImageView
      val drawable: Drawable? = getDrawable()
      if (drawable == null) {
        setMeasuredDimension(0, 0)
      } else {
        // Get the width and height of the ImageView
        val imageViewWidth: Int = MeasureSpec.getSize(widthMeasureSpec)
        val imageViewHeight: Int = MeasureSpec.getSize(heightMeasureSpec)

        // Calculate the width and height of the ImageView based on the image's aspect ratio
        if (imageViewHeight == 0 && imageViewWidth == 0) {
          setMeasuredDimension(imageViewWidth, imageViewHeight)
        } else if (imageViewHeight == 0) {
          // Height follows width at the drawable's aspect ratio: width 300 on an 800x600 image
          // gives 300*600/800 = 225.
          setMeasuredDimension(
            imageViewWidth,
            drawable.intrinsicHeight * imageViewWidth / drawable.intrinsicWidth
          )
        } else if (imageViewWidth == 0) {
          setMeasuredDimension(
            drawable.intrinsicWidth * imageViewHeight / drawable.intrinsicHeight,
            imageViewHeight
          )
        } else {
          setMeasuredDimension(imageViewWidth, imageViewHeight)
        }
      }
    } catch (e: Exception) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
  }

}
