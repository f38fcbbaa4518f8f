package com.jalravia.gpsredundant.network

import java.net.InetAddress
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in its own JVM (see pom.xml) whose resolver knows no names, as on a network whose DNS fails. */
@RunWith(RobolectricTestRunner::class)
class ResilientDnsTest {

    @Test
    fun fleetHostFallsBackToItsFixedAddressAndOtherHostsRethrow() {
        // The address is only returned, never connected to.
        assertEquals(listOf(InetAddress.getByName("203.0.113.10")), ResilientDns().lookup("fleet-host.example"))
        assertThrows(UnknownHostException::class.java) { ResilientDns().lookup("other-host.example") }
    }
}
