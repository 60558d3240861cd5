/*
 * Lists the three display types a paragraph item can carry.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

enum class ParaDisplayType { Normal, Old, New }
