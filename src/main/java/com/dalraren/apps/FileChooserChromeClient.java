/*
 * Handles a web page's file-input request by opening the system image picker and routing the
 * result back through the activity. The WebView callback is parked in the activity's
 * pendingPhotoSelection field. The activity's onActivityResult completes it when the picker
 * returns under SELECT_PROFILE_PHOTO. If no picker app exists, the callback is answered with null
 * at once.
 */
package com.dalraren.apps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

class FileChooserChromeClient extends WebChromeClient {
    final MainActivity activity;

    FileChooserChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // An earlier request that is still open is answered with null first, because the activity
        // holds only one parked callback.
        if (activity.pendingPhotoSelection != null) {
            activity.pendingPhotoSelection.onReceiveValue(null);
        }
        activity.pendingPhotoSelection = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        try {
            activity.startActivityForResult(
                    Intent.createChooser(intent, "Elegir foto de perfil"),
                    MainActivity.SELECT_PROFILE_PHOTO
            );
        } catch (ActivityNotFoundException ignored) {
            activity.pendingPhotoSelection = null;
            filePathCallback.onReceiveValue(null);
            Toast.makeText(
                    activity,
                    "No se pudo abrir la galería del dispositivo.",
                    Toast.LENGTH_LONG
            ).show();
        }
        return true;
    }
}
