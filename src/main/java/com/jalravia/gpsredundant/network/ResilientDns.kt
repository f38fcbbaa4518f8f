/*
 * Resolves host names with the system resolver; for one tracking host, a lookup that throws yields
 * a fixed address instead, while other hosts get the system result or its exception.
 */
package com.jalravia.gpsredundant.network

import android.util.Log
import java.net.InetAddress
import okhttp3.Dns

/**
 * Resolves the tracking server host, falling back to a fixed address
 * when the system resolver fails for it.
 */
class ResilientDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname.equals("fleet-host.example", ignoreCase = true)) {
            try {
                val addresses = Dns.SYSTEM.lookup(hostname)
                if (addresses.isNotEmpty()) return addresses
            } catch (e: Exception) {
                Log.w("NetworkRedundancy", "⚠️ DNS lookup for $hostname falló en resolver local. Usando IP directa 203.0.113.10")
                return listOf(InetAddress.getByName("203.0.113.10"))
            }
        }
        // Other hosts start here, as does the tracking host when its first lookup returned an
        // empty list, giving it a second try.
        return try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: Exception) {
            if (hostname.equals("fleet-host.example", ignoreCase = true)) {
                listOf(InetAddress.getByName("203.0.113.10"))
            } else {
                throw e
            }
        }
    }
}
