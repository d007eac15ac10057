package com.veldafen.akoiheart;

import static com.veldafen.akoiheart.AppHost.pairFirstUser;
import static com.veldafen.akoiheart.AppHost.iconRes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.components.XAxis;
import com.veldafen.akoiheart.ble.BleService;
import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.main.view.MyDialog;
import com.veldafen.akoiheart.model.BreathInfo;
import com.veldafen.akoiheart.model.StatusInfo;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;
import com.veldafen.akoiheart.stubs.SensorStub;
import com.veldafen.akoiheart.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The rules the app rests on: decoding, alarm and sensing masks, battery icons, chart, users. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String MAC = "D0:5F:B8:00:00:41";
    private SensorStub sensor;
    private AppHost host;
    private MainActivity main;
    private final UserBleDeviceRepo repo = new UserBleDeviceRepo();

    /** Starts the app on a tab with the sensor's address stored on the default user. */
    private void startApp(int tab) {
        sensor = new SensorStub(MAC);
        host = new AppHost().phoneReady();
        main = host.start();
        pairFirstUser(MAC);
        host.selectTab(main, tab);
    }

    /** Same, then the sensor (sensing mask) connects and sends its first status packet. */
    private void startPaired(int mask, int tab) {
        startApp(tab);
        sensor.setSensingMask(mask);
        sensor.advertise();
        host.advance(2200); // connect after 100 ms, first status packet after discovery (2000 ms)
        assertTrue(sensor.isNotifying());
    }

    private static StatusInfo packet(int... bytes) {
        byte[] b = new byte[20];
        for (int i = 0; i < bytes.length; i++) b[i] = (byte) bytes[i];
        StatusInfo info = new StatusInfo();
        info.setBytePacket(MAC, b);
        return info;
    }

    private String toggles() {
        Pref pref = new Pref(host.app);
        return (pref.getValue("is_on_movement", false) ? "M" : "-") + (pref.getValue("is_on_reverse", false) ? "R" : "-")
                + (pref.getValue("is_on_pee", false) ? "P" : "-");
    }

    @Test
    public void statusPacketFieldsDecodeAtTheirOffsetsWithSignedHighAndUnsignedLowBytes() {
        StatusInfo info = packet(110, 0, 0, 1, 5, 4, 2, 0x01, 0xF4, 0x00, 0x80, 0x02, 0xC1);
        assertEquals(110, info.getProgramVersion());
        assertEquals(1, info.getStatus());
        assertEquals(5, info.getSensing());
        assertEquals(4, info.getAlarm());
        assertEquals(2, info.getInform());
        assertEquals(500, info.getPulse());   // 0x01,0xF4: 256 + 244
        assertEquals(128, info.getXyzVar());  // 0x00,0x80: the low byte is unsigned
        assertEquals(705, info.getBattery()); // 0x02,0xC1: 512 + 193
        StatusInfo negative = packet(0, 0, 0, 0, 0, 0, 0, 0xFF, 0x80, 0xFE, 0xD4, 0xFF, 0xFF);
        assertEquals(-128, negative.getPulse());  // the high byte is signed: -256 + 128
        assertEquals(-300, negative.getXyzVar()); // -512 + 212
        assertEquals(-1, negative.getBattery());
    }

    @Test
    public void alarmCodesMapToAlarmStatesAndOnlyTheFirstPacketAfterConnectSetsTheToggles() {
        int[] expected = {0, 1, 2, 2, 3, 1, 2, 2, 0};
        for (int alarm = 0; alarm <= 8; alarm++) {
            assertEquals("alarm " + alarm, expected[alarm], BleService.getAlarmState(packet(0, 0, 0, 1, 7, alarm)));
        }
        assertEquals(0, BleService.getAlarmState(packet(0, 0, 0, 0, 7, 1)));  // status not 1
        assertEquals(0, BleService.getAlarmState(packet(0, 0, 0, 2, 7, 4)));
        assertEquals(0, BleService.getAlarmState(packet(0, 0, 0, 1, 0, 1)));  // not sensing

        // The settings tab is shown, so only BleService writes the toggles (the sensing tab would too).
        startPaired(1, 3);
        String[] toggles = {null, "M--", "-R-", "MR-", "--P", "M-P", "-RP", "MRP", "MRP"};
        for (int mask = 1; mask <= 8; mask++) {
            if (mask > 1) {
                sensor.drop();
                sensor.setSensingMask(mask & 7); // 8: connects with sensing off (status 0)
                sensor.restore();
                host.advance(2800); // found again by the scan: connect, discovery, first packet
                assertTrue(sensor.isNotifying());
            }
            assertEquals("first packet, mask " + mask, toggles[mask], toggles());
            sensor.setSensingMask(mask == 2 ? 4 : 2); // a later packet leaves the toggles alone
            host.run();
            assertEquals("later packet, mask " + mask, toggles[mask], toggles());
        }
    }

    @Test
    public void eachAlarmStopsWhenItsOwnSensingBitClearsAndNotBefore() {
        startPaired(0, 3); // not the sensing tab, whose endless blink animation moves the looper clock
        new Pref(host.app).put("mpm_sound_alarm_style", 1); // vibration only
        Vibrator vibrator = host.app.getSystemService(Vibrator.class);
        int[][] alarms = {{1, MyDialog.ALARM_MOVEMENT}, {2, MyDialog.ALARM_REVERSE}, {4, MyDialog.ALARM_PEE}}; // alarm bit (= its sensing bit), ALARM_TYPE
        for (int[] alarm : alarms) {
            sensor.setSensingMask(0); // sensing off stops any alarm
            for (int mask = 1; mask <= 7; mask++) {
                String name = "alarm type " + alarm[1] + ", sensing " + mask;
                if (!BaseApplication.isAlarming) {
                    sensor.setSensingMask(alarm[0]);
                    sensor.raiseAlarm(alarm[0]);
                    host.run();
                    assertEquals(name, alarm[1], BaseApplication.ALARM_TYPE);
                    sensor.clearAlarm(); // the alarm bit clears, the sensing bit stays: rings on
                }
                sensor.setSensingMask(mask);
                host.run();
                boolean keeps = (mask & alarm[0]) != 0;
                assertEquals(name, keeps, BaseApplication.isAlarming);
                assertEquals(name, keeps, shadowOf(vibrator).isVibrating());
            }
        }
    }

    @Test
    public void batteryIconFollowsTheThresholdsOfTheProgramVersionAndCharging() {
        startPaired(0, 0);
        ImageView battery = main.findViewById(R.id.iv_battery_status);
        View charge = main.findViewById(R.id.iv_battery_charge_status);
        int[] icons = {R.drawable.tg_a_3_battery_0, R.drawable.tg_a_3_battery_25, R.drawable.tg_a_3_battery_50,
                R.drawable.tg_a_3_battery_75, R.drawable.tg_a_3_battery_100};
        // version, charging, the four readings where the icon steps up
        int[][] limits = {{104, 0, 607, 620, 639, 663}, {104, 1, 657, 668, 681, 701},
                {105, 0, 635, 650, 679, 700}, {105, 1, 695, 705, 710, 714}};
        for (int[] row : limits) {
            sensor.setVersion(row[0]);
            sensor.setCharging(row[1] == 1);
            for (int i = 0; i < 4; i++) {
                for (int step = 0; step <= 1; step++) {
                    int reading = row[2 + i] - 1 + step;
                    sensor.setBattery(reading);
                    host.run();
                    assertEquals("v" + row[0] + " charging " + row[1] + " reading " + reading,
                            icons[i + step], iconRes(battery));
                }
            }
            assertEquals(row[1] == 1 ? View.VISIBLE : View.GONE, charge.getVisibility());
        }
    }

    @Test
    public void chartLabelsSecondsLeftAndKeepsSamplesUpTo70SecondsOld() {
        startPaired(1, 0); // sensing movement: each packet's movement value is plotted
        LineChart chart = main.findViewById(R.id.chart);
        TextView value = main.findViewById(R.id.tv_movement_val);
        XAxis axis = chart.getXAxis();
        String[] labels = {"", "50sec", "40sec", "30sec", "20sec", "10sec", ""};
        for (int i = 0; i < labels.length; i++) assertEquals(labels[i], axis.getFormattedLabel(i * 10f));
        assertEquals("44sec", axis.getFormattedLabel(15.5f));

        // The chart stamps samples with the wall clock (new Date()), which host.advance does not
        // move, so time passing is played by making the stored samples older.
        Object controller = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mMovementFragment"),
                "mChartContainerViewController");
        List<BreathInfo> samples = ReflectionHelpers.getField(controller, "mBreathInfoArray");
        age(samples, 75_000);
        sensor.setMovement(-300);
        host.run();
        assertEquals("[60:300]", points(chart));
        assertEquals("-300", value.getText().toString());
        age(samples, 65_000);
        sensor.setMovement(6000); // 65 s old stays, left of the axis; the value is capped at 5000
        host.run();
        assertEquals("[-5:300, 60:5000]", points(chart));
        assertEquals("6000", value.getText().toString());
        age(samples, 20_000);
        sensor.setMovement(150);
        host.run();
        assertEquals("[40:5000, 60:150]", points(chart));
    }

    private static void age(List<BreathInfo> samples, long ms) {
        for (BreathInfo s : samples) s.setDateTime(s.getDateTime() - ms);
    }

    private static String points(LineChart chart) {
        List<String> out = new ArrayList<>();
        ILineDataSet set = chart.getData().getDataSets().get(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            out.add(Math.round(e.getX()) + ":" + Math.round(e.getY()));
        }
        return out.toString();
    }

    @Test
    public void matchedListNeedsAnAddressMatchingListSkipsState1AndUpdateDisconnectResetsOneRow() {
        host = new AppHost();
        repo.insert(new UserBleDeviceInfo(2, "AKOI_HEART", MAC, null, "Ann"));
        repo.insert(new UserBleDeviceInfo(1, "AKOI_HEART", "D0:5F:B8:00:00:42", null, "Ben"));
        repo.insert(new UserBleDeviceInfo(0, null, null, null, "Cid"));
        repo.insert(new UserBleDeviceInfo(3, null, "", null, "Dot"));
        assertEquals("[Ann, Ben]", names(repo.getUserBleDeviceMatchedList()));
        assertEquals("[Ann, Cid, Dot]", names(repo.getMatchingUserBleDeviceList()));

        assertTrue(repo.updateDisconnect("D0:5F:B8:00:00:42"));
        assertFalse(repo.updateDisconnect("D0:5F:B8:00:00:99"));
        UserBleDeviceInfo ben = repo.getUserBleDevice("D0:5F:B8:00:00:42");
        assertEquals(0, ben.getState());
        assertEquals("Ben", ben.getUserName());
        assertEquals(2, repo.getUserBleDevice(MAC).getState());
        assertEquals("[Ann, Ben, Cid, Dot]", names(repo.getMatchingUserBleDeviceList()));
        assertEquals("[Ann, Ben]", names(repo.getUserBleDeviceMatchedList()));
    }

    private static String names(List<UserBleDeviceInfo> users) {
        List<String> out = new ArrayList<>();
        for (UserBleDeviceInfo u : users) out.add(u.getUserName());
        return out.toString();
    }

    @Test
    public void sensorLostBeforeItsFirstPacketIsReportedAndFoundAgain() {
        startApp(1); // the Bluetooth tab
        ImageView device = main.findViewById(R.id.iv_device);
        ImageView bluetooth = main.findViewById(R.id.iv_bt_status);

        sensor.advertise();  // seen by the scan; it is gone before the app connects
        sensor.drop();
        host.advance(100);
        assertFalse(sensor.isConnected());
        host.advance(30_000); // the connection attempt fails (GATT_ERROR)
        assertEquals(R.drawable.img_device_error, iconRes(device));

        sensor.restore();
        host.advance(700);   // found again by the scan, connected 100 ms later
        assertTrue(sensor.isConnected());
        assertEquals(R.drawable.img_device_defualt, iconRes(device));
        sensor.drop();        // before service discovery, so before any status packet
        host.run();
        assertEquals(R.drawable.img_device_error, iconRes(device));

        sensor.restore();
        host.advance(2800);
        assertTrue(sensor.isNotifying());
        assertEquals(R.drawable.tg_a_4_bluetooth, iconRes(bluetooth));
    }
}
