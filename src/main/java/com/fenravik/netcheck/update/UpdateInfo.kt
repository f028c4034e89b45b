/*
 * Immutable value holding a version code, name, APK URL and nullable changelog.
 */
package com.fenravik.netcheck.update

/**
 * As a data class, instances compare equal when all four fields match.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String?,
)
