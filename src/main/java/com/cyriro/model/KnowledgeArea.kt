/*
 * A named area with mutable score and count tallies. Ordering, equality and hashing use only the
 * name, so changing the tallies never moves an area within sorted or hashed collections.
 */
package com.cyriro.model

class KnowledgeArea(val name: String) : Comparable<KnowledgeArea> {
  var score: Int = 0
  var count: Int = 0

  override fun compareTo(knowledgeArea: KnowledgeArea): Int {
    return name.compareTo(knowledgeArea.name)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as KnowledgeArea

    return name == other.name
  }

  override fun hashCode(): Int {
    return name.hashCode()
  }
}
