/*
 * Maps Date to and from epoch milliseconds for Room, and a null on either side stays null.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.room.TypeConverter

import java.util.Date

/**
 * 类型转换器
 */
class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
