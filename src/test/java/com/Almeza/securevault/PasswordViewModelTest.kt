package com.Almeza.securevault

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasswordViewModelTest {
    private lateinit var vm: PasswordViewModel
    private val events = mutableListOf<Int>()

    @Before
    fun setUp() {
        resetSingletons()
        vm = PasswordViewModel(ApplicationProvider.getApplicationContext())
        vm.allPasswords.launchIn(vm.viewModelScope)
        vm.events.onEach { events += (it as VaultEvent.ShowSnackbar).messageResId }.launchIn(vm.viewModelScope)
    }

    private fun titles() = vm.allPasswords.value.map { it.title }

    private fun plain() = vm.decryptPassword(vm.allPasswords.value[0].encryptedPassword)

    private fun add(title: String, user: String = "u", password: String = "p", url: String = "", category: String = "Work") {
        vm.addPassword(title, user, password, url, "", category)
        waitFor { title in titles() }
    }

    @Test
    fun addEditAndDelete() {
        add("Mail", password = "s3cret!")
        val entry = vm.allPasswords.value.single()
        assertEquals("s3cret!", plain())
        vm.updatePassword(entry.id, "Mail2", "bob", "", "m.com", "n", "Work", entry.encryptedPassword, false)
        waitFor { titles() == listOf("Mail2") }
        assertEquals("s3cret!", plain())
        vm.updatePassword(entry.id, "Mail2", "bob", "new", "m.com", "n", "Work", entry.encryptedPassword, false)
        waitFor { plain() == "new" }
        vm.deletePassword(vm.allPasswords.value[0])
        waitFor { vm.isVaultEmpty.value }
    }

    @Test
    fun searchCategoriesAndSort() {
        add("Bank", "carol", url = "mybank.com", category = "Banking")
        add("chat", "dave", url = "talk.org", category = "Social")
        add("Amazon", "erin", url = "shop.com", category = "Social")
        for ((query, expected) in listOf("ban" to "Bank", "dav" to "chat", "shop.c" to "Amazon")) {
            vm.onSearchQueryChange(query)
            waitFor { titles() == listOf(expected) }
        }
        vm.onSearchQueryChange("")
        vm.onCategoryChange("Social")
        waitFor { titles() == listOf("Amazon", "chat") }
        assertEquals(mapOf("Banking" to 1, "Social" to 2, "All" to 3), vm.categoryCounts.value)
        vm.onCategoryChange("All")
        val orders = listOf("Amazon", "Bank", "chat")
        for ((order, expected) in listOf(SortOrder.TITLE_ASC to orders, SortOrder.TITLE_DESC to orders.reversed(),
                SortOrder.OLDEST to listOf("Bank", "chat", "Amazon"), SortOrder.NEWEST to listOf("Amazon", "chat", "Bank"))) {
            vm.onSortOrderChange(order)
            waitFor { titles() == expected }
        }
    }

    @Test
    fun exportThenImportAndBadImport() {
        add("Git", password = "pw1")
        val file = File.createTempFile("vault", ".bin")
        vm.onCategoryChange("Social")
        waitFor { titles().isEmpty() }
        vm.exportVault(Uri.fromFile(file))
        waitFor { R.string.export_success in events }
        vm.clearVault()
        vm.onCategoryChange("All")
        waitFor { vm.isVaultEmpty.value }
        vm.importVault(Uri.fromFile(file))
        waitFor { R.string.import_success in events && titles() == listOf("Git") }
        assertEquals("pw1", plain())
        file.writeText("not a vault")
        vm.importVault(Uri.fromFile(file))
        waitFor { events.last() == R.string.import_failed }
    }

    @Test
    fun strengthGeneratorAndAudit() {
        assertEquals(listOf(0f, 0f, 0.8f, 1f), listOf("", "abc", "Summer2024!", "Summer2024!Summer").map { vm.calculatePasswordStrength(it) })
        assertEquals("", vm.generatePassword(12, false, false, false, false))
        assertEquals(30, vm.generatePassword(30, false, false, true, false).count { it.isDigit() })
        add("a", password = "abc")
        add("b", password = "Summer2024!")
        add("c", password = "Summer2024!")
        // Average strength 0.53 gives 53, less 40 x 2/3 for the reused pair: 26
        waitFor { vm.auditResult.value == AuditResult(score = 26, weakCount = 1, reusedCount = 2, strongCount = 2, totalCount = 3) }
    }
}

/** Room's instance and the ViewModel factory's Application outlive each test's Application: drop both. */
fun resetSingletons() {
    for ((owner, name) in listOf(PasswordDatabase::class.java to "INSTANCE", AndroidViewModelFactory::class.java to "_instance")) {
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

fun waitFor(check: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(10)
    }
    fail("condition not met in time")
}
