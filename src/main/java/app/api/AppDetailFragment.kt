/*
 * Shows one app's detail screen and installs its newest APK. On view creation it registers a
 * receiver for finished downloads, reads the required "slug" argument, and in the view's lifecycle
 * scope loads the detail and then the review summary. bindDetail fills the views, picks the newest
 * release by versionCode and keeps it in release. The install button enqueues that release with
 * DownloadManager and stores the returned id in pendingDownloadId. When a download finishes, the
 * receiver passes the broadcast id and the kept release's sha256 to DownloadCompleteHandler, along
 * with this fragment as its DownloadHost.
 */
package app.api

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.lantetix.app.R
import storage.AppSummaries

/** Карточка приложения: описание, новейший релиз, установка APK с проверкой SHA-256, отзывы. */
class AppDetailFragment : Fragment(), DownloadHost {

    var detail: AppDetail? = null
    /**
     * The release bindDetail showed, and the one whose sha256 a finished download is checked
     * against. It stays null until bindDetail runs, and also when the app has no releases.
     */
    private var release: ReleaseInfo? = null
    /**
     * -1 means no download is awaited. download() replaces it with each new DownloadManager id, so
     * only the latest tap's id is kept.
     */
    override var pendingDownloadId = -1L

    private val downloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // release is read when the broadcast arrives, so it reflects the last bindDetail. A
            // broadcast without the extra gives -1L.
            DownloadCompleteHandler(this@AppDetailFragment, context, release?.sha256)(
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L),
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_app_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // On Android 13 and later the call takes an export flag, and this receiver is registered
        // as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(downloadComplete, filter, Context.RECEIVER_EXPORTED)
        } else {
            requireContext().registerReceiver(downloadComplete, filter)
        }
        // The !! throws if the fragment was created without a slug argument.
        val slug = requireArguments().getString("slug")!!
        // loadReviewSummary starts only after loadAppDetail returns. Both are cancelled with the
        // view's lifecycle.
        viewLifecycleOwner.lifecycleScope.launch {
            loadAppDetail(slug, view)
            loadReviewSummary(slug)
        }
    }

    override fun onDestroyView() {
        // This matches the registration in onViewCreated. Unregistering a receiver that is not
        // registered throws, so the two calls must stay paired.
        requireContext().unregisterReceiver(downloadComplete)
        super.onDestroyView()
    }

    fun bindDetail(d: AppDetail) {
        val v = requireView()
        v.findViewById<View>(R.id.appdetail_progress).visibility = View.GONE
        v.findViewById<View>(R.id.appdetail_content).visibility = View.VISIBLE
        CardBinder.bindCard(v.findViewById(R.id.detail_card), d.card) {}
        v.findViewById<TextView>(R.id.detail_description).text = d.description
        // The highest versionCode wins whatever the list order. An empty list gives null, which
        // disables install and blanks the version and changelog.
        val newest = d.releases.maxByOrNull { it.versionCode }
        release = newest
        v.findViewById<TextView>(R.id.detail_version).text = newest?.let { getString(R.string.detail_version, it.versionName) }
        v.findViewById<TextView>(R.id.detail_changelog).text = newest?.changelog
        v.findViewById<View>(R.id.detail_install).apply {
            isEnabled = newest != null
            // The listener captures this bind's card and release, so a tap downloads the release
            // on screen.
            setOnClickListener { newest?.let { download(d.card, it) } }
        }
        v.findViewById<CheckBox>(R.id.detail_favorite).apply {
            // The checked state is set before the listener is attached, so restoring it writes
            // nothing to favourites.
            isChecked = AppSummaries.load(context).any { it.slug == d.card.slug }
            setOnCheckedChangeListener { _, checked -> AppSummaries.save(context, d.card, checked) }
        }
    }

    private fun download(card: AppCard, r: ReleaseInfo) {
        val ctx = requireContext()
        // The file goes to the app's external Downloads folder as slug-versionCode.apk, for
        // example notes-11.apk.
        val request = DownloadManager.Request(Uri.parse(r.downloadUrl))
            .setTitle(card.title)
            .setMimeType(APK_TYPE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, "${card.slug}-${r.versionCode}.apk")
        pendingDownloadId = ctx.getSystemService(DownloadManager::class.java).enqueue(request)
    }

    override fun openDownloadedApk(context: Context, id: Long) {
        // If DownloadManager has no URI for the id, it returns without starting anything.
        val uri = context.getSystemService(DownloadManager::class.java).getUriForDownloadedFile(id) ?: return
        // Read permission is granted so the installer can open the content URI.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_TYPE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    override fun activity() = activity

    private companion object {
        const val APK_TYPE = "application/vnd.android.package-archive"
    }
}
