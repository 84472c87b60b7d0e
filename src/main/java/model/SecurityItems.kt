/*
 * Plain Kotlin data classes for list rows, each getting equals, hashCode, copy and toString from
 * its constructor fields; ShareInfoItem pairs several fields with an EN-suffixed twin.
 */
package model

/** A log-off note row; id -1 is the tip row. */
data class NoteItem(val id: Int, val title: String, val content: String)

data class PermissionItem(val imageRes: Int, val title: String, val desc: String)

data class SecurityItem(val title: String)

data class ShareInfoItem(
    val id: Int,
    val title: String,
    val information: String,
    val informationEN: String,
    val purpose: String,
    val purposeEN: String,
    val place: String,
    val placeEN: String,
    val company: String,
    val collect: String,
    val collectEN: String,
    val website: String,
    val link: String
)
