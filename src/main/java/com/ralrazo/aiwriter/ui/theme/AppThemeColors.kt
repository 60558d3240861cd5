package com.ralrazo.aiwriter.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every color must be supplied because no field has a default. Being a data class, two palettes
 * are equal only when all fields match, and copy() can derive a variant by overriding just the
 * changed colors.
 */
data class AppThemeColors(
    // Bars and info card
    val topBarBg: Color,
    val bottomBarBg: Color,
    val standaloneNavBarBg: Color,
    val infoCardBg: Color,
    
    // List items
    val listItemSelectedBg: Color,
    
    // Editor
    val editorTextSelectedBg: Color,
    
    // Menus and advice card
    val menuBg: Color,
    val filterMenuBg: Color,
    val adviceCardBg: Color,
    
    // Selection menu
    val selectionMenuText: Color,
    
    // Dialogs
    val dialogBg: Color,
    
    // Dividers
    val topBarDivider: Color,
    
    // Tabs
    val tabSelected: Color,
    val tabUnselected: Color,
    
    // Paragraph diff
    val newParagraphBg: Color,
    val oldParagraphBg: Color,
    val paragraphGreen: Color,
    val paragraphGreenOutline: Color,
    val onParagraphGreen: Color,
    val diffHighlightBg: Color,
    val diffRemovedBg: Color,
    val paragraphFailureBg: Color,
    
    // System reply
    val systemReplyBg: Color,
    
    // Insert text
    val insertTextPlusBg: Color,
    val editorInsertTextPlusBg: Color,
    val onInsertTextPlusBg: Color,

    // Quota
    val quotaWarningFill: Color,
)
