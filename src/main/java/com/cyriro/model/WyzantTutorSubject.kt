/*
 * A tutor subject with an optional name and description, parcelled as two strings. writeToParcel
 * writes name then description, and SubjectCreator reads them back in that order. WyzantTutor
 * embeds these values inside its own parcel.
 */
package com.cyriro.model

import android.os.Parcel
import android.os.Parcelable

data class WyzantTutorSubject(val name: String? = null, val description: String? = null) : Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
    parcel.writeString(description)
  }

  companion object {

    @JvmField val CREATOR: Parcelable.Creator<WyzantTutorSubject> = SubjectCreator()

  }

  class SubjectCreator : Parcelable.Creator<WyzantTutorSubject> {
    override fun createFromParcel(parcel: Parcel): WyzantTutorSubject {
      // Must read in the same order writeToParcel writes, or name and description would swap.
      return WyzantTutorSubject(parcel.readString(), parcel.readString())
    }

    override fun newArray(size: Int): Array<WyzantTutorSubject?> {
      return arrayOfNulls(size)
    }

  }

}
