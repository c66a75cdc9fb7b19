/*
 * startMainActivity runs MainActivity through its lifecycle. tapOpen then finds the Compose button
 * in the semantics tree, touches it and takes the launched intent from the activity's shadow.
 * answerPicker needs that same intent to deliver its result. Every step idles the main looper so
 * the click or result is handled before the next call, and screen draws whatever is shown at that
 * moment.
 */
package de.solnolix.xournalviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Plays the host's part for MainActivity under Robolectric: starts it, taps "Open" and answers the
// system picker, as the tests and the start do.

fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Taps the "Open" button at its centre and returns the picker's intent that it started. */
fun tapOpen(activity: MainActivity): Intent {
    // The content frame's first child, and that child's first child, must be the Compose views, or
    // these casts throw.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val owner = root.getChildAt(0) as ViewRootForTest
    // The merged tree puts the button's text on the button's own node; first throws when no node's
    // text is exactly "Open".
    val button = owner.semanticsOwner.getAllSemanticsNodes(true)
        .first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Open" } == true }
    val centre = button.boundsInRoot.center
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        // A down then an up at the same spot makes a click.
        owner.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, centre.x, centre.y, 0))
    }
    idle()
    // The shadow records each activity started for result, so this is the picker that the click
    // launched.
    return shadowOf(activity).nextStartedActivityForResult.intent
}

/** Answers the picker with the file, or cancels it when there is none. */
fun answerPicker(activity: MainActivity, picker: Intent, file: File?) {
    // A cancelled answer carries no data intent.
    val result = if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
    shadowOf(activity).receiveResult(picker, result, file?.let { Intent().setData(Uri.fromFile(it)) })
    idle()
}

fun openXopp(file: File): MainActivity = startMainActivity().also { answerPicker(it, tapOpen(it), file) }

/** What the activity's content shows. */
fun screen(activity: MainActivity): Bitmap {
    val content = activity.findViewById<View>(android.R.id.content)!!
    // The bitmap takes the content's laid-out size, so it holds what the screen would show at that
    // size.
    return Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888).also { content.draw(Canvas(it)) }
}

/**
 * Advances the main looper's clock by 100 ms, running everything posted or due within that time.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
