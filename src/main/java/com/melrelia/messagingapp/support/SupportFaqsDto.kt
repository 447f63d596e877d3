package com.melrelia.messagingapp.support

data class SupportFaqsDto(val faqs: List<SupportFaqDto>?)
