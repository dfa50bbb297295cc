// Host stand-in, not app code: the system's "allow deleting?" dialog. Robolectric's media provider
// answers no call(), so MediaStore.createDeleteRequest fails there; this shadow (registered in
// src/test/resources/robolectric.properties) builds the request, and answer() plays the user.
package com.zallevo.codengallery

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowMediaStore

@Implements(MediaStore::class)
class DeleteConfirm : ShadowMediaStore() {
    companion object {
        /** A request for exactly these uris, as the dialog's intent. */
        @JvmStatic
        @Implementation
        fun createDeleteRequest(resolver: ContentResolver, uris: Collection<Uri>): PendingIntent =
            PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                Intent("delete").putParcelableArrayListExtra("uris", ArrayList(uris)), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        /**
         * The user answers the dialog that the activity launched last: the app pauses under the
         * dialog; allowing deletes the request's uris and returns RESULT_OK, cancelling deletes
         * nothing; then the app resumes.
         */
        fun answer(app: ActivityScenario<out Activity>, allow: Boolean) {
            app.moveToState(Lifecycle.State.STARTED)
            app.onActivity { activity ->
                val request = shadowOf(activity).lastIntentSenderRequest
                val intent = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
                if (allow) intent.getParcelableArrayListExtra("uris", Uri::class.java)!!
                    .forEach { activity.contentResolver.delete(it, null, null) }
                shadowOf(activity).callOnActivityResult(request.requestCode,
                    if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            app.moveToState(Lifecycle.State.RESUMED)
        }
    }
}
