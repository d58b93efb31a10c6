package app.api

import android.content.Context

/** Открывает скачанный APK без проверки хеша. */
class DownloadCleanupAction(
  val host: DownloadHost,
  val context: Context,
  val id: Long,
) : () -> Unit {
  override fun invoke() {
    host.openDownloadedApk(context, id)
  }
}
