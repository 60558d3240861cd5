/*
 * Names the idle, confirm and discard phases of one paragraph's transition.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

/** 单段过渡动画的阶段。 */
enum class ParagraphAnimPhase {
    Idle,
    Confirming,
    ConfirmDone,
    Discarding,
    DiscardDone,
}
