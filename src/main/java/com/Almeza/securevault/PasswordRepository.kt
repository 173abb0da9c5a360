/*
 * Hands the ViewModel's reads and writes on to the DAO; a null category searches every category.
 */
package com.Almeza.securevault

import kotlinx.coroutines.flow.Flow

class PasswordRepository(private val passwordDao: PasswordDao) {
    fun getAllPasswords(): Flow<List<PasswordEntry>> = passwordDao.getAllPasswords()

    fun searchPasswords(query: String, category: String?): Flow<List<PasswordEntry>> =
        if (category == null) passwordDao.searchPasswords(query)
        else passwordDao.searchPasswordsByCategory(query, category)

    suspend fun insert(password: PasswordEntry) = passwordDao.insert(password)

    suspend fun update(password: PasswordEntry) = passwordDao.update(password)

    suspend fun delete(password: PasswordEntry) = passwordDao.delete(password)

    suspend fun deleteAll() = passwordDao.deleteAll()

    suspend fun toggleFavorite(id: String, isFavorite: Boolean) = passwordDao.toggleFavorite(id, isFavorite)
}
