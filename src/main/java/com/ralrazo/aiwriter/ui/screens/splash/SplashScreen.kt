/*
 * Draws a full-screen white splash with one centered image and no state or callbacks.
 */
package com.ralrazo.aiwriter.ui.screens.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.ralrazo.aiwriter.R

@Composable
fun SplashScreen() {
    // Center alignment keeps the smaller image in the middle of the white area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // The image is bounded to 60% of the box's width and height, and Fit keeps its aspect
        // ratio inside those bounds: a 600×1000 box gives 360×600.
        Image(
            painter = painterResource(id = R.drawable.workshop),
            contentDescription = "闪屏",
            modifier = Modifier.fillMaxSize(0.6f),
            contentScale = ContentScale.Fit
        )
    }
}
