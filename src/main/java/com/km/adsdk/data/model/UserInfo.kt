/*
 * A logged-in user's id with its access and refresh tokens, each of them nullable.
 */
package com.km.adsdk.data.model

data class UserInfo(
    val userId: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null
)
