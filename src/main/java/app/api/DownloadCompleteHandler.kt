/*
 * Handles a DownloadManager completion id by checking it against the host's pending download,
 * finding the downloaded file and comparing its SHA-256 with the expected hash. On a match, or
 * when no hash is expected, it opens the APK through the host. Otherwise it shows a warning dialog
 * whose install button runs OpenUnverifiedApk.
 */
package app.api

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.security.MessageDigest
import ru.lantetix.app.R

class DownloadCompleteHandler(
  val host: DownloadHost,
  val context: Context,
  val expectedHash: String?,
) : (Long) -> Unit {
  override fun invoke(id: Long) {
    // Other downloads' ids are ignored and leave pendingDownloadId unchanged.
    if (id != host.pendingDownloadId) return
    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val c = dm.query(DownloadManager.Query().setFilterById(id))
    // Yields null when there is no row or the status isn't successful; use closes the cursor in
    // every case.
    val local = c.use { cur ->
      if (!cur.moveToFirst()) return@use null
      val status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      if (status != DownloadManager.STATUS_SUCCESSFUL) return@use null
      cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
    }
    val path = local?.takeIf { it.startsWith("file://") }?.let { Uri.parse(it).path }?.let { File(it) }
    val actualHash = path?.let { sha256Hex(it) }
    // Case is ignored, so an expected "AB12" matches a computed "ab12"; a blank expected hash
    // skips the comparison.
    val ok = expectedHash.isNullOrBlank() ||
      (actualHash != null && actualHash.equals(expectedHash, ignoreCase = true))
    if (ok) {
      if (!expectedHash.isNullOrBlank()) {
        Toast.makeText(context, R.string.detail_hash_ok, Toast.LENGTH_SHORT).show()
      }
      host.openDownloadedApk(context, id)
    } else {
      val expect = expectedHash ?: ""
      val got = actualHash ?: ""
      val openUnverified = OpenUnverifiedApk(host, context, id)
      val act = host.activity()
      // With no live activity, no dialog appears and the APK is not opened.
      if (act != null && !act.isFinishing) {
        AlertDialog.Builder(act)
          .setTitle(act.getText(R.string.dl_err_title))
          .setMessage(
            host.getString(R.string.detail_warn_body) + "\n\n" +
              host.getString(R.string.detail_warn_expect, expect.ifBlank { "—" }) + "\n" +
              host.getString(R.string.detail_warn_got, got.ifBlank { "—" }),
          )
          .setNegativeButton(act.getText(R.string.cancel), null)
          .setPositiveButton(act.getText(R.string.detail_warn_install)) { _, _ ->
            openUnverified()
          }
          .show()
      }
    }
    // The reset runs right after the dialog is shown, not after the user answers.
    host.pendingDownloadId = -1L
  }

  /** SHA-256 файла в hex (для сверки с sha256 релиза из API). Без сторонних либ. */
  private fun sha256Hex(path: File): String? = runCatching {
    val md = MessageDigest.getInstance("SHA-256")
    path.inputStream().use { ins ->
      val buf = ByteArray(1 shl 20)
      var n: Int
      // Reads in 1,048,576-byte chunks until read stops returning a positive count; any I/O
      // failure makes runCatching return null.
      while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters.
    md.digest().joinToString("") { "%02x".format(it) }
  }.getOrNull()
}
