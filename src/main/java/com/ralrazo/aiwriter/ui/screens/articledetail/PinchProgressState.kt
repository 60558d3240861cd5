/*
 * Holds the state of a two-point pinch: a set of indices, two coordinate pairs, and the distance
 * between the points at the start and now.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

data class PinchProgressState(
    val indices: Set<Int>,
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val startDistance: Float,
    val currentDistance: Float,
)
