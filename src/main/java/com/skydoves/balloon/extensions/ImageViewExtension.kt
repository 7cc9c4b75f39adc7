/*
 * Copies an icon form's size, spacing, tint and drawable onto a VectorTextView. The drawable goes
 * on the side chosen by its gravity, and all params are applied in one call.
 */
package com.skydoves.balloon.extensions

import com.skydoves.balloon.IconForm
import com.skydoves.balloon.IconGravity
import com.skydoves.balloon.vectortext.VectorTextView
import com.skydoves.balloon.vectortext.VectorTextViewParams

internal fun VectorTextView.applyIconForm(
  iconForm: IconForm
) {
  // With no drawable, nothing is applied and existing icon params stay as they were.
  iconForm.drawable ?: return
  val drawableTextViewParams =
    VectorTextViewParams(
      iconSize = iconForm.iconSize,
      drawablePadding = iconForm.iconSpace,
      tintColor = iconForm.iconColor
    ).apply {
      // Any other gravity sets no drawable, but size, padding and tint are still applied.
      when (iconForm.iconGravity) {
        IconGravity.LEFT -> {
          drawableLeft = iconForm.drawable
          drawableLeftRes = iconForm.drawableRes
        }
        IconGravity.TOP -> {
          drawableTop = iconForm.drawable
          drawableTopRes = iconForm.drawableRes
        }
        IconGravity.BOTTOM -> {
          drawableBottom = iconForm.drawable
          drawableBottomRes = iconForm.drawableRes
        }
        IconGravity.RIGHT -> {
          drawableRight = iconForm.drawable
          drawableRightRes = iconForm.drawableRes
        }
        else -> {}
      }
    }
  setDrawableTextViewParams(drawableTextViewParams)
}
