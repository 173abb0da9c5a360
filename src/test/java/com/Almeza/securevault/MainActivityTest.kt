package com.Almeza.securevault

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    @get:Rule(order = 0)
    val freshSingletons = object : ExternalResource() {
        override fun before() = resetSingletons()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[PasswordViewModel::class.java]
    private val empty = "Your vault is empty. Add your first password."

    private fun passPrompt() {
        rule.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    // Moves the clock on as it waits, so that a snackbar queued behind another gets its turn
    private fun show(text: String) = rule.waitUntil(5_000) { rule.mainClock.advanceTimeBy(100); count(text) > 0 }

    private fun gone(text: String) = rule.waitUntil(5_000) { count(text) == 0 }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun top(text: String) = rule.onNodeWithText(text).getBoundsInRoot().top

    @Test
    fun unlockLockAndAutoLock() {
        show("Unlock")
        assertNotEquals(0, rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        rule.waitForIdle()
        ShadowBiometricPrompt.failCurrentSessionOnce()
        rule.waitForIdle()
        assertEquals(rule.activity.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast())
        passPrompt()
        show(empty)
        click("Lock")
        click("Unlock")
        passPrompt()
        show(empty)
        vm.setAutoLockTimeout(0L)
        waitFor { vm.autoLockTimeout.value == 0L }
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        Thread.sleep(5)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        show("Unlock")
        vm.setAutoLockTimeout(60_000L)
        waitFor { vm.autoLockTimeout.value == 60_000L }
    }

    @Test
    fun staysLockedWithoutBiometricOrCredential() {
        Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        click("Unlock")
        rule.waitForIdle()
        assertEquals(rule.activity.getString(R.string.no_screen_lock), ShadowToast.getTextOfLatestToast())
        assertEquals(false, vm.isAuthenticated.value)
    }

    @Test
    fun formAndList() {
        passPrompt()
        click("Add")
        rule.onNodeWithText("Title").performTextInput("Bank")
        show("Strength: 0%")
        click("Generate")
        gone("Strength: 0%")
        click("Banking")
        click("Save")
        show("Entry saved")
        show("Banking (1)")
        click("Show")
        show(vm.decryptPassword(vm.allPasswords.value[0].encryptedPassword))
        click("☆ Favorite")
        show("★ Favorite")
        click("Edit")
        rule.onNodeWithText("Title").performTextReplacement("Mail")
        click("Save")
        show("Entry updated")
        show("★ Favorite")
        vm.addPassword("Zoo", "zed", "pw", "zoo.org", "", "Work")
        show("Zoo")
        click("Sort")
        click("title asc")
        rule.waitUntil(5_000) { top("Mail") < top("Zoo") }
        rule.onNodeWithText("Search").performTextInput("zoo.o")
        gone("Mail")
        rule.onNodeWithText("Search").performTextReplacement("")
        click("Banking (1)")
        gone("Zoo")
        click("Delete")
        show("Entry deleted")
    }

    @Test
    fun settingsExportAndImport() {
        passPrompt()
        vm.addPassword("Git", "me", "pw", "", "", "Work")
        show("Git")
        click("Settings")
        click("dark")
        click("5 min")
        waitFor { vm.darkMode.value == "dark" && vm.autoLockTimeout.value == 300_000L }
        val file = Uri.fromFile(File.createTempFile("vault", ".bin"))
        for ((button, message) in listOf("Export" to "Vault exported", "Clear vault" to "Vault cleared", "Import" to "Vault imported")) {
            click(button)
            shadowOf(rule.activity).nextStartedActivityForResult?.let {
                shadowOf(rule.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(file))
            }
            show(message)
        }
        click("Back")
        show("Git")
    }
}
