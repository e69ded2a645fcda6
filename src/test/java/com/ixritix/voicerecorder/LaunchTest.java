/*
 * Checks that launching the app the way the home screen does reaches the recording screen in its
 * initial state. launch resolves the manifest's launcher activity for a MAIN/LAUNCHER intent
 * limited to this package, builds it, then builds whatever activity it started next. The test
 * therefore follows one hop of routing without naming the launcher class.
 */
package com.ixritix.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.ixritix.voicerecorder.activity.MainActivity;
import com.sheldon.base.voicerecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the manifest's launcher activity as the launcher does and follows its routing. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Limiting the intent to the app's own package keeps the resolution to this app's
        // launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        Activity launcher = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(info.activityInfo.name), main).setup().get();
        // The launcher has to start the next screen during setup; if it started none, next would
        // be null here.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(
                (Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
                .setup().get();
    }

    @Test
    public void launcherRoutesToRecordingScreen() throws Exception {
        Activity screen = launch();
        assertTrue(screen instanceof MainActivity);
        // A fresh recording screen shows the Ready status and MP3 as its default file type.
        assertEquals("Ready", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertEquals("MP3", ((TextView) screen.findViewById(R.id.file_type)).getText().toString());
    }
}
