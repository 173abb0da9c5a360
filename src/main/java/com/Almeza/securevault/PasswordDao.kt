/*
 * Room data access for the passwords table. Reads return Flows that emit again when the table
 * changes, and writes are suspend functions that must be called from a coroutine.
 */
package com.Almeza.securevault

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PasswordDao {
    /**
     * `isFavorite` DESC puts favorites (stored as 1) before the others, and ties are sorted by
     * `websiteName` A–Z.
     */
    @Query("SELECT * FROM passwords ORDER BY isFavorite DESC, websiteName ASC")
    fun getAllPasswords(): Flow<List<PasswordEntry>>

    /**
     * Finds substring matches in website name, title or username. An empty query becomes '%%' and
     * matches every non-null value. There is no ORDER BY, so the row order is not guaranteed.
     */
    @Query("SELECT * FROM passwords WHERE (websiteName LIKE '%' || :query || '%' OR title LIKE '%' || :query || '%' OR username LIKE '%' || :query || '%')")
    fun searchPasswords(query: String): Flow<List<PasswordEntry>>

    @Query("SELECT * FROM passwords WHERE (websiteName LIKE '%' || :query || '%' OR title LIKE '%' || :query || '%' OR username LIKE '%' || :query || '%') AND category = :category")
    fun searchPasswordsByCategory(query: String, category: String): Flow<List<PasswordEntry>>

    /**
     * REPLACE makes inserting an entry with an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(password: PasswordEntry)

    @Update
    suspend fun update(password: PasswordEntry)

    @Delete
    suspend fun delete(password: PasswordEntry)

    @Query("DELETE FROM passwords")
    suspend fun deleteAll()

    /**
     * Despite the name, this sets the flag to the given value; the caller must pass the new state,
     * for example `!entry.isFavorite`.
     */
    @Query("UPDATE passwords SET isFavorite = :isFavorite WHERE id = :id")
    suspend fun toggleFavorite(id: String, isFavorite: Boolean)
}
