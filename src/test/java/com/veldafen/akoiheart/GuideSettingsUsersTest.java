/*
 * Drives the app end to end under Robolectric. Each test calls start, which builds a fresh AppHost
 * on a ready phone, saves users, makes the sensor stubs advertise and launches MainActivity. Each
 * test then taps tabs, rows, dialogs and switches. Between taps it calls host.run or host.advance,
 * so posted work, started activities and finishing screens are handled before anything is checked.
 * Results are read back from views, Pref, UserBleDeviceRepo and the packets each SensorStub
 * received. Tab 2 holds the guide and tab 3 the settings.
 */
package com.veldafen.akoiheart;

import static com.veldafen.akoiheart.AppHost.addUser;
import static com.veldafen.akoiheart.AppHost.iconRes;
import static com.veldafen.akoiheart.AppHost.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldafen.akoiheart.ble.BleConstants;
import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.main.UserAddUpdateActivity;
import com.veldafen.akoiheart.main.UserSettingListActivity;
import com.veldafen.akoiheart.stubs.GuideImageHost;
import com.veldafen.akoiheart.stubs.SensorStub;
import com.veldafen.akoiheart.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The guide, the settings and the users, through MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class GuideSettingsUsersTest {
    /**
     * Sensor addresses; a user saved with one of these addresses is the one the advertising stub
     * with that address gets connected for.
     */
    private static final String MAC_A = "D0:5F:B8:00:00:0A";
    private static final String MAC_B = "D0:5F:B8:00:00:0B";

    /**
     * Both fields are set only by start, so each test must call it before touching them.
     */
    private AppHost host;
    private MainActivity main;

    // ------------------------------------------------------------------ guide

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guideShowsFourUsPagesFromTheirUrlsAndAppPlusSensorVersion() throws Exception {
        // Local server for the guide's page images; it is stopped in the finally block even when
        // an assertion fails.
        GuideImageHost images = new GuideImageHost();
        images.start();
        try {
            SensorStub sensor = new SensorStub(MAC_A);
            start(new String[] {"Mia", MAC_A}, sensor);
            host.selectTab(main, 2);
            TextView version = main.findViewById(R.id.tv_app_version);
            // Before any sensor status arrives, the label holds only the app version.
            assertEquals("V1.0", version.getText().toString());

            ViewPager pager = main.findViewById(R.id.pager_guide);
            assertEquals(4, pager.getAdapter().getCount());
            ImageView page = pager.getChildAt(0).findViewById(R.id.iv_guide);
            // The page image loads in the background. This loop polls up to 200 times, 50 ms apart
            // (about 10 s), running the host each pass so the main-thread callback can set the
            // drawable. If the image never arrives, getBitmap below fails on null.
            for (int i = 0; i < 200 && page.getDrawable() == null; i++) {
                Thread.sleep(50);
                host.run();
            }
            Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
            Bitmap expected;
            // The path is relative to the test's working directory.
            try (FileInputStream in = new FileInputStream("stubs/guide-images/sound_a/guide_us1.png")) {
                expected = BitmapFactory.decodeStream(in);
            }
            assertTrue(expected.sameAs(shown)); // en-US: the US set, not the default English one

            // The stub reports firmware 112; once its status reaches the app, the label appends
            // that number in parentheses.
            sensor.setVersion(112);
            host.advance(3000); // connection, discovery and the status packets
            assertEquals("V1.0 (112)", version.getText().toString());
        } finally {
            images.stop();
        }
    }

    // ------------------------------------------------------------------ settings

    @Test
    public void settingsStoreAlarmStyleWithTopIconRingtoneAndFindChildren() {
        SensorStub sensor = new SensorStub(MAC_A);
        start(new String[] {"Mia", MAC_A}, sensor);
        host.advance(3000); // connected, first status packet
        host.selectTab(main, 3);
        ImageView soundIcon = main.findViewById(R.id.iv_sound_status);

        // Opens the alarm style list; the choice is stored only when the positive button is
        // tapped.
        main.findViewById(R.id.rl_alarm_type).performClick();
        AlertDialog styles = latestDialog();
        styles.getListView().performItemClick(null, 1, 1); // Vibrate
        styles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The second item, position 1, is stored as the number 1 under the sound alarm style key.
        // The label and the settings tab's sound icon follow that value.
        assertEquals(1, new Pref(main).getValue("mpm_sound_alarm_style", 0));
        assertEquals("Vibrate", text(R.id.tv_selected_alarm_type));
        assertEquals(R.drawable.tg_a_5_sounds_v, iconRes(soundIcon));

        main.findViewById(R.id.rl_alarm_sound_reverse).performClick();
        host.run();
        // The ringtone picker is a system screen, so AppHost files its intent under outside; the
        // newest intent is the last one.
        Intent picker = host.outside.get(host.outside.size() - 1);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri picked = Uri.parse("file:///system/media/audio/ringtones/Lullaby.ogg");
        // the phone has that sound: Robolectric's media player is told it can open it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, picked), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Delivers the pick to MainActivity as the result for the picker intent.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        host.run();
        // The whole URI is stored, while the label shows only the file name.
        assertEquals(picked.toString(), new Pref(main).getValue("mpm_sound_reverse_ringtone_uri", ""));
        assertEquals("Lullaby.ogg", text(R.id.tv_selected_alarm_sound_reverse));

        SwitchCompat findChildren = main.findViewById(R.id.sc_prevent_device_miss_alarm);
        // The switch writes its preference at once, so no host.run is needed before reading it.
        findChildren.performClick();
        assertTrue(new Pref(main).getValue("find_children", false));
    }

    @Test
    public void powerOffSendsOffPacketToEveryConnectedSensorOnlyAfterConfirm() {
        SensorStub a = new SensorStub(MAC_A);
        SensorStub b = new SensorStub(MAC_B);
        start(new String[] {"Mia", MAC_A, "Leo", MAC_B}, a, b);
        host.advance(3000);
        // Both stubs must be connected within the 3 s advance, or the off-packet checks below
        // would mean nothing.
        assertTrue(a.isConnected() && b.isConnected());
        host.selectTab(main, 3);
        SwitchCompat findChildren = main.findViewById(R.id.sc_prevent_device_miss_alarm);
        // Turned on first so the later check can see power-off turn it back off.
        findChildren.performClick();

        main.findViewById(R.id.rl_power_off).performClick();
        AlertDialog ask = latestDialog();
        assertEquals("Turn off all connected sensors?", message(ask));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // changed mind
        host.run();
        // Cancelling sends no off packet to either sensor.
        assertFalse(hasPacket(a, BleConstants.BLE_PACKET_DEVICE_OFF) || hasPacket(b, BleConstants.BLE_PACKET_DEVICE_OFF));

        main.findViewById(R.id.rl_power_off).performClick();
        confirm();
        // After confirming, each connected sensor has received the off packet and both are
        // disconnected.
        assertTrue(hasPacket(a, BleConstants.BLE_PACKET_DEVICE_OFF) && hasPacket(b, BleConstants.BLE_PACKET_DEVICE_OFF));
        assertFalse(a.isConnected() || b.isConnected());
        assertFalse(findChildren.isChecked()); // no missing-sensor alarm for sensors turned off
        // The default of true makes sure the false read comes from the stored value.
        assertFalse(new Pref(main).getValue("find_children", true));
    }

    // ------------------------------------------------------------------ users

    @Test
    public void usersAddAndRenameFromSettingsRefusingAnEmptyName() {
        start(new String[0]);
        UserSettingListActivity list = openUsers();
        assertEquals(Arrays.asList("Baby"), rows(list)); // the splash's default user

        list.findViewById(R.id.iv_add).performClick();
        host.run();
        UserAddUpdateActivity add = host.latest(UserAddUpdateActivity.class);
        // A name made only of spaces counts as empty: a dialog appears and the screen stays open.
        save(add, "  ");
        assertEquals("Please enter a user name.", message(latestDialog()));
        assertFalse(add.isFinishing());
        save(add, "Mia");
        // returnTo delivers the add screen's result before the rows are read.
        returnTo(list, add);
        assertEquals(Arrays.asList("Baby", "Mia"), rows(list));

        // Tapping a row opens the edit screen with the name filled in; saving renames that user in
        // place, keeping its position.
        row(list, "Mia").performClick();
        host.run();
        UserAddUpdateActivity edit = host.latest(UserAddUpdateActivity.class);
        assertEquals("Mia", ((EditText) edit.findViewById(R.id.et_user_name)).getText().toString());
        save(edit, "Leo");
        returnTo(list, edit);
        assertEquals(Arrays.asList("Baby", "Leo"), rows(list));
    }

    @Test
    public void usersAtMostThreeAndNeverTheLastOneEvenUsersWithoutSensor() {
        // Baby plus these two gives three users, the limit.
        start(new String[0]);
        addUser("Mia", null);
        addUser("Leo", null);
        UserSettingListActivity list = openUsers();
        assertEquals(Arrays.asList("Baby", "Mia", "Leo"), rows(list));

        list.findViewById(R.id.iv_add).performClick();
        host.run();
        assertEquals("You can add up to 3 users.", message(latestDialog()));
        // The refusal comes before any add screen would start, so none exists.
        assertNull(host.latest(UserAddUpdateActivity.class));

        for (String name : new String[] {"Mia", "Baby"}) { // users with no sensor address
            row(list, name).performLongClick();
            assertEquals("Delete this user?", message(latestDialog()));
            confirm();
        }
        // Both the list and the database hold only Leo afterwards.
        assertEquals(Arrays.asList("Leo"), rows(list));
        assertEquals(1, new UserBleDeviceRepo().getUserBleDeviceList().size());

        row(list, "Leo").performLongClick();
        // On the last user, a long press shows a refusal instead of the delete question.
        assertEquals("The last user cannot be deleted.", message(latestDialog()));
        row(list, "Leo").performClick();
        host.run();
        UserAddUpdateActivity edit = host.latest(UserAddUpdateActivity.class);
        edit.findViewById(R.id.tv_delete).performClick();
        assertEquals("The last user cannot be deleted.", message(latestDialog()));
        // The edit screen's delete button refuses too, and the screen stays open.
        assertFalse(edit.isFinishing());
        assertEquals(Arrays.asList("Leo"), rows(list));
    }

    @Test
    public void deletingConnectedUsersFromListOrEditScreenDisconnectsTheirSensors() {
        SensorStub a = new SensorStub(MAC_A);
        SensorStub b = new SensorStub(MAC_B);
        // Ann has no sensor address, so only the two stubs connect.
        start(new String[] {"Mia", MAC_A, "Leo", MAC_B, "Ann", null}, a, b);
        host.advance(3000);
        assertTrue(a.isConnected() && b.isConnected());
        UserSettingListActivity list = openUsers();

        row(list, "Mia").performLongClick();
        confirm();
        // Gives the deleted user's sensor time to disconnect, while Leo's sensor stays connected.
        host.advance(1500);
        assertFalse(a.isConnected());
        assertTrue(b.isConnected());
        assertEquals(Arrays.asList("Leo", "Ann"), rows(list));

        row(list, "Leo").performClick();
        host.run();
        UserAddUpdateActivity edit = host.latest(UserAddUpdateActivity.class);
        // Deleting from the edit screen also asks first; after confirming, the screen finishes and
        // its result reaches the list.
        edit.findViewById(R.id.tv_delete).performClick();
        confirm();
        returnTo(list, edit);
        host.advance(1500);
        assertFalse(b.isConnected());
        assertEquals(Arrays.asList("Ann"), rows(list));
        host.advance(3000); // rescans find them, but no user claims them any more
        assertFalse(a.isConnected() || b.isConnected());
    }

    // ------------------------------------------------------------------ helpers

    private UserSettingListActivity openUsers() {
        // Tab 3 is the settings tab; its user row opens the user list, returned as the newest live
        // one.
        host.selectTab(main, 3);
        main.findViewById(R.id.rl_user_setting_container).performClick();
        host.run();
        return host.latest(UserSettingListActivity.class);
    }

    /**
     * Only sets the text and taps save, without running the host, so callers can check the dialog
     * or the finishing state right away.
     */
    private void save(UserAddUpdateActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.et_user_name)).setText(name);
        screen.findViewById(R.id.tv_save).performClick();
    }

    /** The edit screen closes and Android hands its result to the list that started it. */
    private void returnTo(UserSettingListActivity list, UserAddUpdateActivity screen) {
        // Checked before run, because run destroys finishing activities.
        assertTrue(screen.isFinishing());
        host.run();
        // Passes the screen's own start intent so the list matches the result to its request.
        shadowOf(list).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        host.run();
    }

    private static RecyclerView recycler(Activity list) {
        RecyclerView view = list.findViewById(R.id.recycler_view);
        // Measures and lays out the recycler at 480 by 800 so it creates its child rows; only rows
        // that fit in that area are seen.
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        return view;
    }

    private List<String> rows(UserSettingListActivity list) {
        List<String> names = new ArrayList<>();
        RecyclerView view = recycler(list);
        // Reads the names in child order, which after this layout runs top to bottom.
        for (int i = 0; i < view.getChildCount(); i++) {
            names.add(((TextView) view.getChildAt(i).findViewById(R.id.tv_device_name)).getText().toString());
        }
        return names;
    }

    private View row(UserSettingListActivity list, String name) {
        RecyclerView view = recycler(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView tv = view.getChildAt(i).findViewById(R.id.tv_device_name);
            if (name.equals(tv.getText().toString())) return view.getChildAt(i);
        }
        // Fails the test when no laid-out row shows that name.
        throw new AssertionError("no row " + name);
    }

    private static boolean hasPacket(SensorStub sensor, byte[] packet) {
        // Compares byte by byte, using Arrays.equals, against every packet the stub recorded.
        for (byte[] p : sensor.getWrittenPackets()) if (Arrays.equals(p, packet)) return true;
        return false;
    }

    /** Taps the latest dialog's confirm button; AlertDialog runs the click from the looper. */
    private void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private static AlertDialog latestDialog() {
        // Returns the newest dialog Robolectric has seen, cast to the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Saves each (name, address) user, advertises the sensors and launches the app. */
    private void start(String[] namesAndMacs, SensorStub... sensors) {
        host = new AppHost().phoneReady();
        // Entries come in pairs, name then address (null for none), so an odd length throws. The
        // users are saved before launch so the app reads them when it starts.
        for (int i = 0; i < namesAndMacs.length; i += 2) addUser(namesAndMacs[i], namesAndMacs[i + 1]);
        // The sensors advertise before launch so the app's first scan can find them.
        for (SensorStub s : sensors) s.advertise();
        main = host.start();
    }
}
