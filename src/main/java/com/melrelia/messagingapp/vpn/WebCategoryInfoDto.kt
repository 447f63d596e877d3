/*
 * One entry of WebCategoriesDto; description may be null and defaultBlocked is false unless set.
 */
package com.melrelia.messagingapp.vpn

data class WebCategoryInfoDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val defaultBlocked: Boolean = false,
)
