/*
 * One vault entry, a row of table passwords. The password is stored only as EncryptionManager's text.
 */
package com.Almeza.securevault

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "passwords")
data class PasswordEntry(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String,
    val username: String,
    val encryptedPassword: String,
    // The DAO searches and sorts the website under this column name
    @ColumnInfo(name = "websiteName") val url: String,
    val notes: String,
    val category: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isFavorite: Boolean = false
)
