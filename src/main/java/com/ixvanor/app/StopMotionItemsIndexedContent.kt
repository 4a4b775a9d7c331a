/*
 * Draws one cell of an indexed lazy list of animation frames: a thumbnail box with an index badge,
 * styled by whether its index matches the selected index, and clickable. The fields hold state
 * captured from the enclosing screen, and invoke runs once per item with the list scope, the
 * index, the composer and the caller's change bits. Three values are remembered in the composer's
 * slots: the thumbnail state, an effect block and a click handler. Each is rebuilt only on first
 * composition or when one of its own keys changes. The effect is passed with the index and a value
 * read from layersVersion.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

import androidx.compose.foundation.layout.c0
import androidx.compose.foundation.layout.k0
import androidx.compose.foundation.layout.o
import androidx.compose.foundation.layout.q
import androidx.compose.foundation.lazy.b
import androidx.compose.material3.z
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.j0
import androidx.compose.runtime.l
import androidx.compose.runtime.l0
import androidx.compose.runtime.p
import androidx.compose.runtime.v
import androidx.compose.runtime.x
import androidx.compose.ui.graphics.k
import androidx.compose.ui.h
import androidx.compose.ui.layout.f

/**
 * Each field goes unchanged into either the effect block or the click handler built below. items
 * is read by position, so every index the list asks for must be within its bounds.
 */
internal class StopMotionItemsIndexedContent(
    val items: List<AnimFrame>,
    val context: Context,
    val onionViewRef: Array<ImageView?>,
    val holder: FrameHolder,
    val layersVersion: v,
    val currentProject: x<ProjectInfo?>,
    val selectedIndex: v,
    val frameList: androidx.compose.runtime.snapshots.a<AnimFrame>,
    val onionEnabled: x<Boolean>,
    val onionAlpha: Float
) : Function4<b, Int, g, Int, Unit> {
    override operator fun invoke(scope: b, index: Int, composer: g, changed: Int) {
        i.d(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // The bits under mask 6 describe scope. When the caller left them at 0, the code asks the
        // composer and ORs in 4 or 2.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.Q(scope)) 4 else 2)
        }
        // The same is done for index, using mask 48 with the values 32 or 16.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.m(index)) 32 else 16)
        }
        // skip the item when its inputs are unchanged and the composer allows skipping
        if (!composer.j(dirty and 147 != 146, dirty and 1)) {
            composer.f()
            return
        }
        if (i.c()) {
            i.h(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
        }
        val frame: AnimFrame = items.get(index)
        composer.R(644024298)
        i.d(composer, "CN(index,frame)*2909@137606L59,2910@137719L455,2910@137682L492,2930@138620L229,2922@138225L1623:ShootScreen.kt#jncep")
        val frameId = frame.id
        i.f(composer, -256321374, "CC(remember):ShootScreen.kt#9igjgp")
        // The state is created from frame.thumb only on first composition or when frame.id differs
        // from the remembered key. With the same id, the existing state object is kept even if
        // frame.thumb has since changed.
        val idChanged: Boolean = composer.n(frameId)
        var thumbSlot = composer.k()
        if (idChanged || thumbSlot === g.a_3.a()) {
            thumbSlot = j0.c(frame.thumb, null, 2, null)
            composer.D(thumbSlot)
        }
        val thumbState: x<Bitmap?> = thumbSlot as x<Bitmap?>
        i.e(composer)
        val key1 = index
        val key2: Int = ShootScreenKt.`StopMotionShootScreen$lambda$5`(layersVersion)
        i.f(composer, -256317362, "CC(remember):ShootScreen.kt#9igjgp")
        // Trace of the index bits: 16 gives (16 xor 48) = 32, which is not greater than 32, so the
        // result is false with no query. 32 makes the second clause true. 0 gives 48, so the
        // composer is asked about index again.
        val indexChanged = dirty and 112 xor 48 > 32 && composer.m(index) || dirty and 48 == 32
        var effectInvalid = indexChanged or composer.p(frame)
        // The block is rebuilt when index, frame, context or thumbState changes. currentProject is
        // not a key, so a cached block keeps the currentProject holder it was first given.
        effectInvalid = composer.p(context) or effectInvalid or composer.Q(thumbState)
        var effectBlock: Any? = composer.k()
        if (effectInvalid || effectBlock === g.a_3.a()) {
            effectBlock = `ShootScreenKt$StopMotionShootScreen$8$14$1$1$1$1`(frame, index, context, currentProject, thumbState, null)
            composer.D(effectBlock)
        }
        i.e(composer)
        // Shifting dirty right by 3 moves the index bits down, so 32 becomes 4 and 16 becomes 2,
        // and the mask 14 keeps only those bits.
        p.c(key1, key2, effectBlock as Function2<kotlinx.coroutines.c, kotlin.coroutines.Continuation<Unit>, Any?>, composer, dirty shr 3 and 14)
        // thumb cell
        var cellMod: h = h.a_3
        cellMod = k0.p(cellMod, androidx.compose.ui.unit.c.c(120F))
        cellMod = k0.f(cellMod, androidx.compose.ui.unit.c.c(88F))
        // When index equals the value read from selectedIndex, the cell gets 3 and the colour
        // literal. Any other index gets 1 and a library default. If selectedIndex holds no valid
        // index, no cell is styled this way.
        cellMod = androidx.compose.foundation.c.b(cellMod, if (index == ShootScreenKt.`StopMotionShootScreen$lambda$2`(selectedIndex)) androidx.compose.ui.unit.c.c(3F) else androidx.compose.ui.unit.c.c(1F), if (index == ShootScreenKt.`StopMotionShootScreen$lambda$2`(selectedIndex)) k.c(4294343744L) else androidx.compose.ui.graphics.i.b.d(), null, 4, null)
        i.f(composer, -256288756, "CC(remember):ShootScreen.kt#9igjgp")
        val indexChanged2 = dirty and 112 xor 48 > 32 && composer.m(index) || dirty and 48 == 32
        // Only index, onionViewRef and holder rebuild the handler. selectedIndex, frameList,
        // onionEnabled and the plain Float onionAlpha are captured once, so a new onionAlpha does
        // not reach a cached handler.
        var clickInvalid = indexChanged2 or composer.p(onionViewRef)
        clickInvalid = clickInvalid or composer.p(holder)
        var onClick: Any? = composer.k()
        if (clickInvalid || onClick === g.a_3.a()) {
            onClick = `ShootScreenKt$StopMotionShootScreen$8$14$1$1$2$1`(index, selectedIndex, frameList, onionViewRef, onionEnabled, onionAlpha, holder)
            composer.D(onClick)
        }
        i.e(composer)
        cellMod = androidx.compose.foundation.h.b(cellMod, false, null, null, null, onClick as Function0<Unit>, 15, null)
        i.f(composer, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
        val measurePolicy: f = o.c(androidx.compose.ui.b.a_3.l(), false)
        i.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
        val compositeKeyHash = java.lang.Long.hashCode(androidx.compose.runtime.e.b(composer, 0))
        val localMap: l = composer.t()
        val materialized: h = androidx.compose.ui.g.c(composer, cellMod)
        val factory: Function0<androidx.compose.ui.node.f> = androidx.compose.ui.node.f.f_2.b()
        i.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
        if (composer.P() !is androidx.compose.runtime.a) {
            androidx.compose.runtime.e.c()
        }
        composer.E()
        if (composer.r()) {
            composer.T(factory)
        } else {
            composer.v()
        }
        val updater: g = l0.a(composer)
        l0.d(updater, measurePolicy, androidx.compose.ui.node.f.f_2.d())
        l0.d(updater, localMap, androidx.compose.ui.node.f.f_2.f())
        l0.b(updater, compositeKeyHash, androidx.compose.ui.node.f.f_2.c())
        l0.c(updater, androidx.compose.ui.node.f.f_2.a())
        l0.d(updater, materialized, androidx.compose.ui.node.f.f_2.e())
        i.f(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
        val boxScope: androidx.compose.foundation.layout.p = q.a
        i.f(composer, 891434442, "C2947@139422L408:ShootScreen.kt#jncep")

        val thumb: Bitmap? = ShootScreenKt.`StopMotionShootScreen$lambda$1411$lambda$579$lambda$578$lambda$577$lambda$572`(thumbState)
        // If a bitmap is present it fills the cell. Otherwise a filled placeholder with a fixed
        // colour literal is drawn in its place.
        if (thumb != null) {
            composer.R(891437169)
            i.d(composer, "2937@138938L276")

            // The state is read a second time here and asserted non-null. This relies on nothing
            // writing null to it between the two reads.
            val bitmap: Bitmap = ShootScreenKt.`StopMotionShootScreen$lambda$1411$lambda$579$lambda$578$lambda$577$lambda$572`(thumbState)!!
            val image = androidx.compose.ui.graphics.b.b(bitmap)

            androidx.compose.foundation.i.b(image, null, k0.c(h.a_3, 0.0F, 1, null), null, androidx.compose.ui.layout.e.a_3.a(), 0.0F, null, 0, composer, 25008, 232)
            composer.B()
        } else {
            composer.R(891758391)
            i.d(composer, "2944@139268L68")
            o.a(androidx.compose.foundation.b.b(k0.c(h.a_3, 0.0F, 1, null), k.c(4281545523L), null, 2, null), composer, 6)
            composer.B()
        }

        // index badge
        var labelMod: h = h.a_3
        labelMod = boxScope.d(labelMod, androidx.compose.ui.b.a_3.c())
        labelMod = androidx.compose.foundation.b.b(labelMod, androidx.compose.ui.graphics.i.b(androidx.compose.ui.graphics.i.b.a(), 0.6F, 0.0F, 0.0F, 0.0F, 14, null), null, 2, null)
        labelMod = c0.h(labelMod, androidx.compose.ui.unit.c.c(4F), androidx.compose.ui.unit.c.c(1F))
        // The badge shows index + 1, so index 0 reads "1" and index 9 reads "10".
        z.b((index + 1).toString(), labelMod, androidx.compose.ui.graphics.i.b.g(), null, androidx.compose.ui.unit.e.d(11), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 24960, 0, 262120)
        // These five i.e calls balance the five i.f calls opened from the Box setup onward, and
        // composer.B closes the group opened with composer.R before the frame was used. Adding or
        // removing a group means adjusting both sides.
        i.e(composer)
        i.e(composer)
        composer.N()
        i.e(composer)
        i.e(composer)
        i.e(composer)
        composer.B()
        if (i.c()) {
            i.g()
        }
    }
}
