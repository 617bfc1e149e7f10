/*
 * Describes one version and update record; every field is nullable, and versionCode defaults to 0
 * when it is left out.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class and its members.
 */
@Keep
data class VersionsInfo(
    val updateAddress: String?,
    val versionIntroduction: String?,
    val versionId: String?,
    val versionCode: Int? = 0,
    val userId: String?,
    val productLine: String?,
    val systemType: String?,
    val terminalType: String?,
    val code: String?,
    val versionTime: String?,
    val forcedLogin: String?,
    val status: String?,
    val htmlText: String?,
    val forcedFlag : Int?,//是否强制//1是 0否
    val title: String?,//标题
    val btnTitle : String?,//按钮文案
    val content: String?,//内容
    val show: Int?,//是否显示
    val baseUrl: String?//新的地址
)
