/*
 * Moves the swipe offset instantly to the next value, skipping any animation.
 */
package com.ixvanor.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun projectCardSnapToNext(
    swipe: Animatable<Float, AnimationVector1D>,
    next: Float
) = swipe.snapTo(next)
