/*
 * Robolectric tests for the main screen: launching through StartApp, permissions and switching
 * Bluetooth on, scanning for packs, choosing the language, connecting and disconnecting from a
 * list row, and leaving with Back. The static helpers here are shared with BatteryScreensTest,
 * where connect is the entry point of every screen test. Permission dialogs are answered by
 * handing the activity a result for the intent it started, and started screens are checked by
 * popping the intent the shadow queued, so each check consumes what it reads.
 */
package com.pelvitix.battery.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitix.battery.host.BatteryPack;
import com.pelvitix.battery.host.StartApp;
import com.pelvitix.battery.main.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyBatteryActivityTest {
    /**
     * These are granted together by launchWithPermissions and the scan tests, so that a scan runs
     * without a permission dialog.
     */
    static final String[] SCAN_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_PRIVILEGED, Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void english() {
        Config.setCurLanguage(Config.ENGLISH_CHOICE);
    }

    /**
     * Runs only the main-looper tasks that are due now, without moving the clock, so delayed tasks
     * such as the end of a scan wait for a clock advance.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row at position as the list draws it. */
    static View row(Activity activity, int position) {
        // getView with a null convertView builds a fresh row from the adapter's current data and
        // language, so the texts reflect the state at the moment of the call.
        ListView list = activity.findViewById(R.id.lstv_devList);
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    /** The user answers the permission dialog that is open. */
    static void answerPermissionDialog(Activity activity, int result) {
        // The permission request arrives as an intent started for a result; every name it carries
        // is sent back with the same result, so one call grants or denies all the permissions the
        // dialog asked for.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The class name of the screen the activity started last, or null. */
    static String startedScreen(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so a second call returns the
        // next one or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    static Activity launchWithPermissions() throws Exception {
        // Storage is granted alongside the scan permissions before launch, so the app has nothing
        // to ask for at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return StartApp.launch(true).get();
    }

    /** Taps the scan area and lets each pack advertise. */
    static void scan(Activity activity, BatteryPack... packs) {
        // The scan is started before the packs advertise, and idle lets the activity handle the
        // advertisements before the caller reads the list.
        activity.findViewById(R.id.rlScan).performClick();
        for (BatteryPack pack : packs) {
            pack.advertise();
        }
        idle();
    }

    /** Starts the app, finds the pack and connects to it. */
    static Activity connect(BatteryPack pack) throws Exception {
        Activity activity = launchWithPermissions();
        scan(activity, pack);
        // Only this pack advertises, so it is row 0.
        row(activity, 0).findViewById(R.id.tvConnectStatus).performClick();
        idle();
        return activity;
    }

    private static List<String> listedNames(Activity activity) {
        ListView list = activity.findViewById(R.id.lstv_devList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(rowText(activity, i, R.id.txtv_name));
        }
        return names;
    }

    private static boolean scanAnimationRunning(Activity activity) {
        // The scan icon's background is expected to be an AnimationDrawable, and it runs while a
        // scan is in progress.
        return ((AnimationDrawable) activity.findViewById(R.id.ivScanStatus).getBackground()).isRunning();
    }

    /**
     * Even without permissions granted, the screen shows its English texts and the version line,
     * and it has placed the BLE service in ServiceKeeper.
     */
    @Test
    public void startShowsMainScreenAndBindsService() throws Exception {
        Activity activity = StartApp.launch(true).get();

        assertEquals("All devices", text(activity, R.id.tvBatteryTitle));
        assertEquals("Version:1.0", text(activity, R.id.tvVersionInfo));
        assertEquals("Start scan", text(activity, R.id.tvScan));
        assertNotNull(ServiceKeeper.getBleService());
    }

    @Test
    public void startTurnsBluetoothOnAndAsksStorageThenBluetoothPermissions() throws Exception {
        // Launched with false, the adapter must be enabled afterwards; the first request is code
        // 11000 and, once storage is granted, the next one is 12000, so storage is asked for
        // before Bluetooth.
        Activity activity = StartApp.launch(false).get();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(11000, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The storage grant is recorded in the application as well as in the dialog answer, so any
        // later permission check by the activity also sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermissionDialog(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(12000, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void scanListsBatteriesInOrderAndStopsAnimationAtItsEnd() throws Exception {
        Activity activity = launchWithPermissions();
        // Eight packs advertise: one name does not start with SLPO, and two packs are built with
        // false.
        scan(activity, new BatteryPack("SLPO20N1", "00:11:22:33:44:01", true),
                new BatteryPack("HEADSET", "00:11:22:33:44:09", true),
                new BatteryPack("SLPO10N7", "00:11:22:33:44:02", true),
                new BatteryPack("SLPO15N3", "00:11:22:33:44:03", true),
                new BatteryPack("SLPO15N1", "00:11:22:33:44:04", true),
                new BatteryPack("SLPO15NX", "00:11:22:33:44:05", true),
                new BatteryPack("SLPO103", "00:11:22:33:44:06", false),
                new BatteryPack("SLPO101", "00:11:22:33:44:07", false));

        // The expected order is neither the advertising order nor plain string order: the two
        // packs built with false come first, SLPO15NX comes last although it sorts before
        // SLPO20N1, and HEADSET is not listed.
        assertEquals(Arrays.asList("SLPO101", "SLPO103", "SLPO10N7", "SLPO15N1", "SLPO15N3", "SLPO20N1", "SLPO15NX"),
                listedNames(activity));
        // Row 2 shows the address of SLPO10N7, so each address moves with its name when the list
        // is reordered.
        assertEquals("00:11:22:33:44:02", rowText(activity, 2, R.id.txtv_address));
        assertTrue(scanAnimationRunning(activity));

        // Ten seconds of clock are enough for the scan to end and its animation to stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(scanAnimationRunning(activity));
    }

    /**
     * Denying the permissions shows a toast; a scan tap then makes a request with code 13000, and
     * no pack is listed until that request is granted.
     */
    @Test
    public void scanWaitsForPermissionsAndClearsTheOldList() throws Exception {
        Activity activity = StartApp.launch(true).get();
        BatteryPack pack = new BatteryPack("SLPO15N3", "00:11:22:33:44:03", true);
        answerPermissionDialog(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Please allow the storage and Bluetooth permissions", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.rlScan).performClick();
        assertEquals(13000, shadowOf(activity).getLastRequestedPermission().requestCode);
        pack.advertise();
        idle();
        // An advertisement while the request is still open adds no row, and neither does one after
        // a second denial.
        assertEquals(0, ((ListView) activity.findViewById(R.id.lstv_devList)).getAdapter().getCount());
        answerPermissionDialog(activity, PackageManager.PERMISSION_DENIED);
        pack.advertise();
        idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.lstv_devList)).getAdapter().getCount());

        // After the grant, the same advertisement produces exactly one row.
        activity.findViewById(R.id.rlScan).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN_PERMISSIONS);
        answerPermissionDialog(activity, PackageManager.PERMISSION_GRANTED);
        pack.advertise();
        idle();
        assertEquals(Arrays.asList("SLPO15N3"), listedNames(activity));
    }

    @Test
    public void bluetoothTurningOnChecksLocationThenScans() throws Exception {
        // A Bluetooth state broadcast, even without its state extras, makes the screen show a
        // toast and request location; granting that request starts a scan without any tap.
        Activity activity = launchWithPermissions();

        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals("Bluetooth opened", ShadowToast.getTextOfLatestToast());
        assertEquals(MyBatteryActivity.REQUEST_CODE_ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);

        answerPermissionDialog(activity, PackageManager.PERMISSION_GRANTED);
        new BatteryPack("SLPO10N7", "00:11:22:33:44:02", true).advertise();
        idle();
        assertEquals(Arrays.asList("SLPO10N7"), listedNames(activity));
        assertTrue(scanAnimationRunning(activity));
    }

    @Test
    public void germanSwitchesTextsIsKeptAndEnglishSwitchesBack() throws Exception {
        Activity activity = launchWithPermissions();
        scan(activity, new BatteryPack("SLPO10N7", "00:11:22:33:44:02", true));

        ((CheckBox) activity.findViewById(R.id.cbCheckGerman)).setChecked(true);
        // Checking German unchecks English and retranslates the title, the scan text and the row
        // already in the list, and it stores the choice in Config.
        assertFalse(((CheckBox) activity.findViewById(R.id.cbCheckEnglish)).isChecked());
        assertEquals("Alle Geräte", text(activity, R.id.tvBatteryTitle));
        assertEquals("Suche starten", text(activity, R.id.tvScan));
        assertEquals("Adresse:", rowText(activity, 0, R.id.tvAddress));
        assertEquals("Getrennt Gerät 1", rowText(activity, 0, R.id.tvDeviceOrder));
        assertEquals(Config.GERMAN_CHOICE, Config.getCurLanguage());

        // After Config is reset to English and the app relaunched, German is still shown, so the
        // launch takes the choice from the saved preference rather than from Config.
        Config.setCurLanguage(Config.ENGLISH_CHOICE);
        Activity again = StartApp.launch(true).get();
        assertTrue(((CheckBox) again.findViewById(R.id.cbCheckGerman)).isChecked());
        assertEquals("Alle Geräte", text(again, R.id.tvBatteryTitle));

        ((CheckBox) again.findViewById(R.id.cbCheckEnglish)).setChecked(true);
        assertEquals("All devices", text(again, R.id.tvBatteryTitle));
        // The choice is saved as an int under LANGUAGE_CHOICE in the "mohen" preferences; 0 is
        // only the default of this read.
        assertEquals(MyBatteryActivity.CHOICE_ENGLISH, again.getSharedPreferences("mohen", Context.MODE_PRIVATE)
                .getInt(MyBatteryActivity.LANGUAGE_CHOICE, 0));
    }

    /**
     * Connecting changes the order and button texts of row 0, writes the indication-enable value
     * to a descriptor and starts the summary screen.
     */
    @Test
    public void connectMarksRowEnablesNotificationAndOpensSummary() throws Exception {
        BatteryPack pack = new BatteryPack("SLPO-15N13A80094000", "00:11:22:33:44:05", true);
        Activity activity = connect(pack);

        assertTrue(pack.isConnected());
        assertEquals("Connected device 1", rowText(activity, 0, R.id.tvDeviceOrder));
        assertEquals("Disconnect", rowText(activity, 0, R.id.tvConnectStatus));
        assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                shadowOf(ServiceKeeper.getBleService().getBluetoothGatt()).getLatestWrittenBytes()));
        assertEquals(CharacteristicActivity.class.getName(), startedScreen(activity));
    }

    @Test
    public void disconnectResetsRowAndClearsSavedValues() throws Exception {
        BatteryPack pack = new BatteryPack("SLPO-15N13A80094000", "00:11:22:33:44:05", true);
        Activity activity = connect(pack);
        // A saved voltage is planted first, so the test can see disconnecting blank it.
        activity.getSharedPreferences("mohen", Context.MODE_PRIVATE).edit().putString("value_battery_vol", "52.5V").commit();

        row(activity, 0).findViewById(R.id.tvConnectStatus).performClick();
        idle();

        assertFalse(pack.isConnected());
        assertEquals("Disconnected device 1", rowText(activity, 0, R.id.tvDeviceOrder));
        assertEquals("Connect", rowText(activity, 0, R.id.tvConnectStatus));
        // The saved value is set to "" rather than removed; a removed key would return the null
        // default here.
        assertEquals("", activity.getSharedPreferences("mohen", Context.MODE_PRIVATE).getString("value_battery_vol", null));
    }

    /**
     * Before any connection, the detail entry only shows a toast; after connecting, it starts the
     * summary screen, and Back needs two presses, with no clock advanced between them, to finish.
     */
    @Test
    public void lookDetailNeedsConnectionAndBackTwiceExits() throws Exception {
        Activity activity = launchWithPermissions();
        activity.findViewById(R.id.rlLookDetail).performClick();
        assertEquals("Please scan for a device and connect first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, startedScreen(activity));

        activity = connect(new BatteryPack("SLPO-15N13A80094000", "00:11:22:33:44:05", true));
        // Pops the summary start queued by connect, so the next check sees only the intent from
        // the click.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.rlLookDetail).performClick();
        assertEquals(CharacteristicActivity.class.getName(), startedScreen(activity));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
