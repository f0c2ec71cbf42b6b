/*
 * Robolectric tests for the ringtone, notification-sound and alarm-sound entries of a track row's
 * context menu. setUp mounts storage, grants the storage permission, and records every local
 * RINGTONE_SET or ERROR broadcast into broadcasts. select long-press-builds the row's menu and
 * picks a group: 1, 2 and 3 are ringtone, notification sound and alarm sound. That pick may show a
 * permission dialog, a toast, or start SetRingtoneService. runService then runs the service on the
 * test thread and turns its one broadcast into the type's new default URI, or null. tearDown
 * clears the shared cache map that the remote-track test installs.
 */
package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evravel.sabyan.mp3.offline.ScreenStartTest.row;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Issue 7: a track becomes the ringtone, notification sound or alarm sound through the row's
 * context menu, the write-settings and storage permissions, and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    /**
     * Shared start of the service's action names and extra keys; the tests append RINGTONE_SET,
     * ERROR, RINGTONE_TYPE, AUDIO_FOLDER and AUDIO_ITEM.
     */
    private static final String PREFIX = "com.evravel.sabyan.mp3.offline.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order since setUp; runService expects exactly one new entry per service
     * run, and the tests compare the whole list at the end.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Mounted storage and a granted storage permission are the baseline; the failure tests
        // deny or unmount afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Registered on the application's LocalBroadcastManager so the service's local broadcasts
        // reach this list; runService idles the main looper before counting them.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Drops the cache map stored under audio_cache.dat, so a map put in by one test cannot
        // serve a track in the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void bundledTrackBecomesTheDefaultOfEachType() throws Exception {
        Audio617692 screen = ScreenStartTest.start(Audio617692.class);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] labels = {"ringtone", "notification sound", "alarm sound"};
        byte[] asset = read(app.getAssets().open("audio/track01.mp3"));
        // Index i picks group i + 1 on row 0 and the matching folders[i], flags[i] and labels[i];
        // e.g. i = 2 is group 3, the alarms folder, IS_ALARM and "alarm sound".
        for (int i = 0; i < 3; i++) {
            select(screen, 0, i + 1);
            // A non-null URI means the run broadcast RINGTONE_SET and the type now has a default.
            Uri entry = runService(shadowOf(app).getNextStartedService());
            assertNotNull(entry);
            assertEquals(screen.getString(R.string.sound_set, labels[i]), ShadowToast.getTextOfLatestToast());
            // The new media entry holds exactly the bytes of the bundled asset audio/track01.mp3.
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(entry)));
            // The latest insert on the content resolver is the media row this run created.
            ContentValues values = lastInsert().getContentValues();
            // The relative path is the standard folder name plus "/", e.g. the ringtones folder
            // for i = 0.
            assertEquals(folders[i] + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("track01.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Morning Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(values.getAsBoolean(flags[i]));
        }
        // Three runs, each with one RINGTONE_SET and no ERROR.
        assertEquals(Collections.nCopies(3, PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void withoutPermissionsTheActionWaitsForBothGrants() {
        // Write-settings app op refused and storage denied, so both grants must be obtained before
        // anything starts.
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(STORAGE);
        Audio617692 screen = ScreenStartTest.start(Audio617692.class);
        // Row 1, group 2: the notification sound for the second track, which the started intent
        // later shows to be "Evening Tone".
        select(screen, 1, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the system write-settings screen with request code 50.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // The result comes back RESULT_CANCELED, but the app op is now allowed; the test expects
        // the screen to go on to the storage request anyway, so the op, not the result code,
        // decides.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // No service starts while storage is still missing.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(STORAGE);
        // The callback is called directly with the request's own code and permissions.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The pending action then resumes: the started intent carries the notification type, the
        // folder "audio" and the chosen track.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        assertEquals("audio", started.getStringExtra(PREFIX + "AUDIO_FOLDER"));
        assertEquals("Evening Tone", ((AudioItem) started.getParcelableExtra(PREFIX + "AUDIO_ITEM")).title);
    }

    @Test
    public void cancelOrRefusalDropsTheAction() {
        allowWriteSettings(false);
        Audio617692 screen = ScreenStartTest.start(Audio617692.class);
        select(screen, 0, 3);
        // The negative button drops the action, so a later result for request 50, even RESULT_OK
        // with the op allowed, opens no further settings screen.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        allowWriteSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // With write settings now allowed only storage is missing, so the same pick goes straight
        // to the storage request; a refusal leaves no service started.
        shadowOf(app).denyPermissions(STORAGE);
        select(screen, 0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unusableTrackOrDeviceOnlyShowsItsToast() {
        // The online screen loads its tracks from the content server; the finally block stops it
        // even if an assert fails.
        ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT);
        server.start();
        try {
            Audio617693 online = ScreenStartTest.start(Audio617693.class);
            // Row 1 of the online screen is a live stream, so picking notification sound only
            // shows the live-stream toast.
            select(online, 1, 2);
            assertEquals(online.getString(R.string.unable_to_set_live_stream,
                    online.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }

        Audio617692 screen = ScreenStartTest.start(Audio617692.class);
        // The item is taken while the device still has a phone type, so it can be selected after
        // the menu stops offering it.
        MenuItem ringtone = entry(screen, 0, 1);
        assertNotNull(ringtone);
        // With PHONE_TYPE_NONE a freshly built menu no longer has a ringtone entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(screen, 0, 1));
        // Selecting the stale item still reaches the handler, which answers with the Wi-Fi toast
        // instead of setting anything.
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the alarm pick only shows the no-storage toast naming "alarm
        // sound".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void remoteTrackIsTakenFromTheAudioCacheOrFails() throws Exception {
        // The key the cache map is filled under below; the test expects it to be row 0's track on
        // the online screen.
        String uri = "http://localhost:8765/audio/morning.wav";
        ContentServer server = new ContentServer(8765);
        server.start();
        // The server is stopped after the screen has its list, so the first run cannot fetch the
        // track and, with no cache entry, broadcasts ERROR.
        Audio617693 screen = ScreenStartTest.start(Audio617693.class);
        server.stop();
        select(screen, 0, 2);
        assertNull(runService(shadowOf(app).getNextStartedService()));
        assertEquals(screen.getString(R.string.unable_to_set_sound, "notification sound"),
                ShadowToast.getTextOfLatestToast());

        // A downloaded copy of the track: a small file in the cache dir, marked DOWNLOADED for the
        // URI, so the second run copies it instead of fetching.
        File cached = new File(app.getCacheDir(), "123_morning.wav");
        byte[] audio = {'R', 'I', 'F', 'F', 1, 2, 3};
        Files.write(cached.toPath(), audio);
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setPath(uri, cached.getAbsolutePath());
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        select(screen, 0, 2);
        Uri entry = runService(shadowOf(app).getNextStartedService());
        // The entry's bytes are the cached file's bytes, showing the cache was used.
        assertArrayEquals(audio, read(app.getContentResolver().openInputStream(entry)));
        // The failed run and then the cached run, in that order.
        assertEquals(Arrays.asList(PREFIX + "ERROR", PREFIX + "RINGTONE_SET"), broadcasts);
    }

    // Runs the started SetRingtoneService; returns the default the type now has, or null on ERROR.
    private Uri runService(Intent intent) {
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        int before = broadcasts.size();
        // The service is created and its intent handled on this thread, so the copy and the
        // broadcast are posted before the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling delivers the posted broadcast and any toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, broadcasts.size());
        // Any action other than RINGTONE_SET, i.e. ERROR, is reported as null.
        if (!broadcasts.get(before).equals(PREFIX + "RINGTONE_SET")) {
            return null;
        }
        // The type comes from the intent's own extra, so the URI read is the default for the type
        // just set.
        return RingtoneManager.getActualDefaultRingtoneUri(app,
                intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
    }

    private ShadowContentResolver.InsertStatement lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        // Fails with an index error if no insert has been made yet.
        return inserts.get(inserts.size() - 1);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED makes it
        // refused.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the button's handler and anything it posts run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            // The stream is closed in finally even if reading fails.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    // The row's context menu entry of the group, as a long press builds it; null if not offered.
    private static MenuItem entry(Activity screen, int position, int group) {
        // Builds the menu as a long press would, by calling the row's createContextMenu, then
        // returns the first item whose group id matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The position must be an existing row, as row returns null past the last one.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void select(Activity screen, int position, int group) {
        MenuItem item = entry(screen, position, group);
        // Fails with the group number in the message when the row offers no such entry.
        assertNotNull("menu group " + group, item);
        screen.onContextItemSelected(item);
        // Idles so dialogs, toasts and other work posted by the handler are in place before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
