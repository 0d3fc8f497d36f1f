/*
 * Declares the Room database over pickup codes, users and user sessions at schema version 7, which
 * DatabaseSingleton builds and upgrades through its migration chain.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.model.UserSession

/**
 * Room数据库主类
 */
@Database(
    entities = [PickupCode::class, User::class, UserSession::class],
    version = 7,
    exportSchema = false
)
/**
 * Registers Converters so that Date fields are stored as epoch-millisecond numbers.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pickupCodeDao(): PickupCodeDao
    /**
     * UserSession has no DAO of its own; its queries live in UserDao.
     */
    abstract fun userDao(): UserDao
}
