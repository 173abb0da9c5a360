/*
 * The security audit of the whole vault; the defaults are the empty vault's.
 */
package com.Almeza.securevault

data class AuditResult(
    val score: Int = 0,
    val weakCount: Int = 0,
    val reusedCount: Int = 0,
    val strongCount: Int = 0,
    val totalCount: Int = 0
)
