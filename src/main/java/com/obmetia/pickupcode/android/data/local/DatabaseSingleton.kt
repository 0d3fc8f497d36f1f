/*
 * Builds the shared AppDatabase on the first request and returns that same instance afterwards,
 * using a volatile field and a lock. When an older database file is opened, Room runs the
 * registered migrations in order from its stored version up to 7, so a version-2 file passes
 * through every step below. Each step changes only what differs between its two versions: a
 * counter column, a users table rebuilt with a new key, a server id column with the sessions
 * table, and finally a unique user_id.
 */
package com.obmetia.pickupcode.android.data.local

import android.content.Context

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 数据库单例管理类
 * 确保整个应用中只有一个AppDatabase实例
 */
object DatabaseSingleton {
    /**
     * Volatile so that a thread reading outside the lock sees an instance that another thread has
     * fully published.
     */
    @Volatile
    private var INSTANCE: AppDatabase? = null
    
    // 从版本2升级到版本3的迁移脚本
    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // 为users表添加短信使用计数字段
            database.execSQL("ALTER TABLE users ADD COLUMN sms_count_used INTEGER NOT NULL DEFAULT 0")
        }
    }
    
    // 从版本3升级到版本4的迁移脚本 - 将users表的主键从'id'改为'dbId'
    private val MIGRATION_3_4 = object : Migration(3, 4) {
        // SQLite cannot change a primary key in place, so the table is rebuilt by creating,
        // copying, dropping and renaming, in that order. The old id values go into user_id, and
        // dbId is left out of the copy so that each row gets a fresh auto-increment number.
        override fun migrate(database: SupportSQLiteDatabase) {
            // 创建新的users表结构
            database.execSQL("""
                CREATE TABLE users_new (
                    dbId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    user_id TEXT NOT NULL,
                    wechatOpenid TEXT NOT NULL,
                    wechatUnionid TEXT,
                    nickname TEXT NOT NULL,
                    headimgurl TEXT NOT NULL,
                    sex INTEGER NOT NULL,
                    province TEXT NOT NULL,
                    city TEXT NOT NULL,
                    country TEXT NOT NULL,
                    isSubscribed INTEGER NOT NULL,
                    lastLoginTime INTEGER NOT NULL,
                    createdTime INTEGER NOT NULL,
                    updatedTime INTEGER NOT NULL,
                    sms_count_used INTEGER NOT NULL DEFAULT 0
                )
            """)
            
            // 复制数据从旧表到新表
            database.execSQL("""
                INSERT INTO users_new (user_id, wechatOpenid, wechatUnionid, nickname, headimgurl, sex, province, city, country, isSubscribed, lastLoginTime, createdTime, updatedTime, sms_count_used)
                SELECT id, wechatOpenid, wechatUnionid, nickname, headimgurl, sex, province, city, country, isSubscribed, lastLoginTime, createdTime, updatedTime, sms_count_used FROM users
            """)
            
            // 删除旧表
            database.execSQL("DROP TABLE users")
            
            // 重命名新表
            database.execSQL("ALTER TABLE users_new RENAME TO users")
        }
    }

    // 从版本4升级到版本5：无需修改表结构
    private val MIGRATION_4_5 = object : Migration(4, 5) {
        // Room still needs a registered step from 4 to 5, even with no schema change, so that the
        // stored version can move forward along the chain.
        override fun migrate(database: SupportSQLiteDatabase) {
        }
    }
    
    // 从版本5升级到版本6的迁移脚本 - 改进服务器ID管理
    private val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // 添加新的服务器数据库ID字段
            database.execSQL("ALTER TABLE users ADD COLUMN serverDatabaseId INTEGER")
            
            // 创建用户会话表
            database.execSQL("""
                CREATE TABLE IF NOT EXISTS user_sessions (
                    userId TEXT NOT NULL PRIMARY KEY,
                    accessToken TEXT,
                    refreshToken TEXT,
                    tokenExpireTime INTEGER NOT NULL,
                    isActive INTEGER NOT NULL DEFAULT 1,
                    deviceId TEXT NOT NULL,
                    appVersion TEXT NOT NULL,
                    loginTime INTEGER NOT NULL,
                    lastActiveTime INTEGER NOT NULL
                )
            """.trimIndent())
        }
    }
    
    // 从版本6升级到版本7：users.user_id 唯一，同一用户只保留最新的一行
    private val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Duplicates have to be removed before the unique index is created, or creating the
            // index fails. For each user_id only the row with the highest dbId stays: if one user
            // has rows with dbId 3 and 8, only row 8 is left.
            database.execSQL("DELETE FROM users WHERE dbId NOT IN (SELECT MAX(dbId) FROM users GROUP BY user_id)")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_users_user_id ON users (user_id)")
        }
    }

    /**
     * 获取数据库实例（单例模式）
     */
    fun getDatabase(context: Context): AppDatabase {
        // The instance is checked again inside the lock, so two threads that both see null build
        // only one database.
        return INSTANCE ?: synchronized(this) {
            // Second check under the lock, and the return leaves getDatabase directly with the
            // instance that another thread built.
            INSTANCE?.let { return it }
            // The application context is used so that the long-lived instance holds no reference
            // to an activity or other short-lived context.
            val instance = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "pickup_code_database"
            )
            .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
            .build()
            INSTANCE = instance
            instance
        }
    }
}
