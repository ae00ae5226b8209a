/*
 * Drives the ringtone, alarm and notification-sound entries of the Audio377234 screen's context
 * menu, and SetRingtoneService directly, under Robolectric, and checks what they leave behind. A
 * provider under the media authority records each inserted row and returns numbered URIs. A local
 * broadcast receiver records the short names of the RINGTONE_SET and ERROR actions in arrival
 * order. The tests check the system default sound URI, the file copied into the public folder and
 * the flags on the inserted row. Where the action is refused, they check the dialog, the toast or
 * the settings request instead.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set as ringtone / notification / alarm sound (context menu groups 1-3) and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The common prefix of the service's action names and extra keys. The receiver strips it, so a
     * list holding one RINGTONE_SET prints as "[RINGTONE_SET]".
     */
    private static final String P = "com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.";

    private final Host host = new Host();
    /**
     * Broadcast actions without the prefix, in the order received. Tests compare its toString, so
     * an extra or repeated broadcast also fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** The MediaStore as far as the service needs it: rows typed audio/mpeg (else the platform ignores them). */
    public static class Media extends ContentProvider {
        /**
         * Static because the platform, not the test, creates the provider instance. That is why
         * device() clears both lists before each test.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static final List<Uri> uris = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * The returned id is the 1-based row count, so the first insert returns the given URI with
         * /1 appended. Tests read uris.get(0) as the URI the service must make the default.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(rows.size() - 1);
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void device() {
        // The lists are static and outlive a test. Without clearing them, get(0) could return a
        // row from an earlier test.
        Media.rows.clear();
        Media.uris.clear();
        // Registers the provider under MediaStore's authority, so the service's inserts reach
        // Media.insert.
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Gives the service everything it needs up front: mounted external storage, a GSM phone,
        // write-storage permission and the WRITE_SETTINGS app-op. A test that wants a refusal
        // turns one of these back off.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // The receiver is registered with LocalBroadcastManager, so it sees only broadcasts sent
        // in-process through that manager, not system-wide ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @Test
    public void ringtoneFromTheContextMenuBecomesTheDefault() throws IOException {
        Activity activity = open();
        TrackInfoTest.contextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        // The assertions below assume at least one broadcast has arrived by the time waitFor
        // returns.
        host.waitFor(() -> !broadcasts.isEmpty());
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        assertEquals(Media.uris.get(0),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "audio_track_1.mp3");
        // The copy must equal the asset exactly, and the DATA column must hold that copy's
        // absolute path.
        assertArrayEquals(asset("audio_track_1.mp3"), Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), Media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(Media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    /**
     * Row 1 is the second track, so its copy is named audio_track_2.mp3. Only the alarm default is
     * set; the ringtone default stays null.
     */
    @Test
    public void alarmSoundGoesToTheAlarmsFolderAndDefault() {
        Activity activity = open();
        TrackInfoTest.contextMenu(activity, 1, R.string.audio_context_menu_alarm_sound);
        host.waitFor(() -> !broadcasts.isEmpty());
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        assertEquals(Media.uris.get(0),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "audio_track_2.mp3").isFile());
        assertTrue(Media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(Media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void withoutWriteSettingsTheExplanationLeadsToTheSystemScreen() {
        // With the app-op set to MODE_ERRORED, picking the entry shows an explanation dialog
        // instead of starting the service.
        allowWriteSettings(false);
        Activity activity = open();
        TrackInfoTest.contextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        host.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The positive button must start the system write-settings screen for a result, with a
        // package: URI naming this app.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), request.intent.getDataString());
        assertNull("nothing set yet", shadowOf(host.app).peekNextStartedService());

        // The user allows it on the system screen and comes back: the ringtone is set
        allowWriteSettings(true);
        // Returning RESULT_OK from that screen after granting the app-op is enough to make the
        // screen carry on and set the ringtone.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.waitFor(() -> !broadcasts.isEmpty());
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void failuresEndInErrorOrAToast() {
        // a missing asset: ERROR, nothing made the default
        Intent intent = new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("missing.mp3", "Gone", "", AudioItem.TrackType.ASSET))
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts the service directly with a type and an item whose asset does not exist. The
        // expected result is a single ERROR, no default and no inserted row.
        host.app.startService(intent);
        host.waitFor(() -> !broadcasts.isEmpty());
        assertEquals("[ERROR]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(Media.rows.isEmpty());

        // a live stream (row 2 of the expanded list) is refused by the screen with its toast
        Activity activity = open();
        TrackInfoTest.contextMenu(activity, 2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
        // The refusal happens on the screen, before any service is started.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private Activity open() {
        Activity activity = Robolectric.buildActivity(Audio377234.class).setup().get();
        host.run();
        return activity;
    }

    /**
     * MODE_ALLOWED or MODE_ERRORED for this process's uid and package decides whether the screen
     * treats WRITE_SETTINGS as granted.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = host.app.getAssets().open(name)) {
            // InputStream.readAllBytes requires Java 9 or later.
            return in.readAllBytes();
        }
    }
}
