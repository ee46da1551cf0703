/*
 * Provides shared host setup for the Robolectric tests: a permitted back camera, a way to let real
 * time and the main looper advance together, and a reset of static caches that would otherwise
 * carry one test's Application into the next.
 */
package com.lanlalor.kachik

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The host's camera: one back camera, registered through Robolectric's shadows, and allowed. */
fun allowCamera(): Application {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // The camera permission is granted on the shadow application, so the app's permission check
    // passes without a prompt.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    // The camera is registered under id "0" and reports a back-facing lens.
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    return app
}

/**
 * Lets real time pass as well as the main looper's, so coroutine delays (which run on real
 * time) and the work they post back both finish.
 */
fun settle(steps: Int = 20) = repeat(steps) {
    // Each step sleeps 50 ms of real time, then runs 100 ms of looper time. The default of 20
    // steps gives 1 s of real time and 2 s of looper time.
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/**
 * Robolectric keeps statics between tests: lifecycle's shared AndroidViewModelFactory and
 * FileProvider's path cache would keep the first test's Application, so AppModel's Repository
 * and shared files would use that test's data. Dropping both gives each test its own, as on a
 * device.
 */
fun freshHost() {
    // The static _instance field is cleared by reflection, which throws NoSuchFieldException if
    // lifecycle names the field differently.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
