/*
 * Opens a style profile's sample essay list after a short pause.
 */
package com.ralrazo.aiwriter.ui.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.delay

/**
 * 稍作延迟后再导航到该风格档案的范文列表。
 */
internal suspend fun navigateToSampleEssays(
  navController: NavHostController,
  profileId: String
) {
  // Waits 48 ms; if the caller's coroutine is cancelled here, no navigation happens.
  delay(48)
  navController.navigate(Routes.sampleEssays(profileId))
}
