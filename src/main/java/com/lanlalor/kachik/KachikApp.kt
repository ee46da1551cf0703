package com.lanlalor.kachik

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

/** Shows the screen named by m.screen, and each message once. */
@Composable
fun KachikApp(m: AppModel, display: () -> Unit) {
    val screen by m.screen.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // A message is cleared as soon as it is taken, so it shows once; a newer one replaces it.
    LaunchedEffect(m) { m.message.filterNotNull().collectLatest { m.message.value = null; snackbar.showSnackbar(it) } }
    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
        when (screen) {
            "camera" -> CameraScreen(m)
            "review" -> ReviewScreen(m)
            "video" -> VideoScreen(m)
            "editor" -> EditorScreen(m)
            "share" -> SharingScreen(m)
            "settings" -> SettingsScreen(m, display)
            "recipes" -> RecipesScreen(m)
            "scanner" -> RecipeScannerScreen(m)
            "roll" -> RollScreen(m)
            "sparks" -> SparksGallery(m)
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
    // System back goes where each screen's own back or close goes; on the camera it leaves the app.
    BackHandler(screen != "camera") {
        when (screen) {
            "review", "video" -> m.discard()
            "editor" -> m.cancelEditor()
            "share" -> m.screen.value = m.shareFrom
            "settings" -> m.screen.value = m.previous
            "recipes" -> m.screen.value = "editor"
            "scanner" -> m.screen.value = "recipes"
            "roll" -> { m.selected.value = emptyList(); m.screen.value = "camera" }
            else -> m.screen.value = "camera"
        }
    }
}

/** The short intro shown over the camera; it calls [done] when it ends. */
@Composable
fun ShutterIntro(done: () -> Unit) {
    LaunchedEffect(Unit) { delay(900); done() }
    Box(Modifier.fillMaxSize().background(ink), contentAlignment = Alignment.Center) {
        Text("kachik", color = acid, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}
