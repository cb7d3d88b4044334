/*
 * Shows the Wyzant tutors in one RecyclerView whose adapter is swapped between the list and a
 * tutor's detail. selectedTutor is null while the list shows and holds the tutor while a detail
 * shows. The tutors are loaded once; until then the list adapter is built over an empty list. Back
 * from a detail returns to the list instead of finishing. Contact opens WyzantContactTutorActivity
 * for a result, and RESULT_OK brings a confirmation snackbar.
 */
package com.cyriro.feature.wyzant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyriro.account.UrlOpener
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.store.WyzantRepository
import com.cyriro.model.WyzantTutor
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_wyzant_tutor.*
import timber.log.Timber

/** The Wyzant tutors: the list, and a tapped tutor's detail, from which the user contacts the tutor. */
class WyzantTutorActivity : BaseActivity() {

    /**
     * This is replaced when loading succeeds; each showList builds a new adapter over the current
     * value.
     */
    private var tutors: List<WyzantTutor> = emptyList()
    private var selectedTutor: WyzantTutor? = null

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_wyzant_tutor, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        list.layoutManager = LinearLayoutManager(this)
        // The list is shown at once, still empty, and the progress view stays until the load ends
        // either way.
        showList()
        AnalyticsTracker.trackTutorListViewed()

        WyzantRepository.tutors()
                .autoDisposeWithActivity(this)
                .subscribe({
                    progress.visibility = View.GONE
                    tutors = it
                    // The list is rebuilt only when no detail is open, so arriving data doesn't
                    // replace a tutor being read.
                    if (selectedTutor == null) showList()
                }, {
                    Timber.e(it)
                    progress.visibility = View.GONE
                    snackbar(getString(R.string.wyzant_load_error), Snackbar.LENGTH_LONG)
                })
    }

    private fun showList() {
        // Clearing the selection puts the screen in list mode, which onBackPressed checks.
        selectedTutor = null
        toolbar.setTitle(R.string.wyzant_title)
        list.adapter = WyzantTutorAdapter(tutors) { showTutor(it) }
    }

    private fun showTutor(tutor: WyzantTutor) {
        selectedTutor = tutor
        toolbar.title = tutor.name
        // The first callback opens the contact screen for a result; the second opens the profile,
        // and does nothing when profileUrl is null.
        list.adapter = WyzantTutorDetailAdapter(tutor,
                { startActivityForResult(WyzantContactTutorActivity.newIntent(this, tutor), REQUEST_CONTACT) },
                { tutor.profileUrl?.let { UrlOpener(this).open(it) } })
    }

    override fun onBackPressed() {
        if (selectedTutor != null) showList() else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful contact under this request code brings the snackbar; a cancelled one
        // is silent.
        if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
            snackbar(getString(R.string.wyzant_contact_sent), Snackbar.LENGTH_LONG)
        }
    }

    companion object {
        /**
         * The request code matches a contact result in onActivityResult.
         */
        private const val REQUEST_CONTACT = 1

        fun createIntent(context: Context): Intent = Intent(context, WyzantTutorActivity::class.java)
    }
}
