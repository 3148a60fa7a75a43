/*
 * Holds the result of comparing a manifest build with the running build.
 */
package com.melmenix.dinoxwear.update

data class WearUpdateDecision(
    val hasUpdate: Boolean,
    val isForceRequired: Boolean,
    val canCompare: Boolean
)
