/*
 * Holds the route patterns, plus helper functions that fill in their placeholders with actual ids.
 */
package com.ralrazo.aiwriter.ui.navigation

/**
 * 应用级路由定义。
 */
object Routes {
  const val STYLE_PROFILES = "style_profiles"
  /**
   * Braced segments are argument placeholders. Each helper must produce the same shape: for
   * example, sampleEssays("p1") gives "sample_essays/p1".
   */
  const val SAMPLE_ESSAYS = "sample_essays/{profileId}"
  const val RECENT = "recent"
  const val GENERATED_ARTICLES = "generated_articles/{profileId}"
  /**
   * Extends GENERATED_ARTICLES with /essay/{essayId}, so the two patterns differ only by segment
   * count.
   */
  const val GENERATED_ARTICLES_BY_ESSAY = "generated_articles/{profileId}/essay/{essayId}"
  const val ARTICLE_DETAIL = "article_detail/{articleId}"
  const val PROFILE = "profile"
  const val ACCOUNT_SETTINGS = "account_settings"
  const val MEMBER_ORDERS = "member_orders"
  const val FEEDBACK = "feedback"
  const val SYSTEM_NOTICE = "system_notice"
  const val SETTINGS = "settings"
  const val ABOUT = "about"
  const val UPGRADE_MEMBERSHIP = "upgrade_membership"

  /**
   * Ids are inserted as they are, so they must not contain "/", or the route gains extra segments.
   */
  fun sampleEssays(profileId: String) = "sample_essays/$profileId"
  fun generatedArticles(profileId: String) = "generated_articles/$profileId"
  fun generatedArticlesByEssay(profileId: String, essayId: String) =
    "generated_articles/$profileId/essay/$essayId"
  fun articleDetail(articleId: String) = "article_detail/$articleId"
}
