/*
 * Holds batch size and delay, deriving ips per second; defaults give 100000.
 */
package com.talmetro.android.engine

data class SpeedConfig(
    val label: String = "1x",
    val batchSize: Int = 1000,
    val batchDelayMs: Long = 10
) {
    val ips: Long get() = (1000L * batchSize / batchDelayMs.coerceAtLeast(1))
}
