@file:JvmName("ExtraTimeKt")

package com.melrelia.messagingapp.extratime

/**
 * Map a blocked website to a request subject. A CATEGORY_RULE block with a
 * known category resolves to the `web_category` subject for that category;
 * anything else resolves to a `website` subject for the domain.
 */
fun websiteSubject(
    domain: String,
    category: String?,
    categoryLabel: String?,
    reason: String,
): RequestSubject {
    // A CATEGORY_RULE block without a category falls through to the per-domain website subject.
    if (reason == "CATEGORY_RULE" && category != null) {
        return RequestSubject(
            kind = ExtraTimeKinds.WEB_CATEGORY,
            categoryId = category,
            label = categoryLabel ?: category,
            blockingReasons = listOf(ExtraTimeKinds.WEB_CATEGORY),
        )
    }
    // A ROUTINE reason keeps the routine identifier but still names the domain for parent review.
    return RequestSubject(
        kind = ExtraTimeKinds.WEBSITE,
        label = domain,
        blockingReasons = listOf(if (reason == "ROUTINE") ExtraTimeKinds.ROUTINE else ExtraTimeKinds.WEBSITE),
        domain = domain,
    )
}
