/*
 * Names four sort orders: by title in either direction, or by age.
 */
package com.Almeza.securevault

// Enum to track our sorting preference
enum class SortOrder {
    TITLE_ASC,
    TITLE_DESC,
    NEWEST,
    OLDEST
}
