/*
 * An error code and message, sent to the server as an error report.
 */
package com.km.adsdk.data.model.report

data class ErrorReport(val code: Int, val message: String)
