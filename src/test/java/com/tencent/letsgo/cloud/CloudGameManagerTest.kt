/*
 * Checks that CloudGameManager reports a cloud environment only after the device id system
 * property has a value, and that getSystemProperties returns that value.
 */
package com.tencent.letsgo.cloud

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class CloudGameManagerTest {
    @Test
    fun cloudEnvironmentIsMarkedByTheDeviceIdProperty() {
        assertFalse(CloudGameManager.isCloudEnv())
        ShadowSystemProperties.override("javaprop.gamematrix.deviceid", "cloud-7")
        assertEquals("cloud-7", CloudGameManager.getSystemProperties("javaprop.gamematrix.deviceid"))
        assertTrue(CloudGameManager.isCloudEnv())
    }
}
