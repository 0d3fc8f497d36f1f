/*
 * Room data access for the users and user_sessions tables. A user counts as logged in through a
 * session row with isActive = 1, and the latest loginTime wins. Login, logout and full clearing
 * run as transactions, so their steps commit together. Flow queries emit again when Room sees the
 * tables change.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.model.UserSession

import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {

    // User operations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: User)

    /**
     * Room finds the row by the User primary key, and no row changes if none matches.
     */
    @Update
    suspend fun updateUser(user: User)

    @Query("SELECT * FROM users WHERE user_id = :userId")
    suspend fun getUserById(userId: String): User?

    @Query("SELECT * FROM users WHERE user_id = :userId")
    fun getUserByIdFlow(userId: String): Flow<User?>

    /**
     * With no LIMIT or ORDER BY, several rows sharing an openid give whichever row the query
     * returns first.
     */
    @Query("SELECT * FROM users WHERE wechatOpenid = :openid")
    suspend fun getUserByOpenid(openid: String): User?

    @Query("UPDATE users SET sms_count_used = :smsCount, updatedTime = :updatedTime WHERE user_id = :userId")
    suspend fun setSmsCount(userId: String, smsCount: Int, updatedTime: Long)

    /**
     * Adds one in SQL instead of reading and rewriting the count, so each call builds on the
     * stored value; an unknown userId changes nothing.
     */
    @Query("UPDATE users SET sms_count_used = sms_count_used + 1, updatedTime = :updatedTime WHERE user_id = :userId")
    suspend fun incrementSmsCount(userId: String, updatedTime: Long)

    @Query("UPDATE users SET nickname = :nickname, headimgurl = :headimgurl, updatedTime = :updatedTime WHERE user_id = :userId")
    suspend fun updateUserProfile(userId: String, nickname: String, headimgurl: String, updatedTime: Long)

    @Query("DELETE FROM users WHERE user_id = :userId")
    suspend fun deleteUser(userId: String)

    @Query("DELETE FROM users")
    suspend fun deleteAllUsers()

    @Query("SELECT COUNT(*) FROM users")
    suspend fun getUserCount(): Int

    // Session operations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: UserSession)

    @Update
    suspend fun updateSession(session: UserSession)

    /**
     * Picks the newest active session by loginTime when several rows of the user are active, or
     * null when none is.
     */
    @Query("SELECT * FROM user_sessions WHERE userId = :userId AND isActive = 1 ORDER BY loginTime DESC LIMIT 1")
    suspend fun getActiveSession(userId: String): UserSession?

    @Query("SELECT * FROM user_sessions WHERE userId = :userId AND isActive = 1 ORDER BY loginTime DESC LIMIT 1")
    fun getActiveSessionFlow(userId: String): Flow<UserSession?>

    /**
     * Keeps the rows and only marks them inactive; deleteUserSessions or cleanupExpiredSessions
     * removes them.
     */
    @Query("UPDATE user_sessions SET isActive = 0 WHERE userId = :userId")
    suspend fun deactivateUserSessions(userId: String)

    /**
     * Affects every user; loginUser relies on this to leave only the new session active.
     */
    @Query("UPDATE user_sessions SET isActive = 0")
    suspend fun deactivateAllSessions()

    @Query("DELETE FROM user_sessions WHERE userId = :userId")
    suspend fun deleteUserSessions(userId: String)

    @Query("DELETE FROM user_sessions")
    suspend fun deleteAllSessions()

    /**
     * Deletes by login time only, active sessions included, whatever the value of isActive.
     */
    @Query("DELETE FROM user_sessions WHERE loginTime < :currentTime")
    suspend fun cleanupExpiredSessions(currentTime: Long)

    // Complex queries
    @Query("""
        SELECT u.* FROM users u 
        INNER JOIN user_sessions s ON u.user_id = s.userId 
        WHERE s.isActive = 1 
        ORDER BY s.loginTime DESC 
        LIMIT 1
    """)
    /**
     * The newest active session of any user decides the result.
     */
    suspend fun getCurrentLoggedInUser(): User?

    @Query("""
        SELECT u.* FROM users u 
        INNER JOIN user_sessions s ON u.user_id = s.userId 
        WHERE s.isActive = 1 
        ORDER BY s.loginTime DESC 
        LIMIT 1
    """)
    /**
     * Flow form of getCurrentLoggedInUser, which emits null once no active session remains.
     */
    fun getCurrentLoggedInUserFlow(): Flow<User?>

    /**
     * Touches every session row of the user, active or not.
     */
    @Query("UPDATE user_sessions SET lastActiveTime = :lastActiveTime WHERE userId = :userId")
    suspend fun updateLastActiveTime(userId: String, lastActiveTime: Long)

    @Query("UPDATE users SET isSubscribed = :isSubscribed, updatedTime = :updatedTime WHERE user_id = :userId")
    suspend fun updateSubscriptionStatus(userId: String, isSubscribed: Boolean, updatedTime: Long)

    // Login operations
    @Query("UPDATE users SET lastLoginTime = :loginTime, updatedTime = :updatedTime WHERE user_id = :userId")
    suspend fun updateLastLoginTime(userId: String, loginTime: Long, updatedTime: Long)

    /**
     * Deactivating all users' sessions first leaves the inserted session as the only active one if
     * it is stored active; insertUser replaces any row with the same key.
     */
    @Transaction
    suspend fun loginUser(user: User, session: UserSession) {
        // Deactivate all existing sessions
        deactivateAllSessions()
        
        // Insert or update user
        insertUser(user)
        
        // Insert new session
        insertSession(session)
    }

    /**
     * Only clears isActive; the user row and session rows remain, so getUserById still finds the
     * user.
     */
    @Transaction
    suspend fun logoutUser(userId: String) {
        // Deactivate user sessions
        deactivateUserSessions(userId)
    }

    /**
     * Runs as one transaction, so either both tables are emptied or, on failure, neither changes.
     */
    @Transaction
    suspend fun clearAllUserData() {
        deactivateAllSessions()
        deleteAllUsers()
        deleteAllSessions()
    }
}
