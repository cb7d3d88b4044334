/*
 * Models a tutor whose fields are all optional. It can be built from a loosely typed map through
 * parse, or written to and restored from an Android Parcel. writeToParcel and
 * TutorCreator.createFromParcel must keep the same field order and the same presence-flag scheme
 * for nullable numbers and the subject list. Subjects are written by WyzantTutorSubject itself and
 * read back through its CREATOR. Equality and hashing depend only on id, and the stored rating is
 * only readable after rounding.
 */
package com.cyriro.model

import android.os.Parcel
import android.os.Parcelable

class WyzantTutor(
    var name: String? = null,
    var title: String? = null,
    var id: Int? = null,
    var city: String? = null,
    var state: String? = null,
    var imageUrl: String? = null,
    private var rating: Double? = null,
    var feePerHour: Int? = null,
    var profileUrl: String? = null,
    var subjects: List<WyzantTutorSubject>? = null) : Parcelable {

  // rounds the rating to the nearest half {x}.{0|5}
  fun getRating(): Double {
    val rating = this.rating
    if (rating == null || rating < 0) return 0.0

    // Examples: 3.2 has fill 0.2 and gives 3.0; 3.3 gives 3.5; 3.8 has fill 0.8 and gives ceil
    // 4.0. A null or negative rating returns 0.0.
    val intRating = rating.toInt()
    val fillRating = rating - intRating

    return when {
      fillRating < 0.25 -> intRating.toDouble()
      fillRating < 0.75 -> intRating + .5
      else -> Math.ceil(rating)
    }
  }

  fun setRating(rating: Double?) {
    this.rating = rating
  }

  val location: String
    get() {
      // Produces "city, state" when both are set, either one alone when only one is set, or an
      // empty string when neither is.
      var location = city ?: ""
      state?.let { location = if (location.isNotEmpty()) "$location, $it" else it }
      return location
    }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
    parcel.writeString(title)
    // Each nullable number is written as flag 1 followed by the value, or as a lone 0 for null;
    // TutorCreator reads the same flags.
    id?.let { parcel.writeInt(1); parcel.writeInt(it) } ?: parcel.writeInt(0)
    parcel.writeString(city)
    parcel.writeString(state)
    parcel.writeString(imageUrl)
    rating?.let { parcel.writeInt(1); parcel.writeDouble(it) } ?: parcel.writeInt(0)
    feePerHour?.let { parcel.writeInt(1); parcel.writeInt(it) } ?: parcel.writeInt(0)
    parcel.writeString(profileUrl)
    // Subjects are written as flag, count, then each subject's own fields, matching the
    // count-driven read loop in TutorCreator.
    subjects?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { it.writeToParcel(parcel, 0) } } ?: parcel.writeInt(0)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as WyzantTutor

    // Only id is compared, so two tutors that both have a null id are equal whatever their other
    // fields.
    if (id != other.id) return false

    return true
  }

  override fun hashCode(): Int {
    return id?.hashCode() ?: 0
  }

  override fun toString(): String {
    return "WyzantTutor(name=$name, title=$title, id=$id, city=$city, state=$state, imageUrl=$imageUrl, rating=$rating, feePerHour=$feePerHour, profileUrl=$profileUrl, subjects=$subjects)"
  }

  companion object TutorFactory {

    @JvmField val CREATOR: Parcelable.Creator<WyzantTutor> = TutorCreator()

    fun parse(map: Map<String, Any>): WyzantTutor? {
      val tutor = WyzantTutor()
      
      try {
        // For a missing key, toString() yields the text "null", which toIntOrNull turns into null;
        // missing or non-numeric values therefore become null instead of throwing.
        tutor.id = map["id"].toString().toIntOrNull()
        tutor.name = map["name"]?.toString()
        tutor.title = map["title"]?.toString()
        tutor.city = map["city"]?.toString()
        tutor.state = map["state"]?.toString()
        tutor.rating = map["rating"].toString().toDoubleOrNull()
        tutor.feePerHour = map["feePerHour"].toString().toIntOrNull()
        tutor.imageUrl = map["imageUrl"]?.toString()
        tutor.profileUrl = map["profileUrl"]?.toString()

        // this requires heavy casting :(
        
        val subjects = map["subjects"] as? ArrayList<Map<String, Any>>
        // The safe cast gives null when subjects is absent or not an ArrayList. An entry whose
        // name or description is not a String makes the cast throw, and the catch then drops the
        // tutor.
        val tutorSubjects = mutableListOf<WyzantTutorSubject>()
        subjects?.forEach { tutorSubjects.add(WyzantTutorSubject(it["name"] as String?, it["description"] as String?)) }
        // subjects stays null when the key is missing, but becomes an empty list when the key is
        // present and empty.
        if (subjects != null) tutor.subjects = tutorSubjects
                
        return tutor
      } catch (e: Exception) {
        // Any exception during parsing is logged, and the whole tutor is discarded by returning
        // null.
        timber.log.Timber.e(e)
        return null
      }
    }

    fun parseList(list: ArrayList<Map<String, Any>>): List<WyzantTutor> {
      val tutors = mutableListOf<WyzantTutor>()
      // Entries that fail to parse are skipped, so the result can be shorter than the input.
      list.forEach { parse(it)?.let { tutors.add(it) } }
      return tutors
    }
  }

  class TutorCreator : Parcelable.Creator<WyzantTutor> {
    override fun createFromParcel(parcel: Parcel): WyzantTutor {
      // Reads fields in exactly writeToParcel's order. A nonzero flag means a value follows, and
      // the subject count sizes the list before each subject is rebuilt through
      // WyzantTutorSubject.CREATOR.
      return WyzantTutor(
          parcel.readString(),
          parcel.readString(),
          if (parcel.readInt() != 0) parcel.readInt() else null,
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          if (parcel.readInt() != 0) parcel.readDouble() else null,
          if (parcel.readInt() != 0) parcel.readInt() else null,
          parcel.readString(),
          if (parcel.readInt() != 0) parcel.readInt().let { size -> ArrayList<WyzantTutorSubject>(size).apply { repeat(size) { add(WyzantTutorSubject.CREATOR.createFromParcel(parcel)) } } } else null)
    }

    override fun newArray(size: Int): Array<WyzantTutor?> {
      return arrayOfNulls(size)
    }

  }

}
