/*
 * Error categories attached to error reports sent to the server; this enum has one entry.
 */
package com.km.adsdk.data.enums

enum class ErrorType {
    PROCEDURE_ERROR
}
