/*
 * The unlocked vault: search, category chips, the audit and the entries (more columns on wider
 * windows), the add/edit form, settings, and a snackbar for each VaultEvent.
 */
package com.Almeza.securevault

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdaptiveVaultScreen(viewModel: PasswordViewModel, windowSizeClass: WindowSizeClass, onLock: () -> Unit) {
    val passwords by viewModel.allPasswords.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val sortOrder by viewModel.sortOrder.collectAsState()
    val categoryCounts by viewModel.categoryCounts.collectAsState()
    val audit by viewModel.auditResult.collectAsState()
    val isVaultEmpty by viewModel.isVaultEmpty.collectAsState()
    // Collected here so that onResume reads the stored timeout while the vault is open
    val autoLockTimeout by viewModel.autoLockTimeout.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    var formEntry by remember { mutableStateOf<PasswordEntry?>(null) }
    var showForm by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showSortMenu by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is VaultEvent.ShowSnackbar -> launch { snackbarHostState.showSnackbar(context.getString(event.messageResId)) }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(context.getString(R.string.app_name)) },
                actions = {
                    Box {
                        TextButton(onClick = { showSortMenu = true }) { Text("Sort") }
                        DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                            SortOrder.entries.forEach { order ->
                                DropdownMenuItem(
                                    text = { Text((if (order == sortOrder) "✓ " else "") + order.name.lowercase().replace('_', ' ')) },
                                    onClick = {
                                        viewModel.onSortOrderChange(order)
                                        showSortMenu = false
                                    }
                                )
                            }
                        }
                    }
                    TextButton(onClick = { showSettings = true }) { Text("Settings") }
                    TextButton(onClick = onLock) { Text("Lock") }
                }
            )
        },
        floatingActionButton = {
            if (!showForm && !showSettings) {
                ExtendedFloatingActionButton(onClick = { formEntry = null; showForm = true }) { Text("Add") }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        val modifier = Modifier.padding(padding).fillMaxSize()
        when {
            showForm -> EntryForm(viewModel, formEntry, modifier) { showForm = false }
            showSettings -> SettingsPage(viewModel, autoLockTimeout, modifier) { showSettings = false }
            else -> Column(modifier.padding(horizontal = 16.dp)) {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = viewModel::onSearchQueryChange,
                    label = { Text("Search") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    viewModel.categories.forEach { category ->
                        FilterChip(
                            selected = category == selectedCategory,
                            onClick = { viewModel.onCategoryChange(category) },
                            label = { Text("$category (${categoryCounts[category] ?: 0})") },
                            modifier = Modifier.padding(end = 8.dp)
                        )
                    }
                }
                Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Security score: ${audit.score}", style = MaterialTheme.typography.titleMedium)
                        Text("Weak: ${audit.weakCount}  Reused: ${audit.reusedCount}  Strong: ${audit.strongCount}  Total: ${audit.totalCount}")
                    }
                }
                if (isVaultEmpty) {
                    Text("Your vault is empty. Add your first password.", modifier = Modifier.padding(vertical = 32.dp))
                } else {
                    val columns = when (windowSizeClass.widthSizeClass) {
                        WindowWidthSizeClass.Compact -> 1
                        WindowWidthSizeClass.Medium -> 2
                        else -> 3
                    }
                    LazyVerticalGrid(columns = GridCells.Fixed(columns)) {
                        items(passwords, key = { it.id }) { entry ->
                            EntryCard(viewModel, entry) { formEntry = entry; showForm = true }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EntryCard(viewModel: PasswordViewModel, entry: PasswordEntry, onEdit: () -> Unit) {
    var revealed by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(entry.title, style = MaterialTheme.typography.titleMedium)
            Text(entry.username)
            Text("${entry.url}  ${entry.category}")
            Text(if (revealed) viewModel.decryptPassword(entry.encryptedPassword) else "••••••••")
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                TextButton(onClick = { viewModel.toggleFavorite(entry) }) { Text(if (entry.isFavorite) "★ Favorite" else "☆ Favorite") }
                TextButton(onClick = { revealed = !revealed }) { Text(if (revealed) "Hide" else "Show") }
                TextButton(onClick = onEdit) { Text("Edit") }
                TextButton(onClick = { viewModel.deletePassword(entry) }) { Text("Delete") }
            }
        }
    }
}

@Composable
private fun EntryForm(viewModel: PasswordViewModel, entry: PasswordEntry?, modifier: Modifier, onDone: () -> Unit) {
    var title by remember { mutableStateOf(entry?.title ?: "") }
    var username by remember { mutableStateOf(entry?.username ?: "") }
    var password by remember { mutableStateOf("") }
    var url by remember { mutableStateOf(entry?.url ?: "") }
    var notes by remember { mutableStateOf(entry?.notes ?: "") }
    var category by remember { mutableStateOf(entry?.category ?: "General") }
    var length by remember { mutableStateOf(20f) }
    val classes = remember { mutableStateListOf(true, true, true, true) }
    val strength = viewModel.calculatePasswordStrength(password)

    Column(modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        OutlinedTextField(title, { title = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(username, { username = it }, label = { Text("Username") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password, { password = it },
            label = { Text(if (entry == null) "Password" else "New password (blank keeps it)") },
            modifier = Modifier.fillMaxWidth()
        )
        Text("Strength: ${(strength * 100).toInt()}%")
        LinearProgressIndicator(progress = { strength }, modifier = Modifier.fillMaxWidth())
        Text("Length: ${length.toInt()}")
        Slider(value = length, onValueChange = { length = it }, valueRange = 8f..32f)
        Row {
            listOf("A-Z", "a-z", "0-9", "!@#").forEachIndexed { i, label ->
                Checkbox(checked = classes[i], onCheckedChange = { classes[i] = it })
                Text(label, modifier = Modifier.padding(top = 14.dp, end = 4.dp))
            }
        }
        Button(onClick = { password = viewModel.generatePassword(length.toInt(), classes[0], classes[1], classes[2], classes[3]) }) {
            Text("Generate")
        }
        OutlinedTextField(url, { url = it }, label = { Text("Website") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            viewModel.categories.drop(1).forEach {
                FilterChip(selected = it == category, onClick = { category = it }, label = { Text(it) }, modifier = Modifier.padding(end = 8.dp))
            }
        }
        Row {
            TextButton(onClick = onDone) { Text("Cancel") }
            Button(onClick = {
                if (entry == null) viewModel.addPassword(title, username, password, url, notes, category)
                else viewModel.updatePassword(entry.id, title, username, password, url, notes, category, entry.encryptedPassword, entry.isFavorite)
                onDone()
            }) { Text("Save") }
        }
    }
}

@Composable
private fun SettingsPage(viewModel: PasswordViewModel, autoLockTimeout: Long, modifier: Modifier, onDone: () -> Unit) {
    val darkMode by viewModel.darkMode.collectAsState()
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        uri?.let(viewModel::exportVault)
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::importVault)
    }
    Column(modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Text("Auto-lock after", style = MaterialTheme.typography.titleMedium)
        Row {
            listOf(30_000L to "30 s", 60_000L to "1 min", 300_000L to "5 min", 900_000L to "15 min").forEach { (timeout, label) ->
                FilterChip(
                    selected = timeout == autoLockTimeout,
                    onClick = { viewModel.setAutoLockTimeout(timeout) },
                    label = { Text(label) },
                    modifier = Modifier.padding(end = 8.dp)
                )
            }
        }
        Text("Theme", style = MaterialTheme.typography.titleMedium)
        Row {
            listOf("light", "dark", "system").forEach { mode ->
                FilterChip(
                    selected = mode == darkMode,
                    onClick = { viewModel.setDarkMode(mode) },
                    label = { Text(mode) },
                    modifier = Modifier.padding(end = 8.dp)
                )
            }
        }
        Button(onClick = { exportLauncher.launch("securevault-backup") }) { Text("Export") }
        Button(onClick = { importLauncher.launch(arrayOf("*/*")) }) { Text("Import") }
        Button(onClick = viewModel::clearVault) { Text("Clear vault") }
        TextButton(onClick = onDone) { Text("Back") }
    }
}
