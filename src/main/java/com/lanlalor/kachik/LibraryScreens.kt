package com.lanlalor.kachik

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

/**
 * Shows kept shots in a grid. The chosen shots live in m.selected, an ordered list, so the order
 * of taps is the order used by Share, Batch style and Build card.
 */
@Composable
fun RollScreen(m:AppModel){
 val shots by m.repo.shots.collectAsStateWithLifecycle(); val selected by m.selected.collectAsStateWithLifecycle(); var selectMode by remember{mutableStateOf(false)}; var delete by remember{mutableStateOf<Shot?>(null)}; var batch by remember{mutableStateOf(false)}; var pack by remember{mutableStateOf(false)}
 Column(Modifier.fillMaxSize().padding(horizontal=16.dp)){
  // Both leaving the screen and switching Select on or off empty the selection, so a new selection
  // never starts with stale entries.
  TopBar("Your private roll",{m.selected.value=emptyList();m.screen.value="camera"}){TextButton({selectMode=!selectMode;m.selected.value=emptyList()}){Text(if(selectMode)"Done" else "Select")}}
  // The empty-state column still scrolls so it stays reachable on short screens. Its action goes
  // to the camera, the same place as the back action.
  if(shots.isEmpty())ScrollViewport(Modifier.weight(1f).fillMaxWidth()){Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.Center,horizontalAlignment=Alignment.CenterHorizontally){Icon(Icons.Outlined.PhotoLibrary,null,Modifier.size(56.dp),acid);Text("Your eye. Your roll.",Modifier.padding(16.dp),fontSize=22.sp,fontWeight=FontWeight.Bold);Note("Photos and clips you keep appear here. Save to Photos and Share remain your choice.");Action("Take a photo",true){m.screen.value="camera"}}}
  else ScrollViewport(Modifier.weight(1f).fillMaxWidth()){
   // Each tile loads its image on the IO dispatcher, and produceState is keyed on the shot so a
   // reused grid slot reloads. A failed render gives null and leaves the tile blank instead of
   // crashing. A shot's position in the selection is shown as a 1-based badge: the third shot
   // tapped shows 3. A long press turns on select mode and appends the shot.
   LazyVerticalGrid(GridCells.Adaptive(115.dp),Modifier.fillMaxSize(),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalArrangement=Arrangement.spacedBy(8.dp)){items(shots,key={it.id}){s->val idx=selected.indexOf(s);val tile by produceState<Bitmap?>(null,s){value=withContext(Dispatchers.IO){runCatching{m.repo.bitmap(m.repo.rendered(s),500)}.getOrNull()}};Surface(Modifier.aspectRatio(1f).combinedClickable(onClick={if(selectMode)m.selected.value=if(idx>=0)selected-s else selected+s else m.openShot(s)},onLongClick={selectMode=true;m.selected.value=selected+s}),RoundedCornerShape(14.dp),panel2){Box{tile?.let{Image(it.asImageBitmap(),s.recipe.name,Modifier.fillMaxSize())};if(!selectMode)Box(Modifier.align(Alignment.TopEnd).padding(4.dp),contentAlignment=Alignment.Center){IconButton({delete=s}){Icon(Icons.Outlined.Close,null,Modifier.size(18.dp),cream)}};if(selectMode)Text(if(idx>=0)"${idx+1}" else "○",modifier=Modifier.padding(8.dp),fontWeight=FontWeight.Bold,color=if(idx>=0) ink else cream)}}}}}
  // Build card is disabled once five or more shots are chosen, so it can take between one and
  // four.
  if(selectMode&&selected.isNotEmpty()){Note("${selected.size} selected, in this order");FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){Action("Share"){m.share("roll")};Action("Batch style"){batch=true};Action("Build card",enabled=selected.size<=4){pack=true}}}}
 // The dialog clears delete only after the repo removal inside the task. Dismissing or choosing
 // Keep clears it at once.
 delete?.let{s->KachikDialog({delete=null},{DialogTextButton({m.task{m.repo.delete(s);m.message.value="Removed from your roll. This does not delete files you saved or shared elsewhere.";delete=null}}){Text("Remove")}},{Text("Remove this from Kachik?")},{Text("The moment stays separate from your current style. It will not delete copies outside Kachik.")},{DialogTextButton({delete=null}){Text("Keep")}})}
 if(batch)BatchStyleDialog(m){batch=false}; if(pack)DumpDialog(m){pack=false}
}

/**
 * Lists saved recipes and brings new ones in three ways: the camera scanner screen, a picked file,
 * or a QR code decoded from a picked image. Every imported text goes through accept, which fills
 * the imported dialog.
 */
@Composable
fun RecipesScreen(m:AppModel){
 val recipes by m.repo.recipes.collectAsStateWithLifecycle();val context=LocalContext.current
 // The imported and delete states are kept as MutableState objects so the holder itself can be
 // handed to importRecipe and confirmDeleteRecipe.
 var qr by remember{mutableStateOf<Bitmap?>(null)};var qrName by remember{mutableStateOf("")};val importedState=remember{mutableStateOf<Recipe?>(null)};var imported by importedState;val deleteState=remember{mutableStateOf<Recipe?>(null)};var delete by deleteState
 // Accepts either a kachik:// link or a raw recipe file text.
 fun accept(text:String){imported=if(text.startsWith("kachik://"))Codec.decodeLink(text) else Codec.decode(text)}
 // The picker allows any MIME type and reads the whole document as text. Decoding happens later in
 // accept, inside the task.
 val importer=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri->if(uri!=null){m.task{accept(context.contentResolver.openInputStream(uri)!!.bufferedReader().use{it.readText()})}}}
 val imageScanner=rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()){uri->if(uri!=null)m.task{
  // On API 28 and up the bitmap is forced to a mutable software allocation, because getPixels
  // below cannot read hardware bitmaps.
  val bmp=if(Build.VERSION.SDK_INT>=28)ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver,uri)){dec,_,_->dec.isMutableRequired=true;dec.allocator=ImageDecoder.ALLOCATOR_SOFTWARE} else @Suppress("DEPRECATION") MediaStore.Images.Media.getBitmap(context.contentResolver,uri)
  // Limiting the hints to QR_CODE with TRY_HARDER makes the reader search only for QR symbols and
  // spend more effort finding them.
  val reader=MultiFormatReader().apply{setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),DecodeHintType.TRY_HARDER to true))}
  // Every pixel is copied into an int array for the luminance source, which is why the bitmap can
  // be recycled right after. Only NotFoundException becomes null. The finally block resets the
  // reader on every path.
  val text=try{reader.decodeWithState(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width,bmp.height,IntArray(bmp.width*bmp.height).also{bmp.getPixels(it,0,bmp.width,0,0,bmp.width,bmp.height)}))))?.text}catch(e:NotFoundException){null}finally{reader.reset()}
  // When no QR code is found, the user gets a message and the current imported value is left
  // alone.
  bmp.recycle();if(text!=null)accept(text) else m.message.value="No Kachik code found in this image."}}
 Column(Modifier.fillMaxSize().padding(horizontal=16.dp)){TopBar("Your recipes",{m.screen.value="editor"})
  // Import recipe accepts any file type, and Scan QR image offers only images.
  FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){Action("Scan camera"){m.screen.value="scanner"};Action("Import recipe"){importer.launch(arrayOf("*/*"))};Action("Scan QR image"){imageScanner.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))}}
  if(recipes.isEmpty())Note("No recipes yet. Make a mix in Your style and choose Save my recipe.")
  // Preview sets the recipe as the draft and opens the editor with the comparison set to Your
  // style. This does not save anything.
  ScrollViewport(Modifier.weight(1f).fillMaxWidth()){Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){for(r in recipes){Surface(Modifier.fillMaxWidth(),RoundedCornerShape(18.dp),panel){Column(Modifier.padding(16.dp)){Text(r.name,fontSize=20.sp,fontWeight=FontWeight.Bold);Note(r.summary());Action("Preview this recipe",true){m.draft.value=r;m.compare.value="Your style";m.screen.value="editor"}
   // The recipe's JSON bytes are checked against a 1400-byte cap before making a link. They are
   // then encoded as URL-safe Base64 with no padding or line breaks. For example, 1000 bytes
   // become 1334 characters, or 1358 with the 24-character prefix. The 600 by 600 BitMatrix is
   // painted pixel by pixel in black and white, and qr is set last, which opens the dialog.
   FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){TextButton({val b=Codec.json.encodeToString(r).toByteArray();if(b.size>1400)m.message.value="This recipe is too large for a QR. Share its recipe file." else{val link="kachik://recipe/v1?data="+Base64.encodeToString(b,Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING);qrName=r.name;val matrix=QRCodeWriter().encode(link,BarcodeFormat.QR_CODE,600,600);val bitmap=Bitmap.createBitmap(600,600,Bitmap.Config.ARGB_8888);for(y in 0 until 600)for(x in 0 until 600)bitmap.setPixel(x,y,if(matrix[x,y])Color.BLACK else Color.WHITE);qr=bitmap}}){Text("QR")};TextButton({m.task{shareRecipe(m,context,r)}}){Text("Share")};TextButton({delete=r}){Text("Delete")}}
  }}}}}}
 // qrName is set along with the bitmap, so the dialog's title text always matches the code it
 // shows.
 qr?.let{b->KachikDialog({qr=null},{DialogTextButton({m.task{shareSignatureQr(m,context,b)}}){Text("Save QR to Photos")}},{Text("Make QR")},{Column{Text(qrName);Image(b.asImageBitmap(),"Recipe QR code",Modifier.fillMaxWidth().aspectRatio(1f))}},{DialogTextButton({qr=null}){Text("Close")}})}
 // The imported recipe is saved to your recipes and becomes the new draft, and the editor opens on
 // it without changing the photo.
 imported?.let{r->KachikDialog({imported=null},{DialogTextButton({m.task{importRecipe(m,r,importedState)}}){Text("Use this style")}},{Text(r.name)},{Text("${r.summary()}\n\nPreview and choose Use this style to apply it. Importing never changes your photo automatically.")},{DialogTextButton({imported=null}){Text("Not now")}})}
 // The success message runs only after confirmDeleteRecipe returns inside the task.
 delete?.let{r->KachikDialog({delete=null},{DialogTextButton({m.task{confirmDeleteRecipe(m,r,deleteState);m.message.value="${r.name} was deleted. Shared files remain where you sent them."}}){Text("Delete")}},{Text("Delete ${r.name}?")},dismissButton={DialogTextButton({delete=null}){Text("Cancel")}})}
}
