/*
 * Holds one release entry with a name, a version string, a message and a description, all
 * nullable. It can be read from JSON through Moshi and passed between Android components as a
 * Parcelable.
 */
package com.cyriro.update

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Version(
        @Json(name = "name")
        var name: String? = null,
        @Json(name = "version")
        var version: String? = null,
        @Json(name = "message")
        var message: String? = null,
        @Json(name = "description")
        var description: String? = null
) : Parcelable {
    /**
     * The description is left out of this text form.
     */
    override fun toString(): String {
        return "$name\n$version\n$message"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the four readString calls in createFromParcel. Those calls map
     * values back by position to name, version, message and description.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeString(name)
            writeString(version)
            writeString(message)
            writeString(description)
        }
    }

    /**
     * VersionManifest also calls this directly to read each nested entry from its own parcel.
     */
    companion object CREATOR : Parcelable.Creator<Version> {
        override fun createFromParcel(source: Parcel): Version {
            return Version(source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString())
        }

        override fun newArray(size: Int): Array<Version?> {
            return arrayOfNulls(size)
        }
    }
}
