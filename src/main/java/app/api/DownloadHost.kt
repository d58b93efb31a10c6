package app.api

import android.app.Activity
import android.content.Context

/** Экран, который скачивает APK и открывает его после проверки (см. DownloadCompleteHandler). */
interface DownloadHost {
    var pendingDownloadId: Long

    fun openDownloadedApk(context: Context, id: Long)

    fun activity(): Activity?

    fun getString(id: Int): String

    fun getString(id: Int, vararg args: Any?): String
}
