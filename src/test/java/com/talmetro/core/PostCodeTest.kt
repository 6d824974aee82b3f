/*
 * Checks PostCode.componentLed against a table of POST codes and the LED bit each one should
 * light, where 0 means no LED.
 */
package com.talmetro.core

import org.junit.Assert.assertEquals
import org.junit.Test

class PostCodeTest {
    @Test
    fun componentLedFollowsThePostRange() {
        // Codes 0x01 to 0x61 step through the components in ranges of 0x10, and 0x73 to 0x78 map
        // one code to each component. 0x70, 0x72, 0x90, 0xE0 and 0xF0 light no LED.
        val expected = mapOf(
            0x01 to PostCode.LED_PWR, 0x11 to PostCode.LED_CPU, 0x21 to PostCode.LED_MEM, 0x31 to PostCode.LED_VID,
            0x41 to PostCode.LED_KBD, 0x51 to PostCode.LED_SND, 0x61 to PostCode.LED_DSK, 0x70 to 0, 0x72 to 0,
            0x73 to PostCode.LED_CPU, 0x74 to PostCode.LED_MEM, 0x75 to PostCode.LED_VID, 0x76 to PostCode.LED_KBD,
            0x77 to PostCode.LED_SND, 0x78 to PostCode.LED_DSK, 0x81 to PostCode.LED_DSK, 0xA0 to PostCode.LED_CLK,
            0x90 to 0, 0xE0 to 0, 0xF0 to 0,
        )
        // The message names the failing code in hex, for example "code 0x73".
        for ((code, led) in expected) assertEquals("code 0x%02X".format(code), led, PostCode.componentLed(code))
    }
}
