package com.talmetro.android.engine

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Plugin discovery across the media, external and bundled asset directories.
 *
 * Media:    /sdcard/Android/media/com.talmetro/
 * External: getExternalFilesDir/plugins/    (per-app storage)
 * Assets:   assets/plugins/                 (built-in defaults, extracted to filesDir/plugins/)
 */
class ModuleProvider(private val context: Context) {

    private val pluginDir: File by lazy {
        val dir = File(context.filesDir, "plugins")
        dir.mkdirs()
        dir
    }

    private val externalPluginDir: File by lazy {
        val dir = context.getExternalFilesDir("plugins")
        if (dir != null) {
            dir.mkdirs()
            dir
        } else {
            File(context.filesDir, "external-plugins").also { it.mkdirs() }
        }
    }

    private val mediaPluginDir: File by lazy {
        try {
            File(android.os.Environment.getExternalStorageDirectory(), "Android/media/com.talmetro")
        } catch (_: Exception) {
            File(context.filesDir, "media-plugins").also { it.mkdirs() }
        }
    }

    /**
     * Discover all plugins from the three sources, deduped by filename.
     * Priority: media > external > assets
     */
    fun listAllPlugins(): List<PluginEntry> {
        val seen = mutableSetOf<String>()
        val result = mutableListOf<PluginEntry>()

        // Media dir first, then per-app external dir
        for (dir in listOf(mediaPluginDir, externalPluginDir)) {
            if (dir.exists() && dir.isDirectory) {
                val source = if (dir == mediaPluginDir) "media" else "external"
                dir.listFiles { f -> f.name.endsWith(".cbeplugin") }?.forEach { f ->
                    if (seen.add(f.name)) {
                        result.add(PluginEntry(f.name, f, source))
                    }
                }
            }
        }

        // Assets — bundled defaults, pointing at their extraction target
        try {
            context.assets.list("plugins")?.forEach { name ->
                if (name.endsWith(".cbeplugin") && seen.add(name)) {
                    val target = File(pluginDir, name)
                    result.add(PluginEntry(name, target, "assets"))
                }
            }
        } catch (e: Exception) {
            Log.w("ModuleProvider", "Failed to list assets: ${e.message}")
        }

        return result
    }

    /**
     * Resolve the configured plugins to files, extracting bundled ones to the internal dir if missing.
     */
    fun extractPlugins(config: PluginConfig = PluginConfig()): Map<String, File> {
        val allEntries = listAllPlugins()
        val nameLookup = allEntries.associateBy { it.name }
        val paths = mutableMapOf<String, File>()

        for (name in config.allPlugins()) {
            val found = nameLookup[name]
            if (found != null && found.file.exists()) {
                paths[name.removeSuffix(".cbeplugin")] = found.file
            } else {
                // Not present on disk — try asset extraction
                val target = File(pluginDir, name)
                if (!target.exists()) {
                    try {
                        context.assets.open("plugins/$name").use { input ->
                            target.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        Log.i("ModuleProvider", "Extracted $name to $target")
                    } catch (e: Exception) {
                        Log.w("ModuleProvider", "Failed to extract $name: ${e.message}")
                    }
                }
                if (target.exists()) {
                    paths[name.removeSuffix(".cbeplugin")] = target
                }
            }
        }
        return paths
    }

    /**
     * Get the searched plugin directories, keyed by label.
     */
    fun getPluginPaths(): Map<String, String> {
        return mapOf(
            "Internal (assets)" to pluginDir.absolutePath,
            "External (app)" to externalPluginDir.absolutePath,
            "Media (shared)" to mediaPluginDir.absolutePath
        )
    }

    fun setupBeep() {
        com.talmetro.loader.AudioBridge.setBeepHandler {
            try {
                val tone = android.media.ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL, 60)
                tone.startTone(android.media.ToneGenerator.TONE_DTMF_0, 80)
                // Released once the 80 ms tone has played; releasing at once would cut it off.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ tone.release() }, 200)
            } catch (_: Exception) {}
        }
    }

    companion object {
        /** Auto-classify plugins by heuristics into slots. */
        fun classifyPlugins(entries: List<PluginEntry>): Map<String, List<PluginEntry>> {
            val slots = PluginConfig.SLOTS.associateWith { mutableListOf<PluginEntry>() }.toMutableMap()
            slots["other"] = mutableListOf()
            for (e in entries) {
                val name = e.name.lowercase()
                val slot = when {
                    "cpu" in name -> "cpu"
                    "ram" in name || "memory" in name -> "ram"
                    "gpu" in name || "vga" in name || "video" in name || "display" in name -> "gpu"
                    "kbd" in name || "keyboard" in name || "key" in name -> "kbd"
                    "snd" in name || "sound" in name || "audio" in name || "speaker" in name -> "snd"
                    "bios" in name || "system" in name -> "bios"
                    "disk" in name || "disc" in name || "storage" in name -> "disk"
                    // "tiny" is checked last, so tiny-bios lands in bios, not cpu.
                    "tiny" in name -> "cpu"
                    else -> "other"
                }
                slots.getOrPut(slot) { mutableListOf() }.add(e)
            }
            return slots
        }
    }
}
