package com.melrelia.messagingapp.support

data class SupportFaqDto(
    val id: String,
    val category: String?,
    val question: String?,
    val answer: String?,
)
