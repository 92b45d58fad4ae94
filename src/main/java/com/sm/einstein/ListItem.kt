/*
 * Holds one list row: drawable resource ID, title text and category.
 */
package com.sm.einstein

data class ListItem(
    var image_id:Int,
    var titleText: String,
    var cat:Int
)
