/*
 * Tests the context menu's three sound-setting entries end to end. A local HTTP server serves
 * TONE, and a local broadcast receiver keeps the last result or error from SetRingtoneService.
 * set() picks a menu entry and then runs the started service intents by hand, because Robolectric
 * only records them. Each check reads back the system default for the sound type and compares the
 * bytes behind its URI with the expected sound. ok() and answer() handle the permission prompt,
 * the rationale dialog and the settings screen in the order a user meets them. The field broadcast
 * stays null until a broadcast arrives, and the refusal checks rely on that.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;

/** From the context menu a track becomes the ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Body served for /audio/tone.ogg; assertSetTo compares the stored sound with these bytes, so
     * a downloaded file track must come back byte for byte equal.
     */
    static final byte[] TONE = { 'O', 'g', 'g', 'S', 1, 2, 3 };
    /**
     * Granted up front in most tests; storagePermissionIsAskedFor leaves it ungranted so the
     * prompt appears.
     */
    static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Last intent the receiver from setUp got, success or error alike; null means nothing was
     * broadcast in this test.
     */
    private Intent broadcast;
    private HttpServer server;
    private Audio539492 activity;

    @Before
    public void setUp() throws Exception {
        // Mounted storage is needed to set a sound;
        // refusesLiveStreamPhonelessRingtoneAndMissingStorage later switches it to removed to
        // reach the failure toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/audio/tone.ogg", exchange -> {
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.start();
        // Both the success and the error action go to one receiver, so broadcast holds whichever
        // arrived last.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast = intent;
            }
        }, filter);
        activity = TrackInfoTest.open();
    }

    @After
    public void tearDown() {
        // A zero delay frees the port at once for the next test's setUp.
        server.stop(0);
        // Clears the playlist set through AudioService's static setter so the next test does not
        // start with this one's tracks.
        AudioService.setPlaylist(null);
    }

    /** Picks a row's context menu entry, then runs the SetRingtoneService intents started, as a device would. */
    private void set(int row, String entry) {
        TrackInfoTest.pick(activity, row, entry);
        runService();
    }

    private void runService() {
        // Drains every recorded start; only SetRingtoneService intents are handled, each on a
        // freshly built instance and synchronously through onHandleIntent, and the rest are
        // dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
            }
        }
        // Runs main-looper work so the service's local broadcast reaches the receiver before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSetTo(byte[] sound, int type) throws Exception {
        // The last broadcast must be the success action; an earlier success followed by an error
        // fails here.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcast.getAction());
        // The default for the given type must be the very URI the broadcast reports, and the
        // content behind it must equal the expected bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertEquals(broadcast.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI), uri.toString());
        assertArrayEquals(sound, readAll(app.getContentResolver().openInputStream(uri)));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // Closes the stream whether reading succeeds or throws.
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    /** Answers OK to the dialog shown. */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, such as a new permission request or a
        // started activity, before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the storage permission prompt; the answer comes back as on a device. */
    private void answer(boolean grant) {
        // Takes the names and request code from the prompt the activity last raised, so the answer
        // matches what was asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Granting on the app as well means later permission checks also see it, not only the
            // result delivered to the activity.
            shadowOf(app).grantPermissions(STORAGE);
        }
        // 0 and -1 are the values of PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, put
        // under the framework's own keys for a permission result.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { grant ? 0 : -1 });
        // The framework's permission-request prefix routes this result to
        // onRequestPermissionsResult, as on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    @Test
    public void eachKindIsSetWithPermissionsGranted() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Row 0 is expected to resolve to this shipped asset, so its bytes are what the first two
        // sets must store.
        byte[] chime = readAll(app.getAssets().open("chime.ogg"));
        set(0, "Set as ringtone");
        assertSetTo(chime, RingtoneManager.TYPE_RINGTONE);
        set(0, "Set as notification sound");
        assertSetTo(chime, RingtoneManager.TYPE_NOTIFICATION);
        // A file track is downloaded
        set(1, "Set as alarm sound");
        assertSetTo(TONE, RingtoneManager.TYPE_ALARM);

        // With the context gone the server answers 404, so the download fails and the error
        // message names the status and the URL.
        server.removeContext("/audio/tone.ogg");
        set(1, "Set as ringtone");
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcast.getAction());
        assertEquals("Unable to set the ringtone: HTTP 404 for http://localhost:8765/audio/tone.ogg",
                broadcast.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
    }

    @Test
    public void storagePermissionIsAskedFor() throws Exception {
        set(0, "Set as notification sound");
        // Without the grant the entry asks for storage instead of setting anything; the test
        // expects request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(false);
        runService();
        // A refusal ends the flow: after running any started services, still nothing was
        // broadcast.
        assertNull(broadcast);

        // With the rationale: the explanation first, its OK asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        set(0, "Set as notification sound");
        ok();
        // The second prompt, raised by the explanation's OK, is the one answered with a grant.
        answer(true);
        runService();
        assertSetTo(readAll(app.getAssets().open("chime.ogg")), RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void writeSettingsGoesThroughTheSettingsScreen() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for the write-settings op makes the app unable to change system settings,
        // so the entry first shows a dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        set(1, "Set as alarm sound");
        ok();
        // OK on that dialog is expected to open the system write-settings screen for this package,
        // started for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.beldaria.hm", settings.intent.getDataString());

        // Allowing the op before the result comes back stands for the user switching it on; the
        // activity then goes on to start the service.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        runService();
        assertSetTo(TONE, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void refusesLiveStreamPhonelessRingtoneAndMissingStorage() {
        shadowOf(app).grantPermissions(STORAGE);
        set(2, "Set as ringtone");
        // Row 2 is a live stream, which is refused with a toast instead of being set.
        assertEquals("A live stream can't be set as your ringtone", ShadowToast.getTextOfLatestToast());

        // With no phone type, picking the ringtone entry from the menu must fail; a hand-made item
        // with id 0 in group 1 still reaches the handler, which answers with a toast.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TrackInfoTest.pick(activity, 0, "Set as ringtone"));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it can't set a ringtone", ShadowToast.getTextOfLatestToast());

        // With storage removed the entry answers with a toast naming the failure, and no broadcast
        // follows even after running any started services.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        set(0, "Set as notification sound");
        assertEquals("Unable to set your notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        runService();
        assertNull(broadcast);
    }
}
