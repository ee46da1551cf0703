/*
 * Builds the settings screen as one scrolling column of grouped rows, and provides the Preference
 * row that the screen uses for each boolean option. Every Preference reads its initial value from
 * m.repo.prefs under its key. Each toggle writes the new value back, then runs an optional
 * callback, so a callback that reads the preference already sees the new value. Action rows launch
 * system settings or email intents, or reset tip keys. The on-device AI block keeps a status
 * string and a busy flag in local state across two coroutine-driven buttons.
 */
package com.lanlalor.kachik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The display callback is passed to the "accurate" and "smooth" rows, so it runs after either
 * value has been saved. The ctx value is reused by the intent and clipboard actions further down.
 */
@Composable fun SettingsScreen(m:AppModel,display:()->Unit){val ctx=LocalContext.current
// The aiStatus string is shown to the user, and it also decides whether the download button
// appears, because that button's test compares it to an exact text.
var aiStatus by remember{mutableStateOf("Check availability")};var aiBusy by remember{mutableStateOf(false)};val scope=rememberCoroutineScope()
// Back navigation does not pop a stack: it sets m.screen to whatever m.previous holds.
Column(Modifier.fillMaxSize().padding(horizontal=16.dp)){TopBar("Settings"){m.screen.value=m.previous}
// The weight of 1f gives the scrolling column all the height left below the top bar.
ScrollViewport(Modifier.weight(1f).fillMaxWidth()){Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(10.dp)){
Text("Camera",fontSize=21.sp,fontWeight=FontWeight.Bold)
Preference(m,"grid","Grid",false,"Frame with a quiet rule-of-thirds guide.")
// The engine gets the value read back from prefs. Preference saves with apply() before calling
// this, and apply() updates the in-memory value at once, so the read returns the new setting.
Preference(m,"flash","Flash",false,"Use the rear flash when available. Burst with flash takes a fresh full-resolution still.",changed={m.engine.setFlash(m.repo.prefs.getBoolean("flash",false))})
Preference(m,"horizon","Horizon level",false,"A gravity-based guide appears inside the live preview.")
Preference(m,"suggestions","Quiet colour suggestions",true,"Optional on-device suggestions from light and colour. Nothing changes until you choose it.")
Preference(m,"sound","Video sound",false,"Ask for microphone access only when recording with sound.")
Preference(m,"haptics","Editing haptics",true,"Gentle feedback while you adjust your style.")
Text("Display and performance",Modifier.padding(top=16.dp),fontSize=21.sp,fontWeight=FontWeight.Bold)
Preference(m,"accurate","Accurate colours",true,"Use colour-managed sRGB photos and previews. Android Night Light, Eye Comfort and accessibility tints remain controlled by your phone.",changed=display)
Preference(m,"smooth","Adaptive smoothness",true,"Prefer the display's high refresh rate during interaction, up to 120Hz. Android can reduce it for heat or battery. Camera frames stay independent.",changed=display)
// If the night-display settings screen cannot be started, the code falls back to the general
// display settings. A failure of that second intent is swallowed too.
Action("Open phone colour settings"){runCatching{ctx.startActivity(Intent("android.settings.NIGHT_DISPLAY_SETTINGS"))}.onFailure{runCatching{ctx.startActivity(Intent("android.settings.DISPLAY_SETTINGS"))}}}
Preference(m,"watermark","Kachik watermark",true,"Default for new shares. You can override it for each export.")
Preference(m,"stamp","Date stamp on exports",true,"Default for new shares. Originals remain untouched.")
Preference(m,"editingTips","Editing tips",true,"Short tips shown once per editing panel.")
// Turns the editingTips flag back on and deletes the tip keys for the Looks, Effects and Adjust
// panels, all in one apply().
Action("Replay editing tips"){m.repo.prefs.edit().putBoolean("editingTips",true).remove("tip.Looks").remove("tip.Effects").remove("tip.Adjust").apply();m.message.value="Editing tips will appear again."}
Text("Sparks",Modifier.padding(top=16.dp),fontSize=21.sp,fontWeight=FontWeight.Bold)
Preference(m,"sparks","Show Sparks",true,"Show the prompt row below the compact camera. Sparks is always available from the top bar.")
Preference(m,"onlineSparks","Daily reference photographs",false,"Optional Wikimedia Commons connection. Refresh at most once a day. No photo or location is sent. Cached references expire after seven days.")
Text("Optional on-device AI",Modifier.padding(top=16.dp),fontSize=21.sp,fontWeight=FontWeight.Bold)
Preference(m,"ai","Gemini Nano suggestions",false,"Suggest a creative exercise or caption when you ask. Uses Android AICore on compatible devices. No cloud key, subscription or automatic edits.")
// The busy flag turns the button label into "Checking…" and disables it while status() suspends.
Note(aiStatus);Action(if(aiBusy)"Checking…" else "Check Gemini availability",enabled=!aiBusy){scope.launch{aiBusy=true;aiStatus=m.ai.status();aiBusy=false}}
// The download callback overwrites aiStatus with each report it sends. Once the status no longer
// equals "Model download available", this button leaves the screen. An exception's message is
// shown, with a fixed fallback when it is null, and finally always clears the busy flag.
if(aiStatus=="Model download available"){Action("Download on-device model",enabled=!aiBusy){scope.launch{aiBusy=true;try{m.ai.download{aiStatus=it}}catch(e:Exception){aiStatus=e.message ?: "Download unavailable"}finally{aiBusy=false}}}}
Text("Privacy",Modifier.padding(top=16.dp),fontSize=21.sp,fontWeight=FontWeight.Bold)
Note("No account, ads or analytics. Your roll and recipes stay on this device. Standard photo exports are rebuilt without location metadata. RAW is an untouched original and should be checked before sharing. Uninstalling Kachik removes its private roll. Export anything you want to keep.")
Text("Phone capabilities",fontSize=21.sp,fontWeight=FontWeight.Bold)
// The device line is built from Build fields read at composition time. For example, it reads
// "<manufacturer> <model>", then "Android <release> (API <sdk>)".
Note(Build.MANUFACTURER+" "+Build.MODEL+"\nAndroid "+Build.VERSION.RELEASE+" (API "+Build.VERSION.SDK_INT+")\nRAW and Double Take are checked through Android's camera API. Stock-camera features may not be available to third-party apps.\nGPU handles looks; Android's camera ISP and media codecs handle capture and video. Gemini uses AICore's supported accelerators. No blanket NPU support is claimed.")
Text("Made by Lumen Works",Modifier.padding(top=16.dp),fontSize=21.sp,fontWeight=FontWeight.Bold)
Note("Designed and built by Jordan Vale\nKachik Android 3.0\n© 2026 Lumen Works")
// Two actions come from this loop, and the subject ends with the label of the pressed row. The
// body is pre-filled with device details. If no app accepts ACTION_SENDTO, the address is copied
// to the clipboard instead and a message is shown.
for(label in listOf("Share an idea","Get support"))Action(label){val body="Kachik Android 3.0\n"+Build.MANUFACTURER+" "+Build.MODEL+"\nAndroid "+Build.VERSION.RELEASE+"\n\n";val i=Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:support@lumenworks.example")).putExtra(Intent.EXTRA_SUBJECT,"Kachik Android: "+label).putExtra(Intent.EXTRA_TEXT,body);runCatching{ctx.startActivity(i)}.onFailure{ctx.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Support","support@lumenworks.example"));m.message.value="Support email copied."}}
Note("About this build: 3.0 (27). Android 14 or newer.")
Action("lumenworks.example ↗"){ctx.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://lumenworks.example")))}
// The bottom spacer keeps the last row clear of the screen edge when scrolled to the end.
Spacer(Modifier.height(24.dp))}}}}

/**
 * The switch state is read from prefs once and then kept by remember, so later changes to the same
 * key elsewhere do not update it while this row stays composed. The update function sets the UI
 * state, saves asynchronously with apply(), and then calls changed, in that order.
 */
@Composable fun Preference(m:AppModel,key:String,title:String,default:Boolean,detail:String,changed:()->Unit={}){var checked by remember{mutableStateOf(m.repo.prefs.getBoolean(key,default))};val update={value:Boolean->checked=value;m.repo.prefs.edit().putBoolean(key,value).apply();changed()}
// The whole row is the toggle target, with Role.Switch for accessibility. The Switch has
// onCheckedChange set to null, so it only displays the state, and every tap goes through the
// single update handler.
Surface(shape=RoundedCornerShape(16.dp),color=panel){Row(Modifier.fillMaxWidth().heightIn(min=48.dp).toggleable(value=checked,role=Role.Switch,onValueChange=update).padding(14.dp),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text(title,fontSize=17.sp,fontWeight=FontWeight.SemiBold);Text(detail,Modifier.padding(top=6.dp),color=muted,fontSize=15.sp)};Switch(checked=checked,onCheckedChange=null)}}}
