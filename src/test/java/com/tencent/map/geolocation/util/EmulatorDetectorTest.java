/*
 * Tests EmulatorDetector.detect against Build fields. phone() sets a real-phone profile that
 * detect rejects, and each case then changes one field. ShadowBuild covers most fields; CPU_ABI,
 * BOARD and BOOTLOADER are written by reflection because they have no ShadowBuild setter.
 */
package com.tencent.map.geolocation.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {
    @Before
    public void phone() {
        ShadowBuild.setFingerprint("acme/phone/phone:15/AP3A/1:user/release-keys");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBrand("acme");
        ShadowBuild.setDevice("phone");
        ShadowBuild.setProduct("phone");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setSerial("A1B2C3");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "kona");
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "unknown");
    }

    @Test
    public void detectsEmulatorFromBuildProperties() {
        assertFalse(EmulatorDetector.detect());
        ShadowBuild.setHardware("goldfish");
        assertTrue(EmulatorDetector.detect());
    }

    @Test
    public void matchesEachRuleOnItsOwn() {
        // A generic brand alone is not enough to count as an emulator.
        ShadowBuild.setBrand("generic");
        assertFalse(EmulatorDetector.detect());
        // With the brand still generic, a device of generic_x86 turns the result true.
        ShadowBuild.setDevice("generic_x86");
        assertTrue(EmulatorDetector.detect());
        // The profile is reset before each case, so each true comes from the one field changed
        // after it.
        phone();
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "NOX-1");
        assertTrue(EmulatorDetector.detect());
        phone();
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        assertTrue(EmulatorDetector.detect());
    }
}
