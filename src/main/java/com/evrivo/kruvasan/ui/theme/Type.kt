/*
 * Builds the app's Material typography. Display and headline roles use a bundled serif font at
 * regular weight, while title, body and label roles use the platform sans-serif, bold for titles
 * and labels. Two helpers fix letter spacing at zero, so the roles differ only in size, line
 * height, font and weight.
 */
package com.evrivo.kruvasan.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evrivo.kruvasan.R

/**
 * The family declares a single regular weight, and every heading style asks for exactly that
 * weight.
 */
private val EvrivoHeadingFont =
    FontFamily(
        Font(R.font.dm_serif_display_regular, FontWeight.Normal),
    )

private val EvrivoBodyFont = FontFamily.SansSerif

/**
 * Sizes and line heights are plain ints turned into sp; headlineMedium, for example, is 26 sp with
 * a 31 sp line height.
 */
private fun headingStyle(fontSize: Int, lineHeight: Int) =
    TextStyle(
        fontFamily = EvrivoHeadingFont,
        fontWeight = FontWeight.Normal,
        fontSize = fontSize.sp,
        lineHeight = lineHeight.sp,
        letterSpacing = 0.sp,
    )

/**
 * Weight defaults to Normal: body roles keep it, and title and label roles pass Bold.
 */
private fun bodyStyle(fontSize: Int, lineHeight: Int, fontWeight: FontWeight = FontWeight.Normal) =
    TextStyle(
        fontFamily = EvrivoBodyFont,
        fontWeight = fontWeight,
        fontSize = fontSize.sp,
        lineHeight = lineHeight.sp,
        letterSpacing = 0.sp,
    )

// Set of Material typography styles to start with
val Typography =
    Typography(
        displayLarge = headingStyle(44, 48),
        displayMedium = headingStyle(38, 42),
        displaySmall = headingStyle(32, 36),
        headlineLarge = headingStyle(30, 34),
        headlineMedium = headingStyle(26, 31),
        headlineSmall = headingStyle(24, 29),
        titleLarge = bodyStyle(22, 28, FontWeight.Bold),
        titleMedium = bodyStyle(16, 24, FontWeight.Bold),
        titleSmall = bodyStyle(14, 20, FontWeight.Bold),
        bodyLarge = bodyStyle(16, 24),
        bodyMedium = bodyStyle(14, 21),
        bodySmall = bodyStyle(12, 16),
        labelLarge = bodyStyle(14, 20, FontWeight.Bold),
        labelMedium = bodyStyle(12, 16, FontWeight.Bold),
        labelSmall = bodyStyle(11, 15, FontWeight.Bold),
    )
