package com.zallevo.codengallery

import androidx.compose.ui.graphics.Color

// App colour palette: dark surfaces with warm accents.
object Pal {
    /**
     * Every value is ARGB with alpha 0xFF, so all colours are fully opaque.
     */
    val Bg        = Color(0xFF0B0B0D)
    val Surface   = Color(0xFF151516)
    val Surface2  = Color(0xFF1E1C1D)
    val Line      = Color(0xFF2E2927)
    val GoldHi    = Color(0xFFF08A4B)
    val Gold      = Color(0xFFDE6117)
    val GoldLo    = Color(0xFF8F3A08)
    val GoldText  = Color(0xFFE8935C)
    val TextMain  = Color(0xFFEFE5DA)
    val TextDim   = Color(0xFF8E8176)
    val Danger    = Color(0xFFD0705E)
}
