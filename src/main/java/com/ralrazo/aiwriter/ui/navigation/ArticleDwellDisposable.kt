/*
 * Cleans up the article detail screen when its Compose effect ends: it stops lifecycle
 * observation, then settles the dwell time for the article.
 */
package com.ralrazo.aiwriter.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

/** 离开文章详情时移除生命周期观察者并结算停留时长。 */
class ArticleDwellDisposable(
  private val detailLifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val resumedAt: Ref.ObjectRef<*>,
  private val articleId: String
) : DisposableEffectResult {
  override fun dispose() {
    detailLifecycleOwner.lifecycle.removeObserver(observer)
    // This runs after the observer is removed, so the observer gets no further events while the
    // time is settled.
    settleArticleDwell(resumedAt, articleId)
  }
}
