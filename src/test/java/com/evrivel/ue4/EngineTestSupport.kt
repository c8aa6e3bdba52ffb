/*
 * Helpers shared by the engine tests: running work queued on the main looper, returning the
 * engine's static state to a shut-down engine between tests, and finding buttons in an activity's
 * view tree.
 */
package com.evrivel.ue4

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier

/** Runs what the engine and the pages posted to the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The engine and its hooks live in statics; each test starts from a shut-down engine. */
fun resetEngine() {
    UE4.setEngineReentryEnabled(false)
    UE4.destroyEngine()
    UE4.enginePurged = false
    // Clears, by reflection, every static field of UE4 whose name ends in Listener, so a hook set
    // in one test cannot fire in the next.
    UE4::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.name.endsWith("Listener") }
        .forEach { it.isAccessible = true; it.set(null, null) }
    UE4.ParallelWorld.listener = null
    GameActivityBase.singletonListener = null
    GameActivitySwitching.listener = null
}

fun menuButtons(demo: GameActivityDemo): List<Button> {
    // Assumes a fixed layout: the content view's first child is a FrameLayout whose first child is
    // the menu LinearLayout; any other layout makes the cast throw.
    val root = demo.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    val menu = root.getChildAt(0) as LinearLayout
    // Every child of the menu must be a Button, or the cast throws.
    return (0 until menu.childCount).map { menu.getChildAt(it) as Button }
}

fun <T : View> Activity.viewsOf(type: Class<T>): List<T> {
    val found = ArrayList<T>()
    // Depth-first walk from the decor view, parents before children, so the list follows layout
    // order.
    fun walk(v: View) {
        if (type.isInstance(v)) found.add(type.cast(v))
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return found
}

/**
 * Returns the first button with exactly this text, and throws NoSuchElementException when there is
 * none.
 */
fun Activity.button(text: String) = viewsOf(Button::class.java).first { it.text == text }
