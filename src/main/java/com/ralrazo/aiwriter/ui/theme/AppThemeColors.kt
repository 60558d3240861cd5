/*
 * Gathers the app's colour roles (bars, lists, editor, menus, dialogs, tabs, paragraph diff,
 * insert text, quota and badges) into one value type, then builds a light and a dark instance of
 * it. Most colours come from named constants in this package; only the badge and destructive text
 * colours are written as ARGB literals. Composables read the active palette through
 * LocalAppColors, which gives the light palette when no provider sets another.
 */
package com.ralrazo.aiwriter.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Each field is a colour named for the role it plays, not for its hue, so a screen asks for
 * topBarBg or diffRemovedBg and each palette decides the actual colour. Because it is a data
 * class, two palettes with the same colours compare equal, and copy() can build a variant that
 * overrides only a few roles.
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

    // Badges and destructive text
    val importedBadge: Color,
    val textDestructive: Color,
)

/**
 * Light palette. bottomBarBg takes BottomActionBarBg, not BottomBarBg. adviceCardBg reuses
 * InfoCardBg, while the dark palette uses its menu colour. Here editorInsertTextPlusBg equals
 * insertTextPlusBg.
 */
val LightAppColors =
    AppThemeColors(
        topBarBg = WeChatGray,
        bottomBarBg = BottomActionBarBg,
        standaloneNavBarBg = StandaloneNavBarBg,
        infoCardBg = InfoCardBg,
        listItemSelectedBg = ListItemSelectedBg,
        editorTextSelectedBg = EditorTextSelectedBg,
        menuBg = SurfaceWhite,
        filterMenuBg = FilterMenuBg,
        adviceCardBg = InfoCardBg,
        selectionMenuText = SelectionMenuText,
        dialogBg = SurfaceWhite,
        topBarDivider = TopBarDivider,
        tabSelected = TabSelectedColor,
        tabUnselected = TabUnselectedColor,
        newParagraphBg = NewParagraphBg,
        oldParagraphBg = OldParagraphBg,
        paragraphGreen = ParagraphGreen,
        paragraphGreenOutline = ParagraphGreenOutline,
        onParagraphGreen = OnParagraphGreen,
        diffHighlightBg = DiffHighlightBg,
        diffRemovedBg = DiffRemovedBg,
        paragraphFailureBg = ParagraphFailureBg,
        systemReplyBg = SystemReplyBg,
        insertTextPlusBg = InsertTextPlusBg,
        editorInsertTextPlusBg = InsertTextPlusBg,
        onInsertTextPlusBg = OnInsertTextPlusBg,
        quotaWarningFill = QuotaWarningFill,
        importedBadge = Color(0xFFE67E22),
        textDestructive = Color(0xFFD32F2F),
    )

/**
 * Dark palette, with the same roles as the light one. Here adviceCardBg takes DarkMenuBg, and
 * editorInsertTextPlusBg gets its own DarkEditorInsertTextPlusBg instead of matching
 * insertTextPlusBg. onInsertTextPlusBg keeps the shared OnInsertTextPlusBg constant, so that text
 * colour is the same in both themes. importedBadge and textDestructive use different literal
 * values from the light palette.
 */
val DarkAppColors =
    AppThemeColors(
        topBarBg = DarkTopBarBg,
        bottomBarBg = DarkBottomBarBg,
        standaloneNavBarBg = DarkStandaloneNavBarBg,
        infoCardBg = DarkInfoCardBg,
        listItemSelectedBg = DarkListItemSelectedBg,
        editorTextSelectedBg = DarkEditorTextSelectedBg,
        menuBg = DarkMenuBg,
        filterMenuBg = DarkFilterMenuBg,
        adviceCardBg = DarkMenuBg,
        selectionMenuText = DarkSelectionMenuText,
        dialogBg = DarkDialogBg,
        topBarDivider = DarkTopBarDivider,
        tabSelected = DarkTabSelectedColor,
        tabUnselected = DarkTabUnselectedColor,
        newParagraphBg = DarkNewParagraphBg,
        oldParagraphBg = DarkOldParagraphBg,
        paragraphGreen = DarkParagraphGreen,
        paragraphGreenOutline = DarkParagraphGreenOutline,
        onParagraphGreen = DarkOnParagraphGreen,
        diffHighlightBg = DarkDiffHighlightBg,
        diffRemovedBg = DarkDiffRemovedBg,
        paragraphFailureBg = DarkParagraphFailureBg,
        systemReplyBg = DarkSystemReplyBg,
        insertTextPlusBg = DarkInsertTextPlusBg,
        editorInsertTextPlusBg = DarkEditorInsertTextPlusBg,
        onInsertTextPlusBg = OnInsertTextPlusBg,
        quotaWarningFill = DarkQuotaWarningFill,
        importedBadge = Color(0xFFF0A050),
        textDestructive = Color(0xFFEF6F6C),
    )

/**
 * Being static, a change in the provided palette recomposes the whole subtree under the provider
 * instead of only the places that read it. That cost suits a value that rarely changes, such as a
 * theme. The lambda runs only when no provider sits above the reader, and it falls back to the
 * light palette.
 */
val LocalAppColors = staticCompositionLocalOf { LightAppColors }
