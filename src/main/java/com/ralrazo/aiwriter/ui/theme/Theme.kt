/*
 * Builds the app's Compose theme. A single darkTheme flag picks both the Material color scheme and
 * the app's own color set. The font scale is forced to 1 through overridden density and
 * configuration locals, so all wrapped content lays out text at the designed size. The app colors
 * and text-selection colors are provided inside MaterialTheme. Dialog text fields read the active
 * scheme through dialogTextFieldColors.
 */
package com.ralrazo.aiwriter.ui.theme

import android.content.res.Configuration
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

private val DarkColorScheme: ColorScheme =
        darkColorScheme(
                primary = DarkBrandBlue,
                onPrimary = DarkOnPrimary,
                secondary = DarkSecondary,
                tertiary = DarkTertiary,
                background = DarkSurface,
                onBackground = DarkOnSurface,
                surface = DarkSurface,
                onSurface = DarkOnSurface,
                onSurfaceVariant = DarkOnSurfaceVariant,
                surfaceVariant = DarkSurfaceVariant,
                error = DarkErrorRed,
                outline = DarkOutline,
                surfaceContainerHigh = DarkDialogBg,
        )

/**
 * Roles not set here keep the lightColorScheme defaults; surfaceContainerHigh equals the surface,
 * so dialogs match the page in light mode.
 */
private val LightColorScheme: ColorScheme =
        lightColorScheme(
                primary = BrandBlue,
                secondary = PurpleGrey40,
                tertiary = Pink40,
                background = SurfaceWhite,
                surface = SurfaceWhite,
                surfaceContainerHigh = SurfaceWhite,
        )

/**
 * Returns [TextFieldColors] for text fields in dialogs: the unfocused label and placeholder are
 * dimmed to half alpha, and the placeholder is hidden while the field is focused.
 */
@Composable
fun dialogTextFieldColors(): TextFieldColors =
        OutlinedTextFieldDefaults.colors(
                unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                focusedPlaceholderColor = Color.Transparent,
                unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        )

/**
 * darkTheme defaults to false and the system dark setting is never read, so callers must pass it
 * for dark mode.
 */
@Composable
fun AIwriterTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
        val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
        val appColors = if (darkTheme) DarkAppColors else LightAppColors
        // Pin the font scale to 1 so the system font-size setting does not affect the UI.
        val baseDensity = LocalDensity.current
        // Keyed only on the density value, since the incoming fontScale is discarded anyway.
        val fixedDensity =
                remember(baseDensity.density) { Density(density = baseDensity.density, fontScale = 1.0f) }
        val baseConfiguration = LocalConfiguration.current
        val fixedConfiguration =
                remember(baseConfiguration) {
                        // Configuration's copy constructor makes a new object, so the platform's
                        // shared configuration is not mutated.
                        Configuration(baseConfiguration).apply { fontScale = 1.0f }
                }

        // These locals are provided outside MaterialTheme so that everything below, the theme
        // included, measures with fontScale 1.
        CompositionLocalProvider(
                LocalDensity provides fixedDensity,
                LocalConfiguration provides fixedConfiguration,
        ) {
                MaterialTheme(
                        colorScheme = colorScheme,
                        typography = Typography,
                ) {
                        // Keying on darkTheme is enough because colorScheme and appColors both
                        // derive only from that flag.
                        val selectionColors =
                                remember(darkTheme) {
                                        TextSelectionColors(
                                                handleColor = colorScheme.primary,
                                                backgroundColor = appColors.listItemSelectedBg,
                                        )
                                }
                        // Provided inside MaterialTheme, so content sees the theme, the app colors
                        // and the selection colors together.
                        CompositionLocalProvider(
                                LocalAppColors provides appColors,
                                LocalTextSelectionColors provides selectionColors,
                        ) { content() }
                }
        }
}
