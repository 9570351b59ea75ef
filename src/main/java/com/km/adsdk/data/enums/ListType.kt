package com.km.adsdk.data.enums

/** The kind of login: COLD at start-up, HOT on return to the foreground. */
enum class ListType {
    COLD,
    HOT
}
