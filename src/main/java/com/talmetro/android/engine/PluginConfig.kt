/*
 * Holds one plugin filename per hardware slot, with defaults; allPlugins returns them in slot
 * order.
 */
package com.talmetro.android.engine

data class PluginConfig(
    val cpu: String = "tiny-cpu.cbeplugin",
    val ram: String = "basic-ram.cbeplugin",
    val gpu: String = "vga-display.cbeplugin",
    val kbd: String = "basic-kbd.cbeplugin",
    val snd: String = "basic-snd.cbeplugin",
    val bios: String = "tiny-bios.cbeplugin",
    val disk: String? = "big-disk.cbeplugin",
) {
    fun allPlugins(): List<String> {
        val list = mutableListOf(cpu, ram, gpu, kbd, snd, bios)
        // Disk is the only optional slot, so a null disk yields six names instead of seven.
        if (disk != null) list.add(disk)
        return list
    }

    companion object {
        val SLOTS = listOf("cpu", "ram", "gpu", "kbd", "snd", "bios", "disk")
    }
}
