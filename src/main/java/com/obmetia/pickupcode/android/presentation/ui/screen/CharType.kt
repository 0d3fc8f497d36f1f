/*
 * Classifies a character as a digit, a letter, or anything else.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

/**
 * 字符类型
 */
internal enum class CharType {
    Digit,
    Letter,
    Other
}
