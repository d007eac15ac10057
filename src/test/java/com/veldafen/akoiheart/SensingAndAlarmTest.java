/*
 * Drives the app under Robolectric against SensorStub sensors and checks how live status packets,
 * sensing toggle taps, alarms, the missing-sensor alarm, main-user switching and the movement
 * chart reach the views, preferences, vibrator and notifications. Most tests start through
 * startConnected, which pairs one user to MAC, moves the host clock past connect and service
 * discovery, and hands back the stub so the test can change what it sends. sensing finds views
 * inside the MovementFragment, and tap clicks one and then drains the looper. Dialog checks read
 * whichever dialog was shown last, so the order of taps decides which dialog an assert sees.
 */
package com.veldafen.akoiheart;

import static com.veldafen.akoiheart.AppHost.addUser;
import static com.veldafen.akoiheart.AppHost.iconRes;
import static com.veldafen.akoiheart.AppHost.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.main.fragments.MovementFragment;
import com.veldafen.akoiheart.main.view.MyDialog;
import com.veldafen.akoiheart.stubs.SensorStub;
import com.veldafen.akoiheart.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Live status, sensing toggles, alarms, missing-sensor alarm, main user, chart. */
@RunWith(RobolectricTestRunner.class)
public class SensingAndAlarmTest {
    private static final String MAC = "D0:5F:B8:00:00:01";
    private static final String MAC2 = "D0:5F:B8:00:00:02";
    /**
     * Expected writes: a tap that turns movement on must send SELECT_MOVEMENT, and turning the
     * last toggle off must send DETECT_STOP; both are compared byte by byte with
     * assertArrayEquals.
     */
    private static final byte[] SELECT_MOVEMENT = {0x28, 0x43, 0x44, 0x02, 0x01, 0x29};
    private static final byte[] DETECT_STOP = {0x28, 0x43, 0x44, 0x02, 0x00, 0x29};

    /**
     * Each test assigns these, directly or through startConnected, before calling any helper,
     * because the helpers read them without null checks.
     */
    private AppHost host;
    private MainActivity main;

    @Test
    public void statusPacketUpdatesTopBarTogglesMainUserAndSavedToggles() {
        SensorStub sensor = startConnected("Mia");
        sensor.setBattery(660); // version 110, not charging: the 50 icon
        sensor.setSensingMask(3); // movement + rollover
        // Drains the looper so the packet carrying the new battery reading and mask reaches the
        // views before the asserts read them.
        host.run();

        assertEquals(R.drawable.tg_a_4_bluetooth, iconRes(main.findViewById(R.id.iv_bt_status)));
        assertEquals(R.drawable.tg_a_1_movement, iconRes(main.findViewById(R.id.iv_movement_status)));
        assertEquals(R.drawable.tg_a_3_battery_50, iconRes(main.findViewById(R.id.iv_battery_status)));
        assertEquals(View.GONE, main.findViewById(R.id.iv_battery_charge_status).getVisibility());
        assertEquals(R.drawable.btn_main_movement_on, iconRes(sensing(R.id.iv_movement)));
        assertEquals(R.drawable.btn_main_reverse_on, iconRes(sensing(R.id.iv_reverse)));
        assertEquals(R.drawable.btn_main_pee_off, iconRes(sensing(R.id.iv_pee)));
        assertEquals("Mia", ((TextView) sensing(R.id.tv_main_user)).getText().toString());
        Pref pref = new Pref(host.app);
        assertTrue(pref.getValue("is_on_movement", false));
        assertTrue(pref.getValue("is_on_reverse", false));
        // The default passed here is true, so this assert only passes if a false value for the pee
        // toggle was actually stored.
        assertFalse(pref.getValue("is_on_pee", true));

        sensor.setCharging(true);
        host.run();
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_battery_charge_status).getVisibility());
        // After the charging packet the sensing tab also shows the no-sensing view, although the
        // mask is still 3.
        assertEquals(View.VISIBLE, sensing(R.id.ll_no_sensing).getVisibility());
    }

    @Test
    public void movementToggleSendsSelectPacketDiaperIsRefusedWhileMovementOnAllOffSendsStop() {
        SensorStub sensor = startConnected("Mia");

        tap(R.id.iv_movement);
        assertArrayEquals(SELECT_MOVEMENT, last(sensor.getWrittenPackets()));
        assertEquals(1, sensor.getSensingMask());
        assertEquals(R.drawable.btn_main_movement_on, iconRes(sensing(R.id.iv_movement)));

        host.advance(1000);
        // Counts the packets written so far, so the loop below checks only what the refused pee
        // tap sends; if the tap sends nothing, the empty range passes.
        int written = sensor.getWrittenPackets().size();
        tap(R.id.iv_pee);
        assertEquals(main.getString(R.string.msg_need_off_breath), dialogMessage());
        List<byte[]> packets = sensor.getWrittenPackets();
        for (byte[] p : packets.subList(written, packets.size())) {
            assertArrayEquals(SELECT_MOVEMENT, p); // the refused tap only repeats movement's mask
        }
        assertEquals(1, sensor.getSensingMask());
        assertEquals(R.drawable.btn_main_pee_off, iconRes(sensing(R.id.iv_pee)));
        // Closes the refusal dialog with its positive button; movement is still the only toggle
        // on, so the next movement tap turns everything off.
        confirmDialog();

        tap(R.id.iv_movement);
        assertArrayEquals(DETECT_STOP, last(sensor.getWrittenPackets()));
        assertEquals(0, sensor.getSensingMask());
    }

    @Test
    public void sensingToggleWithNoSensorConnectedAsksToConnectFirst() {
        // No user is paired and no sensor advertises, so nothing is connected when the toggle is
        // tapped.
        host = new AppHost().phoneReady();
        main = host.start();

        tap(R.id.iv_movement);
        assertEquals(main.getString(R.string.msg_need_connect_ble), dialogMessage());
        // The refused tap must leave the movement button on its off image.
        assertEquals(R.drawable.btn_main_movement_off, iconRes(sensing(R.id.iv_movement)));
    }

    @Test
    public void movementAlarmVibratesAndNotifiesInBackgroundAndStopsWhenToggledOff() {
        // The style is stored through the Robolectric application because host does not exist yet,
        // and it must be in place before the app starts.
        new Pref(RuntimeEnvironment.getApplication()).put("mpm_sound_alarm_style", 2); // sound and vibration
        SensorStub sensor = startConnected("Mia");
        sensor.setSensingMask(1);
        host.run();
        // Looks up the controller the host created for main, so the test can drive its pause,
        // stop, restart and resume.
        ActivityController<? extends Activity> mainController = controllerOf(main);
        mainController.pause().stop(); // the app goes to the background
        host.run();

        sensor.raiseAlarm(1);
        host.run();
        assertTrue(BaseApplication.isAlarming);
        assertEquals(MyDialog.ALARM_MOVEMENT, BaseApplication.ALARM_TYPE);
        Vibrator vibrator = host.app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration pattern is checked only in its first two entries, 100 then 500.
        assertEquals(100, shadowOf(vibrator).getPattern()[0]);
        assertEquals(500, shadowOf(vibrator).getPattern()[1]);
        assertEquals(main.getString(R.string.label_alarm), ((TextView) sensing(R.id.tv_movement_status)).getText().toString());
        // Reads the notification posted under id 2; getNotification returns null if none was
        // posted, which the next assert catches.
        Notification alarm = notification(2);
        assertNotNull(alarm);
        assertEquals("Mia " + main.getString(R.string.msg_movement_alarm),
                alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The same controller brings the activity back to the foreground, so the tap below reaches
        // the fragment that is already shown.
        mainController.restart().resume(); // back to the app, the movement toggle is tapped off
        host.run();
        tap(R.id.iv_movement);
        assertFalse(BaseApplication.isAlarming);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void missingSensorRaisesTheDisconnectAlarmDialogAfter30SecondsAndConfirmStopsIt() throws Exception {
        // Set before start so the service reads the switch as on when the sensor later goes
        // missing.
        new Pref(RuntimeEnvironment.getApplication()).put("find_children", true); // the settings switch's key
        SensorStub sensor = startConnected("Mia");
        sensor.drop();
        host.run();
        assertFalse(BaseApplication.isAlarming);

        // The loop polls for up to 40 s of wall time, sleeping 200 ms and draining the looper each
        // round so that the dialog launch posted by the timer actually runs.
        long until = System.currentTimeMillis() + 40_000;
        while (host.latest(MyDialog.class) == null && System.currentTimeMillis() < until) {
            Thread.sleep(200); // BleService's java.util.Timer runs on real time
            host.run();
        }
        MyDialog dialog = host.latest(MyDialog.class);
        assertNotNull("no disconnect alarm within 40 s", dialog);
        assertTrue(BaseApplication.isAlarming);
        // The dialog learns its kind from the ALARM_TYPE extra of its launch intent; 0 is the
        // fallback when the extra is missing.
        assertEquals(MyDialog.ALARM_DISCONNECT, dialog.getIntent().getIntExtra("ALARM_TYPE", 0));
        assertEquals("Mia " + main.getString(R.string.msg_alert_disconnect), dialogMessage());

        // A second alarm while this one shows: the new screen closes and the first dialog stays.
        Activity second = host.launch(new Intent(dialog.getIntent()));
        // Launching MyDialog again with a copy of the shown intent plays a second alarm; the new
        // instance finishes itself, and the static MyDialog.isShow stays true for the first one.
        assertTrue(second.isFinishing());
        assertTrue(MyDialog.isShow);
        assertEquals("Mia " + main.getString(R.string.msg_alert_disconnect), dialogMessage());

        // Confirming is what stops the alarm: isAlarming drops and the dialog activity finishes.
        confirmDialog();
        assertFalse(BaseApplication.isAlarming);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void tappingMainUserMovesToTheNextSensorButNotWhileAnAlarmRings() {
        // Two users, each paired to its own advertising sensor before start, so both connect
        // during the two advances below.
        SensorStub mia = new SensorStub(MAC);
        SensorStub leo = new SensorStub(MAC2);
        host = new AppHost().phoneReady();
        addUser("Mia", MAC);
        addUser("Leo", MAC2);
        mia.advertise();
        leo.advertise();
        main = host.start();
        host.advance(100);
        host.advance(2000);
        host.run();
        assertTrue(mia.isConnected() && leo.isConnected());

        TextView user = (TextView) sensing(R.id.tv_main_user);
        // Either user may be shown first because both sensors connect, so the expected second name
        // is worked out from the first.
        String first = user.getText().toString();
        tap(R.id.rl_main_user);
        String second = user.getText().toString();
        assertEquals(first.equals("Mia") ? "Leo" : "Mia", second);

        // The alarm is raised on the sensor of the user now shown, so the refused switch below
        // comes from a ringing main user.
        SensorStub ringing = second.equals("Mia") ? mia : leo;
        // Idling would otherwise run every frame of the buttons' endless alarm blink, the clock
        // moving on with each, and so end the 30 s alarm at once; paused, frames wait for time.
        ShadowChoreographer.setPaused(true);
        ringing.setSensingMask(1);
        ringing.raiseAlarm(1);
        host.run();
        assertTrue(BaseApplication.isAlarming);
        tap(R.id.rl_main_user);
        // The refusal dialog must appear and the shown user name must stay as it was.
        assertEquals(main.getString(R.string.popup_msg_not_change_user), dialogMessage());
        assertEquals(second, user.getText().toString());
    }

    @Test
    public void chartPanelOpensAndClosesAndPlotsTheLatestMovementReading() {
        SensorStub sensor = startConnected("Mia");
        View panel = sensing(R.id.ll_chart_container);
        // The chart panel starts collapsed at height 0.
        assertEquals(0, panel.getHeight());

        tap(R.id.rl_chart_top_btn);
        // Gives the opening 600 ms of looper time before the panel height and arrow image are
        // read.
        host.advance(600);
        assertTrue(panel.getHeight() > 0);
        assertEquals(R.drawable.arrow_open, iconRes(sensing(R.id.iv_up_down)));
        tap(R.id.rl_chart_top_btn);
        host.advance(600);
        assertEquals(0, panel.getHeight());
        assertEquals(R.drawable.arrow_close, iconRes(sensing(R.id.iv_up_down)));

        sensor.setSensingMask(1);
        sensor.setMovement(1200);
        // Two readings before one looper run; only the last plotted entry and the value text are
        // checked, and both must hold the later reading.
        sensor.setMovement(850);
        host.run();
        ILineDataSet set = ((LineChart) sensing(R.id.chart)).getData().getDataSets().get(0);
        // The first data set's last entry holds the newest sample; the delta of 0 demands exact
        // equality.
        assertEquals(850f, set.getEntryForIndex(set.getEntryCount() - 1).getY(), 0f);
        TextView value = (TextView) sensing(R.id.tv_movement_val);
        assertEquals("850", value.getText().toString());
        assertEquals(View.VISIBLE, value.getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** One user paired to one advertising sensor, the app started and the first packet received. */
    private SensorStub startConnected(String userName) {
        SensorStub sensor = new SensorStub(MAC);
        host = new AppHost().phoneReady();
        addUser(userName, MAC);
        sensor.advertise();
        main = host.start();
        host.advance(100);  // connect after the scan hit
        host.advance(2000); // service discovery, then the first status packet
        host.run();
        // Only the connection is asserted here; tests that need a status packet call host.run
        // again after changing the stub.
        assertTrue(sensor.isConnected());
        return sensor;
    }

    private View sensing(int id) {
        // Searches the support fragment manager on every call and returns the view from the first
        // MovementFragment found, or fails with an AssertionError when that fragment is not
        // attached.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MovementFragment) return f.getView().findViewById(id);
        }
        throw new AssertionError("no sensing fragment");
    }

    private void tap(int id) {
        // Draining the looper after the click lets posted work such as packet writes, dialogs and
        // image changes finish before the caller asserts.
        sensing(id).performClick();
        host.run();
    }

    private static byte[] last(List<byte[]> packets) {
        // Fails with a message instead of an index error when the sensor has received nothing.
        assertFalse("nothing written", packets.isEmpty());
        return packets.get(packets.size() - 1);
    }

    private static String dialogMessage() {
        // Requires the latest dialog to be showing, so a dialog that was already dismissed cannot
        // pass.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return message(d);
    }

    private void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private Notification notification(int id) {
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // The shadow NotificationManager returns the notification last posted under this id.
        return shadowOf(nm).getNotification(id);
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        // Only controllers created by the host are searched; an activity started some other way
        // fails with an AssertionError.
        for (ActivityController<? extends Activity> c : host.activities) {
            if (c.get() == activity) return c;
        }
        throw new AssertionError("not launched by the host");
    }
}
