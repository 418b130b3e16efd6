package dk.alrino.cachedb;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's dialog builder: an AppCompat AlertDialog.Builder with the app's dialog theme overlay
 * (R.style.Widget_CacheDB_AlertDialog). Buttons, list rows and colours come from that style, so
 * every dialog looks the same without styling code at the call sites.
 */
final class AppDialogBuilder extends AlertDialog.Builder {

    AppDialogBuilder(Context context) {
        super(context, R.style.Widget_CacheDB_AlertDialog);
    }
}
