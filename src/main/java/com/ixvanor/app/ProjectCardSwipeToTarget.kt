/*
 * Animates the card's swipe offset to the given target with a 180-millisecond tween.
 */
package com.ixvanor.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun projectCardSwipeToTarget(
    swipe: Animatable<Float, AnimationVector1D>,
    target: Float
) {
    swipe.animateTo(target, tween(180))
}
