/*
 * Wraps an optional list of Version entries so it can be read from JSON and passed through a
 * Parcel.
 */
package com.cyriro.update

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VersionManifest(
        @Json(name = "versions")
        val versions: List<Version>? = null
) : Parcelable {
    override fun toString(): String {
        return "VersionManifest(versions=$versions)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes a presence flag of 1 or 0. When the list is present, the count follows, then each
     * entry in order. A null list writes only 0, so a null list and an empty list stay distinct.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (versions != null) {
            dest.run {
                writeInt(1)
                writeInt(versions.size)

                for (it in versions) {
                    it.writeToParcel(dest, 0)
                }
            }
        } else {
            dest.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<VersionManifest> {
        override fun createFromParcel(source: Parcel): VersionManifest {
            // Mirrors writeToParcel by reading the flag, then the count, then that many Versions.
            // For a count of 0, the range 1..0 is empty and yields an empty list rather than null.
            return VersionManifest(source.run {
                if (readInt() != 0) {
                    (1..readInt()).map { Version.createFromParcel(source) }.toMutableList()
                } else {
                    null
                }
            })
        }

        override fun newArray(size: Int): Array<VersionManifest?> {
            return arrayOfNulls(size)
        }
    }
}
