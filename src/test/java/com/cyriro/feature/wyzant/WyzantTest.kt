/*
 * Tests the tutor list, a tutor's detail, and the contact form against the backend's stored
 * tutors. A tall screen of 800 dp and visible() keep the rows laid out and shown. Its own waitFor
 * gives up quietly after about 6 s, so the assertion that follows fails with the collected texts
 * in its message. texts reads only views that are shown, in depth-first order.
 */
package com.cyriro.feature.wyzant

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.Backend
import com.cyriro.ceh.R
import com.cyriro.data.store.WyzantRepository
import com.cyriro.io
import com.cyriro.model.WyzantTutor
import com.cyriro.signInWithBank
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The tutors from the backend: the list, a tutor's detail, and the contact form. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class WyzantTest {
    private fun waitFor(done: () -> Boolean) {
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
        // One last idle after the loop, then return without failing; the caller's assertion
        // reports the outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(v: View): List<String> = when {
        // isShown needs the view and all its ancestors visible and attached, so hidden rows and
        // collapsed detail add nothing.
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun listsTheStoredTutorsAndShowsOnesSubjectsAndRate() {
        signInWithBank()
        val activity = Robolectric.buildActivity(WyzantTutorActivity::class.java).setup().visible().get()
        val list = activity.findViewById<ViewGroup>(R.id.list)
        waitFor { texts(list).contains("Priya S.") }
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("Dana K.", "Marcus L.", "Priya S.", "Austin, TX")))

        // Row 1 is Dana K.; the detail with rate and subjects appears in the same list, and her id
        // is 101.
        list.getChildAt(1).performClick()
        waitFor { texts(list).contains("$85") }
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("Dana K.", "$85", "Ethical Hacking", "Network Security", "Firewalls, IDS and VPNs")))
        activity.findViewById<View>(R.id.buttonContact).performClick()
        // The contact button passes the tutor as a parcelable under "contact_tutor".
        val tutor = shadowOf(activity).nextStartedActivity.getParcelableExtra<WyzantTutor>("contact_tutor")!!
        assertEquals(101, tutor.id)
    }

    private fun contactForm(tutor: WyzantTutor): Activity {
        val intent = WyzantContactTutorActivity.newIntent(RuntimeEnvironment.getApplication(), tutor)
        return Robolectric.buildActivity(WyzantContactTutorActivity::class.java, intent).setup().visible().get()
    }

    private fun Activity.fill(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)

    private fun Activity.snackbarText() = findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun aContactRequestReachesTheBackendAndAnEmptyFieldIsRefused() {
        val user = signInWithBank()
        val tutor = io { WyzantRepository.tutors().blockingGet() }.first { it.id == 102 }
        val form = contactForm(tutor)
        // The email field starts filled with the signed-in user's email.
        assertEquals(user.email, form.findViewById<TextInputLayout>(R.id.textEmail).editText!!.text.toString())
        form.fill(R.id.textLastName, "Lovelace")
        form.fill(R.id.textZipCode, "78701")
        form.findViewById<View>(R.id.buttonContact).performClick()
        waitFor { form.snackbarText() != null }
        // Only the first name is empty, so the refusal names that field and the form stays open.
        assertEquals("First name field required. Please update it and try again.", form.snackbarText())
        assertFalse(form.isFinishing)

        form.fill(R.id.textFirstName, "Ada")
        form.findViewById<View>(R.id.buttonContact).performClick()
        waitFor { form.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val where = JSONObject().put("email", user.email)
        // A query sent as a POST with "_method" GET; exactly one stored contact must match the
        // user's email, with the typed fields and a pointer to that user.
        val stored = Backend.post("classes/WyzantContact", JSONObject().put("_method", "GET").put("where", where)).getJSONArray("results")
        assertEquals(1, stored.length())
        val contact = stored.getJSONObject(0)
        assertEquals(listOf("Ada", "Lovelace", "78701", user.objectId),
            listOf(contact["firstName"], contact["lastName"], contact["zip"], contact.getJSONObject("user")["objectId"]))
    }

    @Test
    fun aRequestTheBackendRefusesIsShownAndTheFormStays() {
        signInWithBank()
        // Tutor 999 doesn't exist on the backend, whose error text is shown as-is in the snackbar.
        val form = contactForm(WyzantTutor(name = "Nobody", id = 999))
        listOf(R.id.textFirstName to "Ada", R.id.textLastName to "Lovelace", R.id.textZipCode to "78701").forEach { form.fill(it.first, it.second) }
        form.findViewById<View>(R.id.buttonContact).performClick()
        waitFor { form.snackbarText() != null }
        assertEquals("Unknown tutor 999", form.snackbarText())
        assertFalse(form.isFinishing)
    }
}
