/*
 * Tries to turn the current weather from device content providers into a single emoji, and returns
 * null when nothing usable is found. fetch walks the candidate URIs in order and stops at the
 * first one that yields an emoji. Each query reads only the first cursor row. It tries integer
 * code columns through mapCodeToEmoji before string columns through keyword matching in
 * mapTextToEmoji. Access failures are caught and logged at debug level, so a missing provider or a
 * denied permission just moves on to the next URI.
 */
package com.obmetia.pickupcode.android.widget

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import java.util.Locale

/**
 * 尝试从已知的系统天气内容提供者中获取当前天气，并将常见的天气类型转换为 emoji。
 * 失败时返回 null，由调用方决定兜底方案。
 */
object SystemWeatherEmojiProvider {

    private const val TAG = "SystemWeatherEmoji"

    // 常见的天气内容提供节点（能否访问取决于系统权限与厂商实现）
    private val knownWeatherUris = listOf(
        Uri.parse("content://com.google.android.apps.nexuslauncher.weather/current"),
        Uri.parse("content://com.android.systemui.weather.provider/weather")
    )

    /**
     * Returns null only after every URI has been tried; a URI whose query fails or finds no match
     * does not stop the loop.
     */
    fun fetch(context: Context): String? {
        for (uri in knownWeatherUris) {
            val result = queryWeatherProvider(context, uri)
            if (result != null) {
                return result
            }
        }
        return null
    }

    private fun queryWeatherProvider(context: Context, uri: Uri): String? {
        // runCatching turns exceptions from the query or the cursor reads into null, and a null
        // cursor or an empty result also yields null; use closes the cursor on every path.
        val result = runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null

                val byCode = extractFromKnownCode(cursor)
                if (byCode != null) return@use byCode

                val byText = extractFromText(cursor)
                if (byText != null) return@use byText

                return@use null
            }
        }.onFailure { throwable ->
            Log.d(TAG, "Weather provider unavailable at $uri", throwable)
        }
        return result.getOrNull()
    }

    private fun extractFromKnownCode(cursor: Cursor): String? {
        val codeColumnCandidates = listOf(
            "condition_code",
            "weather_code",
            "conditionCode",
            "weatherConditionCode"
        )

        for (column in codeColumnCandidates) {
            val index = cursor.getColumnIndex(column)
            // Columns are matched by name and must hold an integer; a column whose code is not in
            // the mapping lets the next candidate be tried.
            if (index >= 0 && cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) {
                val code = cursor.getInt(index)
                val emoji = mapCodeToEmoji(code)
                if (emoji != null) {
                    return emoji
                }
            }
        }
        return null
    }

    private fun extractFromText(cursor: Cursor): String? {
        val textColumnCandidates = listOf(
            "condition",
            "description",
            "weather_description",
            "condition_text",
            "phrase",
            "summary"
        )

        // 取第一个非空文本字段进行映射
        for (column in textColumnCandidates) {
            val index = cursor.getColumnIndex(column)
            if (index >= 0 && cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
                val text = cursor.getString(index)
                // The first candidate column with non-blank text decides the result, even when its
                // text maps to null; later columns are not consulted.
                if (!text.isNullOrBlank()) {
                    return mapTextToEmoji(text)
                }
            }
        }

        // 如果字段名称不匹配，尝试遍历所有列寻找字符串值
        for (i in 0 until cursor.columnNames.size) {
            if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                val text = cursor.getString(i)
                if (!text.isNullOrBlank()) {
                    return mapTextToEmoji(text)
                }
            }
        }

        return null
    }

    private fun mapCodeToEmoji(code: Int): String? {
        // Unlisted codes return null so that extractFromKnownCode can try the next column; for
        // example, 2 and 1002 both give ⛅️.
        return when (code) {
            0 -> "☀️"
            1 -> "🌤️"
            2, 3 -> "⛅️"
            4 -> "☁️"
            5, 6 -> "🌦️"
            7 -> "🌧️"
            8 -> "⛈️"
            9 -> "❄️"
            10 -> "🌫️"

            1000 -> "☀️"
            1001 -> "🌤️"
            1002, 1100 -> "⛅️"
            1003, 1101, 1102 -> "☁️"
            1030, 1135 -> "🌫️"
            1087, 1270, 1273 -> "⛈️"
            1180, 1183, 1186, 1189 -> "🌦️"
            1195, 1204 -> "🌧️"
            1210, 1213, 1216, 1222 -> "❄️"
            else -> null
        }
    }

    /**
     * Keywords are matched as plain substrings, so "rain" also matches "rainy" or "Light Rain"
     * once lowercased.
     */
    private val rainKeywords = listOf("雨", "rain", "showers", "drizzle")
    private val snowKeywords = listOf("雪", "snow")
    private val sleetKeywords = listOf("雨夹雪", "sleet")
    private val thunderKeywords = listOf("雷", "thunder", "storm")
    private val fogKeywords = listOf("雾", "fog", "mist", "haze")
    private val cloudKeywords = listOf("阴", "多云", "cloud", "overcast")
    private val clearKeywords = listOf("晴", "clear", "sunny")
    private val windKeywords = listOf("风", "breeze", "wind")

    private fun mapTextToEmoji(raw: String): String? {
        // Lowercasing with the default locale lets the English keywords match any capitalisation;
        // the Chinese keywords are unaffected.
        val text = raw.lowercase(Locale.getDefault())
        // The checks run in this order and the first hit wins, so text containing both "thunder"
        // and "rain" gives ⛈️.
        return when {
            thunderKeywords.any(text::contains) -> "⛈️"
            snowKeywords.any(text::contains) -> "❄️"
            fogKeywords.any(text::contains) -> "🌫️"
            sleetKeywords.any(text::contains) -> "🌨️"
            rainKeywords.any(text::contains) -> "🌧️"
            cloudKeywords.any(text::contains) -> "☁️"
            clearKeywords.any(text::contains) -> "☀️"
            windKeywords.any(text::contains) -> "🌬️"
            else -> null
        }
    }
}
