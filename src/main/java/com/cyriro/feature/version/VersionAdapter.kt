/*
 * Adapter that lists Version entries and reports a tapped entry to the listener it was given.
 * updateVersions builds the list from retrieved versions: it removes duplicates, adds a
 * placeholder when the installed version is missing, and sorts. It also chooses which row to
 * highlight. setVersions replaces the list as given. onBindViewHolder passes each row's highlight
 * flag from selectedIndex.
 */
package com.cyriro.feature.version

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.sorting.VersionComparator
import com.cyriro.update.AppVersion
import com.cyriro.update.UpdateManager
import com.cyriro.update.Version
import com.cyriro.viewholder.VersionViewHolder

class VersionAdapter(private val listener: (Version) -> Unit) : RecyclerView.Adapter<VersionViewHolder>() {

    private val versions = mutableListOf<Version>()

    /**
     * Index of the highlighted row; -1 highlights nothing, which is also what indexOfFirst gives
     * when no entry matches.
     */
    private var selectedIndex = -1

    override fun onBindViewHolder(holder: VersionViewHolder, i: Int) {
        holder.bind(versions[i], i == selectedIndex)
    }

    override fun getItemCount(): Int {
        return versions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): VersionViewHolder {
        val holder = VersionViewHolder.create(parent)
        holder.itemView.setOnClickListener {
            // adapterPosition can be -1 while the list is changing; getOrNull turns that into null
            // and the tap is ignored.
            val version = versions.getOrNull(holder.adapterPosition) ?: return@setOnClickListener
            listener(version)
        }
        return holder
    }

    /**
     * A null collection empties the list, but selectedIndex keeps its previous value.
     */
    fun updateVersions(currentVersion: String, retrievedVersions: Collection<Version>?) {
        versions.clear()

        if (retrievedVersions != null) {
            var allVersions = retrievedVersions.toMutableList()
            allVersions = UpdateManager.deduplicateVersions(allVersions).toMutableList()

            val version = AppVersion.parse(currentVersion)
            // Add an entry for the installed version when no listed version matches it
            if (UpdateManager.findMatchingVersion(currentVersion, retrievedVersions.toList()) == null) {
                allVersions.add(Version("Out Dated Exam Version", currentVersion, null, "Please update to a new exam version."))
            }

            // Sorting and then reversing puts entries in the reverse of VersionComparator's order.
            allVersions.sortWith(VersionComparator())
            allVersions.reverse()

            // Select the first entry sharing the installed major version
            selectedIndex = allVersions.indexOfFirst {
                // Every entry needs a non-null version string here, or the !! throws. Example: if
                // the installed version parses to major 3 and the ordered list is 4.0, 3.2, 3.1,
                // then selectedIndex becomes 1.
                val otherVersion = AppVersion.parse(it.version!!)
                version.major == otherVersion.major
            }

            versions.addAll(allVersions)
        }

        notifyDataSetChanged()
    }

    /**
     * Unlike updateVersions, this does no deduplicating or sorting and leaves selectedIndex
     * unchanged.
     */
    fun setVersions(versions: List<Version>?) {
        this.versions.clear()
        if (versions != null) {
            this.versions.addAll(versions)
        }
        notifyDataSetChanged()
    }
}
