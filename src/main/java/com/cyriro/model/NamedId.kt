/*
 * Id with a private title, exposed only through toString().
 */
package com.cyriro.model

class NamedId(val id: Int, private val title: String) {
  override fun toString(): String = title

  companion object
}
