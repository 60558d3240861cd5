package com.ralrazo.aiwriter.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color(Long) reads 0xAARRGGBB. Every colour here starts with FF, so all are fully opaque, and any
 * translucency must be applied where they are drawn.
 */
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

/** 品牌蓝 */
val BrandBlue = Color(0xFF36618E)
val PurpleGrey40 = Color(0xFF5C7FA5)
val Pink40 = Color(0xFF00897B)

// ---- WeChat-inspired colors ----
val WeChatGray = Color(0xFFF0F0F0)       // TopAppBar background
val SurfaceWhite = Color(0xFFFFFFFF)      // Card / list item background
/**
 * Same value as TabSelectedColor and InsertTextPlusBg, but declared separately, so changing one
 * leaves the others unchanged.
 */
val FilterMenuBg = Color(0xFF555555)      // Filter menu background — dark mode overrides in DarkFilterMenuBg
val ListItemSelectedBg = Color(0xFFDEEAFF) // List item selected background — dark mode uses DarkListItemSelectedBg via AppTheme
/**
 * Same value as DarkBrandBlue. The two are independent constants.
 */
val EditorTextSelectedBg = Color(0xFF8FB1D8) // Editor highlight of LLM-selected text — dark mode uses DarkEditorTextSelectedBg via AppTheme
val TopBarDivider = Color(0xFFE0E0E0)    // BottomAppBar / title row & tab row divider

// ---- Screen-level background colors ----
val BottomBarBg = Color(0xFFFAFAFA)       // Default screen body background / card bg (light)
val BottomActionBarBg = Color(0xFFF4F4F4) // Views-based unified detail page bottom action bar
val StandaloneNavBarBg = Color(0xFFEDEDED) // Standalone inner navigation bar background
val InfoCardBg = Color(0xFFF7F7F7)        // Info / callout card background (grade tip)
val TabSelectedColor = Color(0xFF555555)  // Selected tab icon / indicator / label (= FilterMenuBg)
val TabUnselectedColor = Color(0xFF787878) // Unselected tab icon / label
/**
 * Light and dark values are opposites (black vs white), so menu text should be read from the
 * palette rather than fixed.
 */
val SelectionMenuText = Color(0xFF000000)  // Text inside LLM diff ActionMenu → always BLACK

// ---- Dark-mode screen-level background colors ----
val DarkTopBarBg = Color(0xFF1A1A1A)         // Dark topAppBar container
val DarkSurface = Color(0xFF242424)          // Dark base surface
val DarkMenuBg = Color(0xFF383838)           // Dark menu / card elevated surface
/**
 * Same value as DarkSurfaceVariant.
 */
val DarkDialogBg = Color(0xFF2E2E2E)         // Dark dialog container
val DarkBottomBarBg = Color(0xFF141414)      // Dark default screen body bg / card bg
val DarkStandaloneNavBarBg = Color(0xFF1A1A1A) // Dark standalone nav bar bg (= DarkTopBarBg)
val DarkInfoCardBg = Color(0xFF1A1A1A)       // Dark info / callout card bg (= DarkTopBarBg)
val DarkFilterMenuBg = Color(0xFF4C4C4C)     // Dark filter / export menu background
val DarkListItemSelectedBg = Color(0xFF26374E) // Dark list item selected background
/**
 * Same value as DarkDiffHighlightBg, so in dark mode LLM-selected text and diff highlights look
 * alike.
 */
val DarkEditorTextSelectedBg = Color(0xFF3E5F86) // Dark editor highlight of LLM-selected text

val DarkBrandBlue = Color(0xFF8FB1D8)        // Brand blue re-balanced for dark mode
val DarkOnPrimary = Color(0xFF16304D)        // Text on primary-coloured surfaces
val DarkOnSurface = Color(0xFFD6D8DA)        // Default text on dark surfaces
val DarkSelectionMenuText = Color(0xFFFFFFFF)  // Text inside LLM diff ActionMenu → always WHITE
val DarkOnSurfaceVariant = Color(0xFFAEB1B5) // Secondary text on dark surfaces
val DarkTopBarDivider = Color(0xFF333333)    // Divider / outline surface for dark mode
val DarkTabSelectedColor = Color(0xFFCBCED0) // Selected tab icon / indicator / label (dark)
val DarkTabUnselectedColor = Color(0xFF909090) // Unselected tab icon / label (dark)
val DarkOutline = Color(0xFF5A5A5E)          // Dark outline
val DarkSurfaceVariant = Color(0xFF2E2E2E)   // Dark surface variant (menu / card)
val DarkSecondary = Color(0xFFA8BCD4)        // Dark secondary accent
val DarkTertiary = Color(0xFF7FB5AC)         // Dark tertiary accent
val DarkErrorRed = Color(0xFFE53935)         // Error red for dark mode

// ---- InsertTextPlus semantic colors ----
val InsertTextPlusBg = Color(0xFF555555)         // InsertTextPlus highlight background — light mode (same as FilterMenuBg)
/**
 * Both palettes use this one white for InsertTextPlus chip text, so it has no dark counterpart.
 */
val OnInsertTextPlusBg = Color(0xFFFFFFFF)        // Text color on InsertTextPlus Chip — white
val DarkInsertTextPlusBg = Color(0xFF4B4B4B)      // Chip background on detail page top bar — dark mode
val DarkEditorInsertTextPlusBg = Color(0xFF8C8C8C) // Editor highlight bg for matched InsertTextPlus text — dark mode

// ---- Paragraph diff state colors ----
val NewParagraphBg = Color(0xFFE8F5E9)      // LLM-new paragraph background
val OldParagraphBg = Color(0xFFFAFAFA)      // Original paragraph before LLM acceptance
val ParagraphGreen = Color(0xFF2E7D32)       // Accepted paragraph green
/**
 * Same value as DarkParagraphGreen: the light outline is the dark fill.
 */
val ParagraphGreenOutline = Color(0xFF81C784) // Accepted paragraph outline
val OnParagraphGreen = Color(0xFFFFFFFF)     // Text on green paragraph
val DarkNewParagraphBg = Color(0xFF263A29)  // New paragraph background — dark mode
val DarkOldParagraphBg = Color(0xFF1E1E1E)  // Original paragraph before acceptance — dark mode
val DarkParagraphGreen = Color(0xFF81C784)   // Accepted paragraph green — dark mode
val DarkParagraphGreenOutline = Color(0xFF476D49) // Accepted paragraph outline — dark mode
val DarkOnParagraphGreen = Color(0xFF16361B) // Text on green paragraph — dark mode

// ---- Diff-related semantic colors ----
val DiffHighlightBg = Color(0xFFCDE0FA)          // LLM diff highlight
val DarkDiffHighlightBg = Color(0xFF3E5F86)       // Diff highlight — dark mode
val DiffRemovedBg = Color(0xFFF3C4C4)            // Diff strikethrough pink
val DarkDiffRemovedBg = Color(0xFF6B3B3B)         // Diff strikethrough — dark mode
val ParagraphFailureBg = Color(0xFFFFEBEE)       // Paragraph failure background
val DarkParagraphFailureBg = Color(0xFF3A2626)    // Paragraph failure background — dark mode

// ---- System reply bubble (LLM history) ----
val SystemReplyBg = Color(0xFFE8F5E9)       // System reply bubble — light mode
val DarkSystemReplyBg = Color(0xFF2A4130)    // System reply bubble — dark mode

// ---- Quota warning ----
val QuotaWarningFill = Color(0xFFE0746C)     // Quota warning background — light mode
val DarkQuotaWarningFill = Color(0xFFE28C84) // Quota warning background — dark mode
