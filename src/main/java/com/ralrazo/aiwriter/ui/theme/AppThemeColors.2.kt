package com.ralrazo.aiwriter.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Light palette. bottomBarBg takes BottomActionBarBg, not BottomBarBg. gearMenuBg reuses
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
        gearMenuBg = InfoCardBg,
        selectionMenuText = SelectionMenuText,
        dialogBg = SurfaceWhite,
        topBarDivider = TopBarDivider,
        tabSelectedColor = TabSelectedColor,
        tabUnselectedColor = TabUnselectedColor,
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
    )

/**
 * Dark palette. onInsertTextPlusBg is the same white as in light mode, and only here does the
 * editor InsertTextPlus highlight differ from the chip colour.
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
        gearMenuBg = DarkMenuBg,
        selectionMenuText = DarkSelectionMenuText,
        dialogBg = DarkDialogBg,
        topBarDivider = DarkTopBarDivider,
        tabSelectedColor = DarkTabSelectedColor,
        tabUnselectedColor = DarkTabUnselectedColor,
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
    )

/**
 * Static local: providing a new value recomposes the whole provided subtree, which suits a theme
 * that rarely changes. Readers outside any provider get the light palette.
 */
val LocalAppColors = staticCompositionLocalOf { LightAppColors }
