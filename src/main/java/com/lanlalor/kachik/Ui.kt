package com.lanlalor.kachik

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* The app's one colour set. */
val ink = Color(0xFF131413)
val paper = Color(0xFFF2EFE6)
val panel = Color(0xFF22241F)
val panel2 = Color(0xFF2E3129)
val acid = Color(0xFFD7F25C)
val muted = Color(0xFFA3A69C)
val cream = Color(0xFFF6E9C8)
val line = Color(0xFF4A4E44)

/** A text button: primary ones are filled with acid, the rest are outlined. */
@Composable
fun Action(text: String, primary: Boolean = false, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val label: @Composable RowScope.() -> Unit = { Text(text, textAlign = TextAlign.Center) }
    if (primary) Button(onClick, modifier.heightIn(min = 48.dp), enabled, colors = ButtonDefaults.buttonColors(acid, ink), content = label)
    else OutlinedButton(onClick, modifier.heightIn(min = 48.dp), enabled, colors = ButtonDefaults.outlinedButtonColors(contentColor = paper), content = label)
}

@Composable
fun Note(text: String) = Text(text, color = muted, fontSize = 14.sp)

/** One option of a set: the selected one is filled. */
@Composable
fun Choice(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
    onClick: () -> Unit,
) {
    val colors = if (selected) ButtonDefaults.buttonColors(acid, ink) else ButtonDefaults.buttonColors(panel2, paper)
    Button(onClick, modifier.heightIn(min = 48.dp), colors = colors, contentPadding = padding) {
        Text(label, textAlign = TextAlign.Center, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
fun IconAction(icon: ImageVector, description: String, enabled: Boolean = true, onClick: () -> Unit) =
    IconButton(onClick, enabled = enabled) { Icon(icon, description, tint = if (enabled) paper else muted) }

@Composable
fun TopBar(title: String, onBack: () -> Unit) = TopBar(title, onBack) {}

@Composable
fun TopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconAction(Icons.Outlined.ArrowBack, "Back", onClick = onBack)
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        actions()
    }
}
