package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** The account as user/info gives it; is_verified is 1 while the user holds a plan. */
@Keep
data class UserAccount(
    val email: String,
    @SerializedName("is_verified") val isVerified: Int,
    val transfer_enable: Long,
    val u: Long,
    val d: Long,
    val expired_at: Long?,
    val plan_id: Int?
)

@Keep
data class UserAccountEntity(val data: UserAccount)

/** What MainActivity shows in the drawer header. */
data class UserInfoModel(val info: UserAccount, val transfer_round: Long, val expiredAt: Long, val planId: Int, val u: Long)

data class SubscribeKeyInfo(val userSubKey: String)

@Keep
data class NeedUpdateInfo(
    @SerializedName("need_update") val needUpdate: Int,
    @SerializedName("version_number") val versionNumber: String?,
    @SerializedName("version_describe") val versionDescribe: String?,
    @SerializedName("down_url") val downUrl: String?
)

@Keep
data class NeedUpdateEntity(val data: NeedUpdateInfo)
