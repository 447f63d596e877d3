/*
 * Three battery severity levels, declared from least to most severe.
 */
package com.melrelia.messagingapp.components

enum class BatteryLevel { NORMAL, LOW, CRITICAL }
