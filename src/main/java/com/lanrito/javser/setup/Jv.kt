/*
 * Holds shared design constants: a neutral gray scale, semantic colour aliases mapped onto it,
 * corner radii, control heights, an animation duration and text styles.
 */
package com.lanrito.javser.setup

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object Jv {
    val n100 = Color(0xFFF8F9FA)
    val n200 = Color(0xFFE9ECEF)
    val n300 = Color(0xFFDEE2E6)
    val n400 = Color(0xFFCED4DA)
    val n500 = Color(0xFFADB5BD)
    val n600 = Color(0xFF6C757D)
    val n900 = Color(0xFF212529)
    val white = Color(0xFFFFFFFF)
    /**
     * These aliases reuse scale entries, so changing a scale colour also changes every alias that
     * points at it.
     */
    val page = n100
    val surface = white
    val line = n200
    val lineStrong = n400
    val inkHeading = n900
    val ink = Color(0xFF343A40)
    val inkSecondary = n600
    val inkDisabled = n500

    val radiusSm = 5.dp
    val radius = 8.dp
    val radiusLg = 12.dp
    val heightSm = 40.dp
    val heightMd = 48.dp
    const val motionMs = 120

    /**
     * Line height always exceeds font size here, for example body at 14sp gets 24sp lines.
     */
    val h5 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 32.sp)
    val body = TextStyle(fontSize = 14.sp, lineHeight = 24.sp)
    val bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 20.sp)
}
