package com.fenravik.netcheck.ui.theme

import androidx.compose.ui.graphics.Color

// Dark theme: panels sit on a darker background, a shade below TableHeaderRow's 0xFF1E2536.
val appBackground = Color(0xFF0D111A)
val appPanel = Color(0xFF161B27)
val appBorder = Color(0xFF2B3346)
val appTextDim = Color(0xFF8D97AC)
