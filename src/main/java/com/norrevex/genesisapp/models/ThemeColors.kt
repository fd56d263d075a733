/*
 * Builds the screen colours from a project theme. The Dark style picks fixed dark background, text
 * and icon colours, and any other style picks the light ones. Toolbar and accent colours are
 * parsed from the theme's own strings.
 */
package com.norrevex.genesisapp.models

import android.graphics.Color
import mb.android.kits.kmm.shared.config.ProjectConfig
import mb.android.kits.kmm.shared.config.model.BaseColorTheme

/** The colours the screens are drawn with: the base theme's, with the project's toolbar and accent colours. */
data class ThemeColors(
    val themeStyle: BaseColorTheme,
    val backgroundColor: Int,
    val backgroundColorForSecondaryButton: Int,
    val toolbarBackgroundColor: Int,
    val primaryTextColor: Int,
    val secondaryTextColor: Int,
    /** The primary text colour at the 54 % opacity that dialogs use for their content. */
    val primaryTextColorMDSecondaryText: Int,
    val iconColor: Int,
    val tintColor: Int,
    val actionColor: Int,
    val accentColor: Int
) {
    companion object {
        fun from(theme: ProjectConfig.Theme): ThemeColors {
            // Only BaseColorTheme.Dark counts as dark; every other style gets the light palette.
            val dark = theme.style == BaseColorTheme.Dark
            val primaryText = if (dark) Color.WHITE else Color.parseColor("#212121")
            // Color.parseColor throws IllegalArgumentException on a string it cannot read, so a
            // malformed accentColor or toolbarColor makes from fail instead of falling back.
            val accent = Color.parseColor(theme.accentColor)
            return ThemeColors(
                themeStyle = theme.style,
                backgroundColor = if (dark) Color.parseColor("#121212") else Color.WHITE,
                backgroundColorForSecondaryButton = if (dark) Color.parseColor("#2C2C2C") else Color.parseColor("#EEEEEE"),
                toolbarBackgroundColor = Color.parseColor(theme.toolbarColor),
                primaryTextColor = primaryText,
                secondaryTextColor = if (dark) Color.parseColor("#B3B3B3") else Color.parseColor("#757575"),
                primaryTextColorMDSecondaryText = (0x8A shl 24) or (primaryText and 0xFFFFFF),
                iconColor = if (dark) Color.parseColor("#E0E0E0") else Color.parseColor("#616161"),
                tintColor = accent,
                actionColor = accent,
                accentColor = accent
            )
        }
    }
}
