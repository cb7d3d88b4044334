package com.cyriro.update

import android.app.Dialog
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.ui.DialogFactory
import com.cyriro.sorting.VersionComparator
import timber.log.Timber
import java.util.Collections

object UpdateManager {
    var appVersion = "1.0.0"
        private set
    private var notes = ""

    fun findMatchingVersion(currentVersion: String, manifestVersions: List<Version>?): Version? {
        if (manifestVersions.isNullOrEmpty()) return null
        val appVersion = AppVersion.parse(currentVersion)
        return manifestVersions.firstOrNull {
            AppVersion.parse(it.version!!).let { versionObject ->
                appVersion.major == versionObject.major && appVersion.minor == versionObject.minor
            }
        }
    }

    fun isSameVersion(currentVersion: String, otherVersion: String): Boolean {
        return currentVersion == otherVersion
    }

    private fun isNewerVersionString(currentVersion: String, otherVersion: String): Boolean {
        val current = AppVersion.parse(currentVersion)
        val other = AppVersion.parse(otherVersion)
        return isNewerRelease(current, other)
    }

    /**
     * Returns true if second version has a higher major, or the same major and a higher minor
     */
    private fun isNewerRelease(current: AppVersion, other: AppVersion): Boolean {
        return other.major > current.major || other.major == current.major && other.minor > current.minor
    }

    private fun hasHigherCode(current: AppVersion, other: AppVersion): Boolean {
        return other.code > current.code
    }

    /**
     * Compares two versions and determines if the second has a higher version code than the first
     */
    fun isNewerThan(currentVersion: String, otherVersion: String): Boolean {
        val localVersion = AppVersion.parse(currentVersion)
        val mergedVersion = AppVersion.parse(otherVersion)
        return hasHigherCode(localVersion, mergedVersion)
    }

    /**
     * Compares two versions and determines if the second is within the same minor release
     */
    fun isNextPatch(currentVersion: String, nextVersion: String): Boolean {
        val currentVersionCast = AppVersion.parse(currentVersion)
        val nextVersionCast = AppVersion.parse(nextVersion)
        return currentVersionCast.let { i ->
            nextVersionCast.major == i.major && nextVersionCast.minor == i.minor && nextVersionCast.patch > i.patch
        }
    }

    /**
     * Only returns versions whose [AppVersion] is greater than current
     */
    fun filterVersionsAfter(currentVersion: String, manifestVersions: List<Version>?): List<Version>? {
        if (manifestVersions == null) return null
        val current = AppVersion.parse(currentVersion)
        return manifestVersions.filter {
            val version = AppVersion.parse(it.version!!)
            hasHigherCode(current, version)
        }
    }

    /**
     * Keeps a single version per major version.
     *
     * This function catches children and merges them together into a parent version.
     */
    fun deduplicateVersions(manifestVersions: List<Version>?): List<Version> {
        val list = mutableListOf<Version>()
        if (manifestVersions == null) return list
        val appVersions = manifestVersions.sortedWith(VersionComparator()).toList()
        val map = HashMap<Int, Version>() // map of major version -> parent item
        appVersions.forEach {
            // iterate the version prefixes to find potential merge targets
            val appVersion = AppVersion.parse(it.version!!)
            val parent = map[appVersion.major]

            // no children yet, this is the first
            if (parent == null) {

                // classify as new major
                map[appVersion.major] = it
            } else {

                // merge with older one
                parent.let { parentNotNull ->
                    if (parentNotNull.description.isNullOrEmpty() && !it.description.isNullOrEmpty()) {
                        parentNotNull.description = it.description
                    }
                    if (parentNotNull.name.isNullOrEmpty() && !it.name.isNullOrEmpty()) {
                        parentNotNull.name = it.name
                    }
                    if (parentNotNull.message.isNullOrEmpty() && !it.message.isNullOrEmpty()) {
                        parentNotNull.message = it.message
                    }
                }
            }
        }

        // enrich version names
        map.values.forEach { v ->
            if (v.name == null) {
                v.name = v.version
            }
        }
        list.addAll(map.values.toList())
        return list
    }

    /**
     * Main entry point call to identify if updates are available from remote manifest
     */
    fun checkForUpdates(context: BaseActivity, loadingDialog: Dialog?, moveOn: () -> Unit) {

        Timber.d("loading manifest")
        App.instance.contentUpdater
                .fetchManifest()
                .autoDisposeWithActivity(context)
                .subscribe({ manifest ->
                    // on success
                    loadingDialog?.dismiss()

                    val installed = context.profile.currentContentVersion ?: appVersion
                    val versions = deduplicateVersions(filterVersionsAfter(installed, manifest.versions)).map { mergeVersion(it, manifest.versions) }
                    if (versions.isEmpty()) {
                        // no updates
                        moveOn()
                    } else if (versions.size == 1) {
                        // single update available
                        loadingDialog?.dismiss()
                        installVersion(context, versions.single(), moveOn)
                    } else {

                        // multiple updates available -> display picker
                        loadingDialog?.dismiss()
                        DialogFactory.showVersionPicker(context, VersionManifest(versions)) { version -> installVersion(context, version, moveOn) }
                    }
                }, {
                    // on error
                    Timber.e(it)
                    loadingDialog?.dismiss()
                    moveOn()
                })
    }

    /**
     * Fetches the next most relevant version available
     */
    fun findNextVersion(currentVersion: String, manifestVersions: List<Version>?): Version? {
        if (manifestVersions == null) return null
        for (version in manifestVersions) {
            if (isNewerThan(currentVersion, version.version!!)) {
                if (isNextPatch(currentVersion, version.version!!)) {
                    // iterate all and return first one to be next
                    return version
                }
            }
        }
        return null
    }

    /**
     * Fetches latest version available
     */
    fun findLatestVersion(currentVersion: String, manifestVersions: List<Version>?): Version? {
        val filtered = filterNewerVersions(currentVersion, manifestVersions)
        if (filtered.isEmpty()) return null
        Collections.sort(filtered, VersionComparator())
        return filtered[filtered.size - 1]
    }

    /**
     * Only returns versions whose [AppVersion] is greater than current
     */
    private fun filterNewerVersions(currentVersion: String, manifestVersions: List<Version>?): List<Version> {
        if (manifestVersions == null) return mutableListOf()
        return manifestVersions
                .filter { isNewerThan(currentVersion, it.version!!) && isNewerVersionString(currentVersion, it.version!!) }
    }


    private fun installVersion(context: BaseActivity, version: Version, moveOn: () -> Unit) {
        val dialog = DialogFactory.showLoading(context, "Installing version", cancellable = false)
        context.profile.apply {
            isInstalling = true
        }
        App.instance.preferences.apply {
            setHasAskedAboutMajorVersion(version.version!!, true)
        }
        App.instance.contentUpdater
                .importVersionSafely(version.version!!)
                .autoDisposeWithActivity(context)
                .subscribe({
                    dialog.dismiss()
                    moveOn()
                }, {
                    Timber.e(it)
                    dialog.dismiss()
                    moveOn()
                })
    }

    fun mergeVersion(majorVersion: Version, manifestVersions: List<Version>?): Version {
        if (manifestVersions == null) return majorVersion

        // find the appropriate minor patch version to download
        var selectedVersion = majorVersion
        var candidateAppVersion = AppVersion.parse(majorVersion.version!!)
        val currentAppVersion = AppVersion.parse(selectedVersion.version!!)
        for (version in manifestVersions) {
            val triplet = AppVersion.parse(version.version!!)
            if (hasHigherCode(candidateAppVersion, triplet) && currentAppVersion.major == triplet.major) {
                candidateAppVersion = AppVersion.parse(version.version!!)
                selectedVersion = version
            }
        }

        // we need to coalesce metadata into a single extension
        val selectedTriplet = AppVersion.parse(selectedVersion.version!!)
        if (selectedVersion.description.isNullOrEmpty() && !majorVersion.description.isNullOrEmpty()) {
            selectedVersion.description = majorVersion.description
        }
        if (selectedVersion.name.isNullOrEmpty() && !majorVersion.name.isNullOrEmpty()) {
            selectedVersion.name = majorVersion.name
        }
        if (selectedVersion.message.isNullOrEmpty() && !majorVersion.message.isNullOrEmpty()) {
            selectedVersion.message = majorVersion.message
        }

        // fill missing metadata from versions whose patch matches the selected minor
        for (triplet in manifestVersions) {
            if (!selectedVersion.name.isNullOrEmpty() && !selectedVersion.message.isNullOrEmpty()) {
                break
            }
            val version = AppVersion.parse(triplet.version!!)
            if (selectedTriplet.major == version.major && selectedTriplet.minor == version.minor) {

                // apply data from this to selected version
                if (selectedVersion.description.isNullOrEmpty() && !triplet.description.isNullOrEmpty()) {
                    selectedVersion.description = triplet.description
                }
                if (selectedVersion.name.isNullOrEmpty() && !triplet.name.isNullOrEmpty()) {
                    selectedVersion.name = triplet.name
                }
                if (selectedVersion.message.isNullOrEmpty() && !triplet.message.isNullOrEmpty()) {
                    selectedVersion.message = triplet.message
                }
            }
        }
        return selectedVersion
    }


    fun getNotes() : String = notes

}
