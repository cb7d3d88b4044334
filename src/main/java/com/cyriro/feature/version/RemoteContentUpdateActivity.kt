/*
 * Runs a content update for one chosen version, using a VersionManifest and Version passed in the
 * launching intent. Control flows from initView to startUpdate, which stops early with a toast
 * when there is no connection, then to loadVersion, which shows a loading dialog and asks the
 * app's content updater to import the resolved version. Success opens the dashboard; failure goes
 * to reportUpdateFailure, which logs, toasts and closes. The progressDialog field links
 * showProgress and hideProgress, and every close goes through the overridden finish and its
 * fade-out transition.
 */
package com.cyriro.feature.version

import android.content.Context
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cyriro.App
import com.cyriro.account.ConnectivityChecker
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.core.clearTask
import com.cyriro.dialog.LoadingDialog
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.ui.DialogFactory
import com.cyriro.update.UpdateManager
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import timber.log.Timber

class RemoteContentUpdateActivity : BaseActivity() {

    companion object {
        /**
         * The extra keys written here must match the ones initView reads, because initView asserts
         * both extras are non-null.
         */
        fun newIntent(context: Context, versionManifest: VersionManifest, version: Version): Intent {
            val intent = Intent(context, RemoteContentUpdateActivity::class.java)
            intent.putExtra("version_manifest", versionManifest)
            intent.putExtra("version", version)
            return intent
        }
    }

    /**
     * Holds the dialog returned by showProgress so that both exit paths can dismiss it; it stays
     * null until loadVersion runs.
     */
    private var progressDialog: Dialog? = null

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_remote_content_update, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        Timber.d("Loading remote content")

        // A tap anywhere on the root view closes the screen, including while an import is still
        // running.
        root.setOnClickListener { finish() }

        // The !! assertions make a launch without both extras throw here, before any network work
        // starts.
        val manifest = intent.getParcelableExtra<VersionManifest>("version_manifest")!!
        val version = intent.getParcelableExtra<Version>("version")!!

        startUpdate(manifest, version)
    }

    private fun showProgress() {
        progressDialog = DialogFactory.showLoading(this, getString(R.string.updating), false)
    }

    private fun loadVersion(version: String) {
        Timber.d("Loading version %s", version)
        showProgress()

        // Only the version string reaches importVersion; the manifest was used only to resolve
        // that string in startUpdate.
        App.instance
                .contentUpdater
                .importVersion(version)
                .autoDisposeWithActivity(this)
                .subscribe({
                    hideProgress()
                    val intent = DashboardActivity.createIntent(this)
                    // clearTask is applied to the dashboard intent before it is started, and this
                    // screen then finishes itself.
                    intent.clearTask()
                    startActivity(intent)
                    finish()
                }, {
                    reportUpdateFailure(it)
                })
    }

    private fun startUpdate(manifest: VersionManifest, version: Version) {
        // The connectivity check comes before mergeVersion, so an offline launch never resolves a
        // version or shows the dialog.
        if (!ConnectivityChecker.hasConnection(this)) {
            Toast.makeText(this, "You must be connected to the internet to update versions", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The Version selected by mergeVersion must carry a non-null version string, or the !!
        // throws.
        val updateVersion = UpdateManager.mergeVersion(version, manifest.versions).version!!
        loadVersion(updateVersion)
    }

    /**
     * Every import error ends here: the error is logged, the dialog is dismissed and the screen
     * closes, so no retry is offered here.
     */
    private fun reportUpdateFailure(throwable: Throwable) {
        Timber.e(throwable)

        hideProgress()
        Toast.makeText(this, "Unable to update content", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun hideProgress() {
        progressDialog?.dismiss()
    }

    /**
     * Because every path calls finish, the do_nothing and fade_out transition is used for each way
     * of leaving this screen.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
    }
}
