package cloud.ixmerio.sdk.common.extension

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.util.TypedValue

/** This many dp in pixels. */
fun Int.toPx(context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics)

fun Activity.screenWidth(): Int = resources.displayMetrics.widthPixels

/** A screen whose shorter side is at least 600dp. */
fun Context.isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

/** This app's PackageInfo. */
@Suppress("DEPRECATION")
fun Context.getPackageInfo(): PackageInfo = packageManager.getPackageInfo(packageName, 0)
