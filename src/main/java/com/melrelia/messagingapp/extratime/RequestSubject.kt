/*
 * What a block screen concerns, flattened into a target map for requests.
 */
package com.melrelia.messagingapp.extratime

/**
 * The thing a block screen is about.
 */
data class RequestSubject(
    val kind: String,
    val packageName: String? = null,
    val categoryId: String? = null,
    val label: String,
    val blockingReasons: List<String>,
    val domain: String? = null,
) {
    /**
     * Null identifiers are left out, and the label is cut to 80 characters, e.g. a 100-character
     * label sends only its first 80.
     */
    fun target(): Map<String, String> = buildMap {
        packageName?.let { put("package", it) }
        domain?.let { put("domain", it) }
        categoryId?.let { put("category_id", it) }
        put("label", label.take(80))
    }
}
