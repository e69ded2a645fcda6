/*
 * Sends the file as a file Uri under the generic audio type through the system chooser. The
 * chooser is started for a result, so the activity's onActivityResult receives requestCode.
 */
package com.ixritix.voicerecorder.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Offers a recording file to other apps through the system chooser.
 */
public class ShareHelper {
    private Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void shareFile(String path, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }
}
