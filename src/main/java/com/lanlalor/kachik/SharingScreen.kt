/*
 * Builds the sharing screen for a styled photo, a multi-photo selection or an edited video clip.
 * The source bitmap comes from the current selected shot or from the styled image. A debounced
 * preview is rendered off the main thread from that source, the layout `l` and the words. At
 * export time `files()` composes the final files from the same state, and the copy, save and share
 * actions pass them on. Saved layouts come from the repository, and the watermark and date stamp
 * defaults are read from prefs when the screen is first composed.
 */
package com.lanlalor.kachik

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the styled image, the selection and the saved layouts as lifecycle-aware state, so any
 * change in the model recomposes the screen.
 */
@Composable fun SharingScreen(m:AppModel){
    val cx=LocalContext.current; val styled by m.styled.collectAsStateWithLifecycle(); val sel by m.selected.collectAsStateWithLifecycle(); val layouts by m.repo.layouts.collectAsStateWithLifecycle()
    // `l` starts unnamed, with watermark and stamp taken from prefs (true if unset). `photoIndex`
    // indexes `sel`, `delete` holds the layout awaiting confirmation, and `naming` opens the save
    // dialog.
    var l by remember{mutableStateOf(ShareLayout(name="",watermark=m.repo.prefs.getBoolean("watermark",true),stamp=m.repo.prefs.getBoolean("stamp",true)))}; var words by remember{mutableStateOf("")}; var photoIndex by remember{mutableIntStateOf(0)}; var caption by remember{mutableStateOf("")}; var mood by remember{mutableStateOf("")}; var delete by remember{mutableStateOf<ShareLayout?>(null)}; var naming by remember{mutableStateOf(false)}; var name by remember{mutableStateOf("")}; var aiBusy by remember{mutableStateOf(false)}; val scope=rememberCoroutineScope(); val videoShare=m.shareFrom=="video"
    // Reloads when the selection, the styled image or the index changes. With a selection it
    // decodes that shot on IO; otherwise it uses the styled bitmap as is.
    val source by produceState<Bitmap?>(null,sel,styled,photoIndex){ value=if(sel.isNotEmpty())withContext(Dispatchers.IO){sourceBitmap(m,sel,photoIndex)} else styled }
    // short delay so quick successive layout changes don't each render a preview
    val preview by produceState<Bitmap?>(null,l,words,source){ val base=source ?: return@produceState; delay(80); value=withContext(Dispatchers.IO){previewBitmap(m,base,l,words)} }
    // Runs on IO and is called only when an action is tapped, so it uses the layout and words as
    // they are at that moment. Each selected shot is decoded from its rendered image with a size
    // cap of 8192 for "Full size" and 2048 otherwise. It is then composed with its own date, and
    // the decoded bitmap is recycled in `finally` even if composing throws.
    suspend fun files():List<File> = withContext(Dispatchers.IO){
        // A missing clip or a missing styled photo throws instead of returning an empty list.
        if(videoShare) listOf(m.videoFile ?: error("Clip unavailable"))
        else if(sel.isNotEmpty()) sel.map{shot-> val b=m.repo.bitmap(m.repo.rendered(shot),if(l.quality=="Full size")8192 else 2048); try{m.repo.composePhoto(b,l,words,shot.date)}finally{b.recycle()}}
        else listOf(m.repo.composePhoto(m.styled.value ?: error("Photo unavailable"),l,words,m.current.value?.date ?: m.capturedAt))
    }
    // The share button sits below the scrolling area, so it stays on screen while the options
    // scroll.
    Column(Modifier.fillMaxSize().padding(horizontal=16.dp)){
        // Back returns to whichever screen opened sharing.
        TopBar("Share it your way",onBack={m.screen.value=m.shareFrom})
        ScrollViewport(Modifier.weight(1f).fillMaxWidth()){
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){
            // A clip skips the preview and all layout controls, but the caption fields below still
            // show.
            if(videoShare) Note("Share your edited clip. Sharing does not keep it in Roll or save it to Photos.") else {
            preview?.let{Image(it.asImageBitmap(),"Export preview",Modifier.fillMaxWidth().heightIn(max=300.dp),contentScale=ContentScale.Fit)}
            // The index shown is 1-based, so index 0 of three photos reads "1 of 3".
            if(sel.isNotEmpty()){Note("${photoIndex+1} of ${sel.size}. Shared as separate files in this order. Other apps may reorder them.")
            // The move buttons shift `photoIndex` along with the photo, so the same shot stays on
            // screen. For example, with [A,B,C] at index 1, "Move earlier" gives [B,A,C] at index
            // 0, still showing B.
            FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){Action("Previous",enabled=photoIndex>0){photoIndex--};Action("Next",enabled=photoIndex<sel.lastIndex){photoIndex++};Action("Move earlier",enabled=photoIndex>0){m.selected.value=sel.toMutableList().also{it.add(photoIndex-1,it.removeAt(photoIndex))};photoIndex--};Action("Move later",enabled=photoIndex<sel.lastIndex){m.selected.value=sel.toMutableList().also{it.add(photoIndex+1,it.removeAt(photoIndex))};photoIndex++}}}
            // Each choice copies `l` with a new value, which is a key of the preview, so the
            // preview re-renders.
            Text("Layout",fontWeight=FontWeight.Bold); LazyRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){items(listOf("Photo","Card","Instant")){Action(it){l=l.copy(type=it)}}}
            Text("Format",fontWeight=FontWeight.Bold); LazyRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){items(listOf("Original","Square","Portrait","Story","Landscape")){Action(it){l=l.copy(format=it)}}}
            Text("Export size",fontWeight=FontWeight.Bold); LazyRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){items(listOf("Full size","Share ready","Small file")){Action(it){l=l.copy(quality=it)}}}
            // Words are capped at 100 characters and also key the preview.
            OutlinedTextField(words,{words=it.take(100)},Modifier.fillMaxWidth(),label={Text("Words")})
            Toggle("Kachik watermark",l.watermark){l=l.copy(watermark=it)}; Toggle("Date stamp",l.stamp){l=l.copy(stamp=it)}
            // Paper colour is kept in `l` even when another type is chosen.
            if(l.type=="Instant")Toggle("Soft colour paper",l.paperColour){l=l.copy(paperColour=it)}
            // Picking a saved layout replaces `l` entirely and restores its words.
            if(layouts.isNotEmpty()){Text("Saved sharing layouts",fontWeight=FontWeight.Bold);LazyRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){items(layouts){Action(it.name){l=it;words=it.words}}}}
            // Only these two flags are persisted, and they are read back the next time the screen
            // starts.
            Action("Remember watermark and date defaults"){m.repo.prefs.edit().putBoolean("watermark",l.watermark).putBoolean("stamp",l.stamp).apply();m.message.value="Sharing defaults saved."}
            // Shown only while `l` equals a saved entry, so any change after loading hides it.
            if(l.name.isNotBlank()&&layouts.contains(l))Action("Delete this sharing layout"){delete=l}
            // The dialog is prefilled with the current layout's name.
            Action("Save sharing layout"){name=l.name;naming=true}
            Note("Sharing layouts save framing and paper choices. Your creative recipes stay in Your style.")
            }
            OutlinedTextField(caption,{caption=it.take(120)},Modifier.fillMaxWidth(),label={Text("Caption")})
            OutlinedTextField(mood,{mood=it.take(60)},Modifier.fillMaxWidth(),label={Text("Mood")})
            // The finished suggestion overwrites any caption already typed.
            Action(if(aiBusy)"Suggesting…" else "Suggest a caption",enabled=!aiBusy){scope.launch{aiBusy=true;caption=suggestCaption(m,mood);aiBusy=false}}
            FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
                Action("Copy caption",enabled=caption.isNotBlank()){cx.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Caption",caption));m.message.value="Caption copied."}
                // Copying images is offered only for stills.
                if(!videoShare)Action("Copy images"){m.task{copyImages(cx,m,files())}}
            }
            Action("Save to Photos",modifier=Modifier.fillMaxWidth()){m.task{saveToPhotos(m,files())}}
            Spacer(Modifier.height(8.dp))
        }
        }
        // The label follows the selection size first, so two or more photos read "Share 2 photos".
        Action(if(sel.size>1)"Share ${sel.size} photos" else if(videoShare)"Share clip" else "Share photo",true,modifier=Modifier.fillMaxWidth().padding(vertical=10.dp)){m.task{shareFiles(cx,m,files(),caption)}}
    }
    // After deleting, a layout that was loaded has its name cleared, so the delete button
    // disappears.
    delete?.let{d->KachikDialog({delete=null},{DialogTextButton({m.task{deleteLayout(m,d);delete=null;if(l==d)l=l.copy(name="")}}){Text("Delete")}},{Text("Delete ${d.name}?")}){DialogTextButton({delete=null}){Text("Cancel")}}}
    // Save stays disabled until a non-blank name is entered, and names are capped at 30
    // characters.
    if(naming)KachikDialog({naming=false},{DialogTextButton({m.task{saveLayout(m,l,name,words);naming=false}},enabled=name.isNotBlank()){Text("Save")}},{Text("Name layout")},{OutlinedTextField(name,{name=it.take(30)},label={Text("Name")})}){DialogTextButton({naming=false}){Text("Cancel")}}
}
/**
 * The whole row handles toggling with at least 48dp of height. The Switch has no callback of its
 * own, so taps are handled once, by the row.
 */
@Composable fun Toggle(title:String,value:Boolean,change:(Boolean)->Unit)=Row(Modifier.fillMaxWidth().heightIn(min=48.dp).toggleable(value,role=Role.Switch,onValueChange=change),verticalAlignment=Alignment.CenterVertically){Text(title,Modifier.weight(1f));Switch(value,null)}
