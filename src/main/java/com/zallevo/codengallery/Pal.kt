/*
 * Holds fixed ARGB colours in one shared object, so every caller reads the same instances.
 */
package com.zallevo.codengallery

import androidx.compose.ui.graphics.Color

// App colour palette: dark surfaces with warm accents.
object Pal {
    /**
     * Each value is packed as 0xAARRGGBB, and the leading FF makes every colour fully opaque.
     */
    val bg        = Color(0xFF0B0B0D)
    val surface   = Color(0xFF151516)
    val surface2  = Color(0xFF1E1C1D)
    val line      = Color(0xFF2E2927)
    val goldHi    = Color(0xFFF08A4B)
    val gold      = Color(0xFFDE6117)
    val goldLo    = Color(0xFF8F3A08)
    val goldText  = Color(0xFFE8935C)
    val textMain  = Color(0xFFEFE5DA)
    val textDim   = Color(0xFF8E8176)
    val danger    = Color(0xFFD0705E)
}
