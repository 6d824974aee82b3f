/*
 * Pairs a plugin filename with its file and a source label.
 */
package com.talmetro.android.engine

import java.io.File

data class PluginEntry(val name: String, val file: File, val source: String)
