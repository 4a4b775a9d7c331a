/*
 * Returns the card's swipe offset to zero with a 180-millisecond tween animation.
 */
package com.ixvanor.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun projectCardSwipeToZero(swipe: Animatable<Float, AnimationVector1D>) {
    swipe.animateTo(0f, tween(180))
}
