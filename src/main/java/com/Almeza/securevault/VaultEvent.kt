/*
 * One-off events; ShowSnackbar carries its message as an Int resource ID.
 */
package com.Almeza.securevault

// Single event properties
sealed class VaultEvent {
    data class ShowSnackbar(val messageResId: Int) : VaultEvent()
}
