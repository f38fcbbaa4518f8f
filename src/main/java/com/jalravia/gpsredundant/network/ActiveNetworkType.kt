/*
 * Lists the three link states, each with a user-facing label and a short code.
 */
package com.jalravia.gpsredundant.network

enum class ActiveNetworkType(val displayName: String, val code: String) {
    STARLINK_WIFI("🛰️ Starlink (Wi-Fi)", "starlink_wifi"),
    CELLULAR_LTE("📶 Red Celular (4G/5G)", "cellular_lte"),
    OFFLINE("❌ Sin Conexión (En Cola Local)", "offline")
}
