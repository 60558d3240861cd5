/*
 * Feeds the find controller the text of every displayed paragraph, in order.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

internal fun updateFindParagraphs(
    findController: ArticleFindController,
    displayItems: List<ParaDisplayItem>
) {
    findController.updateParagraphs(displayItems.map { it.text })
}
