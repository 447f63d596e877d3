/*
 * Builds a breadcrumb trail from location history, passing System.currentTimeMillis() alongside
 * it.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.LocationHistoryDto

suspend fun buildBreadcrumbs(body: List<LocationHistoryDto>): BreadcrumbTrail =
    Breadcrumbs.build(body, System.currentTimeMillis())
