/*
 * Holds the vault screen's state and actions. It builds a filtered, sorted list of entries from
 * the repository, keeps per-category counts and a security audit in step with the stored data, and
 * turns user actions into repository writes. Passwords are encrypted through EncryptionManager
 * before saving and decrypted on request. Export and import move a list of entries as one
 * encrypted JSON text through a content URI. One-off messages go out on the events channel as
 * string resource ids, and isAuthenticated, driven by onPause and onResume, decides when the user
 * must sign in again.
 */
package com.Almeza.securevault

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn

class PasswordViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Assigned in init, after allPasswords is declared; this works because the allPasswords lambda
     * only runs once a collector subscribes, which is after construction.
     */
    private val repository: PasswordRepository
    private val encryptionManager = EncryptionManager()
    private val settingsManager = SettingsManager(application)
    private val gson = Gson()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedCategory = MutableStateFlow("All")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _sortOrder = MutableStateFlow(SortOrder.NEWEST)
    val sortOrder: StateFlow<SortOrder> = _sortOrder.asStateFlow()

    /**
     * Until the stored setting is first emitted, readers such as onResume see the 60000 ms
     * default; WhileSubscribed(5000) keeps the upstream alive five seconds after the last
     * collector leaves.
     */
    val autoLockTimeout: StateFlow<Long> = settingsManager.autoLockTimeout
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 60000L)

    val darkMode: StateFlow<String> = settingsManager.darkMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "system")

    private val _categoryCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val categoryCounts: StateFlow<Map<String, Int>> = _categoryCounts.asStateFlow()

    val isVaultEmpty = MutableStateFlow(true)

    /**
     * "All" is not a stored category: allPasswords turns it into a null filter and the init block
     * gives it the total count.
     */
    val categories = listOf("All", "General", "Social", "Work", "Banking", "Shopping", "Other")

    /**
     * Any change to query, category or sort re-runs the pipeline, and flatMapLatest drops the
     * previous repository query. For example, query "bank", category "Work" and TITLE_ASC calls
     * searchPasswords("bank", "Work") and sorts its result by title.
     */
    val allPasswords: StateFlow<List<PasswordEntry>> = combine(
        _searchQuery,
        _selectedCategory,
        _sortOrder
    ) { query, category, sort ->
        Triple(query, category, sort)
    }.flatMapLatest { (query, category, sort) ->
        val categoryFilter = if (category == "All") null else category
        repository.searchPasswords(query, categoryFilter).map { list ->
            when (sort) {
                // Lowercasing makes the title order ignore case, so "apple" comes before "Banana".
                SortOrder.TITLE_ASC -> list.sortedBy { it.title.lowercase() }
                SortOrder.TITLE_DESC -> list.sortedByDescending { it.title.lowercase() }
                SortOrder.NEWEST -> list.sortedByDescending { it.timestamp }
                SortOrder.OLDEST -> list.sortedBy { it.timestamp }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        val db = PasswordDatabase.getDatabase(application)
        repository = PasswordRepository(db.passwordDao())
        
        // Observe empty state and category counts separately
        repository.getAllPasswords().onEach { list ->
            isVaultEmpty.value = list.isEmpty()
            // For entries in Work, Work and Social this gives {Work=2, Social=1}, then All=3;
            // categories with no entries have no key at all.
            val counts = list.groupBy { it.category }.mapValues { it.value.count() }.toMutableMap()
            counts["All"] = list.count()
            _categoryCounts.value = counts
            
            // Perform audit analysis
            performAudit(list)
        }.launchIn(viewModelScope)
    }

    fun onSearchQueryChange(query: String) {
        _searchQuery.value = query
    }

    fun onCategoryChange(category: String) {
        _selectedCategory.value = category
    }

    fun onSortOrderChange(order: SortOrder) {
        _sortOrder.value = order
    }

    fun setAutoLockTimeout(timeout: Long) {
        viewModelScope.launch {
            settingsManager.setAutoLockTimeout(timeout)
        }
    }

    fun setDarkMode(mode: String) {
        viewModelScope.launch {
            settingsManager.setDarkMode(mode)
        }
    }

    fun toggleFavorite(entry: PasswordEntry) {
        viewModelScope.launch {
            repository.toggleFavorite(entry.id, !entry.isFavorite)
        }
    }

    /**
     * A default Channel has no buffer, so send suspends until a collector takes the event, and
     * receiveAsFlow hands each event to only one collector.
     */
    private val _events = Channel<VaultEvent>()
    val events = _events.receiveAsFlow()

    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    fun setAuthenticated(auth: Boolean) {
        _isAuthenticated.value = auth
    }

    private var lastBackgroundTime: Long = 0

    /**
     * With a 60000 ms timeout, pausing at time t and resuming at t+90000 locks the vault because
     * 90000 > 60000. While lastBackgroundTime is still 0, only the authentication flag decides.
     */
    fun onResume(onTriggerAuth: () -> Unit) {
        val now = System.currentTimeMillis()
        val timeout = autoLockTimeout.value

        // Check if we're not authenticated or if the background time exceeded the timeout
        if (!_isAuthenticated.value || (lastBackgroundTime != 0L && (now - lastBackgroundTime) > timeout)) {
            _isAuthenticated.value = false
            onTriggerAuth()
        }
    }

    fun onPause() {
        lastBackgroundTime = System.currentTimeMillis()
    }

    /**
     * An empty result from encrypt counts as failure and shows auth_failed instead of saving;
     * exceptions are only printed, so no message is sent for them.
     */
    fun addPassword(title: String, username: String, plainPassword: String, url: String, notes: String, category: String) {
        viewModelScope.launch {
            try {
                val encryptedPass = encryptionManager.encrypt(plainPassword)
                if (encryptedPass.isNotEmpty()) {
                    val entry = PasswordEntry(
                        title = title,
                        username = username,
                        encryptedPassword = encryptedPass,
                        url = url,
                        notes = notes,
                        category = category
                    )
                    repository.insert(entry)
                    _events.send(VaultEvent.ShowSnackbar(R.string.entry_saved))
                } else {
                    _events.send(VaultEvent.ShowSnackbar(R.string.auth_failed))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * An empty plainPassword keeps originalEncrypted unchanged. The timestamp is reset to now, so
     * under NEWEST the edited entry moves to the top. An empty result from encrypt shows auth_failed
     * and keeps the stored entry.
     */
    fun updatePassword(id: String, title: String, username: String, plainPassword: String, url: String, notes: String, category: String, originalEncrypted: String, isFavorite: Boolean) {
        viewModelScope.launch {
            try {
                // Only re-encrypt if a new password is provided
                val finalEncryptedPass = if (plainPassword.isNotEmpty()) {
                    encryptionManager.encrypt(plainPassword)
                } else {
                    originalEncrypted
                }
                if (finalEncryptedPass.isEmpty()) {
                    _events.send(VaultEvent.ShowSnackbar(R.string.auth_failed))
                    return@launch
                }
                val entry = PasswordEntry(
                    id = id,
                    title = title,
                    username = username,
                    encryptedPassword = finalEncryptedPass,
                    url = url,
                    notes = notes,
                    category = category,
                    isFavorite = isFavorite,
                    timestamp = System.currentTimeMillis()
                )
                repository.update(entry)
                _events.send(VaultEvent.ShowSnackbar(R.string.entry_updated))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun deletePassword(entry: PasswordEntry) {
        viewModelScope.launch {
            repository.delete(entry)
            _events.send(VaultEvent.ShowSnackbar(R.string.entry_deleted))
        }
    }

    fun clearVault() {
        viewModelScope.launch {
            repository.deleteAll()
            _events.send(VaultEvent.ShowSnackbar(R.string.vault_cleared))
        }
    }

    /**
     * Returns "" for empty input and the fixed text "Decryption failed" when decrypt throws;
     * performAudit drops entries with that text.
     */
    fun decryptPassword(encrypted: String): String {
        if (encrypted.isEmpty()) return ""
        return try {
            encryptionManager.decrypt(encrypted)
        } catch (e: Exception) {
            "Decryption failed"
        }
    }

    fun exportVault(uri: Uri) {
        viewModelScope.launch {
            try {
                // Exports every stored entry, whatever the search and category filters
                val passwords: List<PasswordEntry> = repository.getAllPasswords().first()
                val json = gson.toJson(passwords)
                val encryptedData = encryptionManager.encrypt(json).ifEmpty { throw IllegalStateException("Encryption failed") }
                
                // Stream writing runs on the IO dispatcher, and use closes the stream even if
                // write throws.
                withContext(Dispatchers.IO) {
                    getApplication<Application>().contentResolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(encryptedData.toByteArray(Charsets.UTF_8))
                    }
                }
                _events.send(VaultEvent.ShowSnackbar(R.string.export_success))
            } catch (e: Exception) {
                _events.send(VaultEvent.ShowSnackbar(R.string.export_failed))
                e.printStackTrace()
            }
        }
    }

    fun importVault(uri: Uri) {
        viewModelScope.launch {
            try {
                val content = withContext(Dispatchers.IO) {
                    getApplication<Application>().contentResolver.openInputStream(uri)?.use { inputStream ->
                        inputStream.readBytes().decodeToString()
                    }
                } ?: return@launch

                val decryptedJson = encryptionManager.decrypt(content)
                if (decryptedJson == "Decryption failed") {
                    _events.send(VaultEvent.ShowSnackbar(R.string.import_failed))
                    return@launch
                }

                val type = object : TypeToken<List<PasswordEntry>>() {}.type
                val passwords = gson.fromJson<List<PasswordEntry>>(decryptedJson, type)
                
                // Entries are inserted exactly as decoded, ids included, so what happens when an
                // id already exists depends on the repository's insert.
                passwords.forEach { entry ->
                    repository.insert(entry)
                }
                _events.send(VaultEvent.ShowSnackbar(R.string.import_success))
            } catch (e: Exception) {
                // Any failure, including bad JSON or a decrypt exception, shows import_failed.
                _events.send(VaultEvent.ShowSnackbar(R.string.import_failed))
                e.printStackTrace()
            }
        }
    }

    fun generatePassword(
        length: Int = 20,
        includeUppercase: Boolean = true,
        includeLowercase: Boolean = true,
        includeNumbers: Boolean = true,
        includeSymbols: Boolean = true
    ): String {
        val uppercase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val lowercase = "abcdefghijklmnopqrstuvwxyz"
        val numbers = "0123456789"
        val symbols = "!@#$%^&*()-_=+[]{}|;:,.<>?"

        var charPool = ""
        if (includeUppercase) charPool += uppercase
        if (includeLowercase) charPool += lowercase
        if (includeNumbers) charPool += numbers
        if (includeSymbols) charPool += symbols

        // With every class turned off there is nothing to draw from, so the result is empty.
        if (charPool.isEmpty()) return ""

        val random = SecureRandom()
        // With all four classes the pool has 26+26+10+26 = 88 characters. Each character is drawn
        // on its own, so a chosen class may still be missing from the result. A length of 0 or
        // less gives an empty string.
        return (1..length)
            .map { charPool[random.nextInt(charPool.length)] }
            .joinToString("")
    }

    /**
     * Five independent checks add 0.2 each. For "Summer2024!" (length 11) the length >= 10, digit,
     * mixed-case and symbol checks pass, giving 0.8; the length >= 16 check fails.
     */
    fun calculatePasswordStrength(password: String): Float {
        if (password.isEmpty()) return 0f
        var strength = 0f
        if (password.length >= 10) strength += 0.2f
        if (password.length >= 16) strength += 0.2f
        if (password.any { it.isDigit() }) strength += 0.2f
        if (password.any { it.isUpperCase() } && password.any { it.isLowerCase() }) strength += 0.2f
        if (password.any { !it.isLetterOrDigit() }) strength += 0.2f
        return strength.coerceAtMost(1f)
    }

    private val _auditResult = MutableStateFlow(AuditResult())
    val auditResult: StateFlow<AuditResult> = _auditResult.asStateFlow()
    private var auditJob: Job? = null

    /**
     * Runs on every emission of the full list; an empty vault resets the result at once, otherwise
     * the work moves to the Default dispatcher. Each run cancels the one before.
     */
    private fun performAudit(list: List<PasswordEntry>) {
        auditJob?.cancel()
        if (list.isEmpty()) {
            _auditResult.value = AuditResult()
            return
        }

        auditJob = viewModelScope.launch(Dispatchers.Default) {
            var weak = 0
            var strong = 0

            // Decrypt all passwords for analysis
            val passwords = list.map { decryptPassword(it.encryptedPassword) }
                .filter { it != "Decryption failed" }

            // Reuse detection
            val groups = passwords.groupBy { it }
            // Counts every entry in a duplicate group, so three identical passwords add 3 and two
            // distinct passwords add nothing.
            val totalReusedEntries = groups.filter { it.value.size > 1 }.map { it.value.size }.sum()

            // Scores below 0.4 count as weak and from 0.8 up as strong; 0.4 and 0.6 count as
            // neither.
            passwords.forEach { pass ->
                val s = calculatePasswordStrength(pass)
                if (s < 0.4f) weak++
                else if (s >= 0.8f) strong++
            }

            // Score calculation (0-100)
            val avgStrength = if (passwords.isEmpty()) 0f else passwords.map { calculatePasswordStrength(it) }.average().toFloat()
            // The penalty uses list.size, which includes entries that failed to decrypt. For 4
            // entries with one shared pair it is 40 × 2/4 = 20, so an average strength of 0.6
            // gives a score of 60 − 20 = 40.
            val reusePenalty = if (list.isNotEmpty()) 40f * (totalReusedEntries.toFloat() / list.size).coerceAtMost(1f) else 0f
            
            // toInt truncates toward zero before the clamp, so a result such as 59.9 becomes 59
            // and negatives become 0.
            val finalScore = (avgStrength * 100 - reusePenalty).toInt().coerceIn(0, 100)

            ensureActive()
            _auditResult.value = AuditResult(
                score = finalScore,
                weakCount = weak,
                reusedCount = totalReusedEntries,
                strongCount = strong,
                totalCount = list.size
            )
        }
    }

}
