/*
 * Lists every package the PackageManager reports, pairing each package name with its version code
 * read as a Long through PackageInfoCompat.
 */
package app.api

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

data class InstalledApp(
    val packageName: String,
    val versionCode: Long
)

/** Установленные на устройстве пакеты с их versionCode. */
fun loadInstalledApps(context: Context): List<InstalledApp> =
    context.packageManager.getInstalledPackages(0).map { InstalledApp(it.packageName, PackageInfoCompat.getLongVersionCode(it)) }
