package com.melrelia.messagingapp.vpn

/** The web-filter categories with their names, descriptions and
 *  default blocking. */
data class WebCategoriesDto(
    val categories: List<WebCategoryInfoDto> = emptyList(),
)
