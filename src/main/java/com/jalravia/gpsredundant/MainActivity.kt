/*
 * Provides the dashboard screen for configuring, starting and stopping LocationTrackerService and
 * for watching what it reports. onCreate restores the saved device ID and server URL, wires the
 * buttons, and starts coroutines that collect the service's running and last-location flows, the
 * application's network state, and the DAO's queue counts. The screen never sets its own running
 * state; it sends start or stop intents and then redraws when the service's flow emits.
 * Permissions are requested in order: foreground location, plus notifications on newer Android,
 * comes first, and background location is asked for only after one of them is granted.
 */
package com.jalravia.gpsredundant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.jalravia.gpsredundant.data.AppDatabase
import com.jalravia.gpsredundant.databinding.ActivityMainBinding
import com.jalravia.gpsredundant.network.ActiveNetworkType
import com.jalravia.gpsredundant.service.LocationTrackerService
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var database: AppDatabase

    // Launchers para solicitud de permisos en Runtime
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        // A permission missing from the result map counts as not granted.
        val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        
        // Either precise or approximate location is enough to continue, because the background
        // request only makes sense after some foreground location grant.
        if (fineLocationGranted || coarseLocationGranted) {
            checkBackgroundLocationPermission()
        } else {
            Toast.makeText(this, "Permiso de ubicación denegado. La app no podrá rastrear.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A denial here only shows a warning; tracking is still allowed to start with foreground-only
     * access.
     */
    private val bgLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            Toast.makeText(this, "Aviso: Selecciona 'Permitir todo el tiempo' para rastreo 24/7 de fondo.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The binding must be inflated and the database opened before the observers run, because they
     * write to views and query the DAO; permission requests come last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Mantener la pantalla encendida en el Dashboard
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        database = AppDatabase.getInstance(this)

        // Cargar datos guardados
        val prefs = getSharedPreferences("gps_tracker_prefs", MODE_PRIVATE)
        // The default ID comes from the model string, matched in any case: "SM-J600G" contains
        // "J6" and yields "J6", and any other model yields "Samsung-A13".
        val defaultDeviceId = if (Build.MODEL.contains("J6", ignoreCase = true)) "J6" else "Samsung-A13"
        // getString returns a nullable type, so the default is applied again to get a non-null
        // String.
        val savedDeviceId = prefs.getString("DEVICE_ID", defaultDeviceId) ?: defaultDeviceId
        val savedServerUrl = prefs.getString("SERVER_URL", "https://gps.example/api-telemetry.php?action=report") ?: "https://gps.example/api-telemetry.php?action=report"
        
        binding.etDeviceId.setText(savedDeviceId)
        binding.etServerUrl.setText(savedServerUrl)

        setupListeners()
        observeServiceState()
        observeNetworkState()
        observeQueueCounts()
        requestInitialPermissions()
    }

    private fun setupListeners() {
        binding.btnToggleTracking.setOnClickListener {
            // The choice is based on the flow's current value rather than the button label, so a
            // tap always matches the service's real state.
            val isRunning = LocationTrackerService.isServiceRunning.value
            if (isRunning) {
                stopLocationService()
            } else {
                startLocationService()
            }
        }

        binding.btnBatteryOptimization.setOnClickListener {
            requestIgnoreBatteryOptimizations()
        }
    }

    private fun startLocationService() {
        val serverUrl = binding.etServerUrl.text.toString().trim()
        val deviceId = binding.etDeviceId.text.toString().trim()
        val intervalStr = binding.etInterval.text.toString()
        // A blank or non-numeric field falls back to 10 seconds: "abc" gives 10 and "30" gives 30.
        // A numeric value such as "0" is passed on unchanged.
        val intervalSec = intervalStr.toLongOrNull() ?: 10L

        // The values are trimmed first, so whitespace-only input counts as empty. This check runs
        // before saving, so it never overwrites the stored preferences.
        if (serverUrl.isEmpty() || deviceId.isEmpty()) {
            Toast.makeText(this, "Por favor completa la URL y el ID de dispositivo", Toast.LENGTH_SHORT).show()
            return
        }

        // Guardar en preferencias
        getSharedPreferences("gps_tracker_prefs", MODE_PRIVATE).edit().apply {
            // These keys are the same ones onCreate reads, so the next launch shows these values;
            // apply() writes them asynchronously.
            putString("DEVICE_ID", deviceId)
            putString("SERVER_URL", serverUrl)
            apply()
        }

        // Iniciar servicio en primer plano
        val serviceIntent = Intent(this, LocationTrackerService::class.java).apply {
            // This intent differs from the one in stopLocationService only by its action string
            // and its extras.
            action = "ACTION_START_TRACKING"
            putExtra("SERVER_URL", serverUrl)
            putExtra("DEVICE_ID", deviceId)
            putExtra("INTERVAL_SEC", intervalSec)
        }

        // A service started this way must promote itself to the foreground soon after it starts,
        // or the system stops it.
        startForegroundService(serviceIntent)
    }

    private fun stopLocationService() {
        val serviceIntent = Intent(this, LocationTrackerService::class.java).apply {
            action = "ACTION_STOP_TRACKING"
        }
        // Stop is sent as a command with its own action rather than through stopService. The
        // button and fields change only once the service's running flow emits false.
        startService(serviceIntent)
    }

    private fun observeServiceState() {
        lifecycleScope.launch {
            // The URL, ID and interval fields are locked while the service runs, so the saved
            // settings stay the ones the running service received.
            LocationTrackerService.isServiceRunning.collectLatest { isRunning ->
                if (isRunning) {
                    binding.tvServiceStatus.text = "SERVICIO ACTIVO (24/7)"
                    binding.tvServiceStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.accent))
                    binding.viewStatusIndicator.setBackgroundResource(R.drawable.shape_circle_active)
                    binding.btnToggleTracking.text = getString(R.string.btn_stop)
                    binding.btnToggleTracking.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.error_red))
                    
                    binding.etServerUrl.isEnabled = false
                    binding.etDeviceId.isEnabled = false
                    binding.etInterval.isEnabled = false
                } else {
                    binding.tvServiceStatus.text = "SERVICIO DETENIDO"
                    binding.tvServiceStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_gray))
                    binding.viewStatusIndicator.setBackgroundResource(R.drawable.shape_circle_inactive)
                    binding.btnToggleTracking.text = getString(R.string.btn_start)
                    binding.btnToggleTracking.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.accent))

                    binding.etServerUrl.isEnabled = true
                    binding.etDeviceId.isEnabled = true
                    binding.etInterval.isEnabled = true
                }
            }
        }

        lifecycleScope.launch {
            // A null value means there is no fix yet; the previous readings are left on screen.
            LocationTrackerService.lastLocation.collectLatest { loc ->
                if (loc != null) {
                    updateLocationUI(loc)
                }
            }
        }
    }

    private fun updateLocationUI(loc: Location) {
        binding.tvCoordinates.text = String.format(Locale.US, "Lat: %.6f, Lon: %.6f", loc.latitude, loc.longitude)
        // Speed is in metres per second, and multiplying by 3.6 gives km/h: 10 m/s is shown as
        // 36.0. Locale.US keeps the decimal point as a dot.
        binding.tvSpeed.text = String.format(Locale.US, "🚀 Vel: %.1f km/h", loc.speed * 3.6f)
        binding.tvAccuracy.text = String.format(Locale.US, "🎯 Prec: ±%.1f m", loc.accuracy)
        binding.tvAltitude.text = String.format(Locale.US, "⛰️ Alt: %.1f m", loc.altitude)
    }

    private fun observeNetworkState() {
        // If the application object is not a TrackerApplication, network state is never shown and
        // no error is raised.
        val app = application as? TrackerApplication ?: return
        lifecycleScope.launch {
            app.redundancyManager.networkState.collectLatest { netState ->
                binding.chipNetworkStatus.text = netState.displayName
                
                // For any other enum value the chip text still updates, but the stroke colour and
                // detail text keep whatever the previous state set.
                when (netState) {
                    ActiveNetworkType.STARLINK_WIFI -> {
                        binding.chipNetworkStatus.setChipBackgroundColorResource(R.color.card_dark)
                        binding.chipNetworkStatus.setChipStrokeColorResource(R.color.starlink_cyan)
                        binding.tvRedundancyDetail.text = "🟢 Enlace Principal Starlink Activo. Conexión satelital verificada."
                    }
                    ActiveNetworkType.CELLULAR_LTE -> {
                        binding.chipNetworkStatus.setChipBackgroundColorResource(R.color.card_dark)
                        binding.chipNetworkStatus.setChipStrokeColorResource(R.color.cellular_indigo)
                        binding.tvRedundancyDetail.text = "🔵 Enlace Respaldo Celular (LTE/5G) Activo. Starlink fuera de alcance."
                    }
                    ActiveNetworkType.OFFLINE -> {
                        binding.chipNetworkStatus.setChipBackgroundColorResource(R.color.card_dark)
                        binding.chipNetworkStatus.setChipStrokeColorResource(R.color.error_red)
                        binding.tvRedundancyDetail.text = "🔴 Sin salida a internet. Guardando ubicaciones en cola local offline."
                    }
                    else -> {}
                }
            }
        }
    }

    private fun observeQueueCounts() {
        lifecycleScope.launch {
            // Each change in the unsynced count triggers a one-off read of the synced count, so
            // the sent total refreshes only when the pending count changes.
            database.locationDao().observeUnsyncedCount().collectLatest { count ->
                binding.tvPendingCount.text = "📥 En cola: $count"
                val synced = database.locationDao().getSyncedCount()
                binding.tvSyncedCount.text = "📤 Enviados: $synced"
            }
        }
    }

    private fun requestInitialPermissions() {
        val perms = mutableListOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        // Only permissions not yet granted are requested. If none are missing, the flow goes
        // straight to the background check.
        val needed = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (needed.isNotEmpty()) {
            permissionLauncher.launch(needed.toTypedArray())
        } else {
            checkBackgroundLocationPermission()
        }
    }

    private fun checkBackgroundLocationPermission() {
        // Background location became a separate permission in Android 10 (Q). On older versions
        // the foreground grant already covers it, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                bgLocationLauncher.launch(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }
    }

    private fun requestIgnoreBatteryOptimizations() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The system dialog opens only when the app is not already exempt, and the package: URI
        // points the request at this app.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } else {
            Toast.makeText(this, "El ahorro de batería ya está desactivado para esta app.", Toast.LENGTH_SHORT).show()
        }
    }
}
