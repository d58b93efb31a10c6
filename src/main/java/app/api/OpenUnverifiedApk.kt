package app.api

import android.content.Context

/** Открывает скачанный APK без проверки хеша. */
class OpenUnverifiedApk(
  val host: DownloadHost,
  val context: Context,
  val id: Long,
) : () -> Unit {
  /**
   * Opens the file whatever its hash, wrapped as a plain callback.
   */
  override fun invoke() {
    host.openDownloadedApk(context, id)
  }
}
