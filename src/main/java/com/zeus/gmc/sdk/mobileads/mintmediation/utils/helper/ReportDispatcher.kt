/*
 * Posts one report per dispatch call to the LR URL of the config cached under the key Config. It
 * removes the report text from ReportCache only after a 2xx answer. dispatch itself never adds to
 * ReportCache, so the removal only affects an entry holding the same text. Requests go through the
 * HttpRequests builder with 10-second connect and read timeouts, and refusals and failures are
 * only logged.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ByteArrayBody
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequests
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse
import org.json.JSONObject

/**
 * Sends LR reports to the LR URL of the cached config; a delivered report leaves ReportCache.
 * Without a config or an LR URL the report stays in the cache.
 */
object ReportDispatcher {
    private const val TAG = "ReportDispatcher"
    private const val TIMEOUT_MS = 10000

    fun dispatch(reportType: Int, report: JSONObject) {
        val url = CacheManager.getInstance().get("Config", InitConfig::class.java)?.lrUrl
        if (url.isNullOrEmpty()) {
            MLog.d(TAG, "no LR url, report type $reportType kept")
            return
        }
        // Serialized once so that the same text is both sent and passed to ReportCache.remove,
        // which matches by string equality.
        val body = report.toString()
        HttpRequests.postRequestBuilder()
            .url(url)
            .body(ByteArrayBody(body.toByteArray(Charsets.UTF_8)))
            .connectTimeout(TIMEOUT_MS)
            .readTimeout(TIMEOUT_MS)
            .build()
            .performRequest(object : HttpRequest.RequestCallback {
                override fun onResponse(response: NetworkResponse) {
                    // Any code from 200 to 299 counts as delivered; e.g. 204 removes the report,
                    // while 302 or 500 leaves it cached and logs the code.
                    if (response.code in 200..299) {
                        ReportCache.remove(body)
                    } else {
                        MLog.e(TAG, "report type $reportType refused: ${response.code}")
                    }
                    IoUtils.closeQuietly(response)
                }

                // No retry and no cache change here, so the report stays cached.
                override fun onRequestFailed(error: Error) {
                    MLog.e(TAG, "report type $reportType failed: $error")
                }
            })
    }
}
