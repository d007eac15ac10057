package com.veldafen.akoiheart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldafen.akoiheart.ble.BleBroadcastReceiver;
import com.veldafen.akoiheart.ble.BleScan;
import com.veldafen.akoiheart.ble.BleService;
import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the part of Android's work that Robolectric leaves to its users, and only that: it creates
 * the activity or service of each recorded intent, hands BleService's own binder to every
 * bindService (BIND_AUTO_CREATE: the service exists once the first activity binds it) and destroys
 * finishing activities. Intents for components outside the app are kept in {@link #outside}.
 */
public class AppHost {
    public final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    public ServiceController<BleService> service;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    private int startId;

    public AppHost() {
        resetStatics();
        service = Robolectric.buildService(BleService.class).create();
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.get().onBind(null));
    }

    /** Location on, Bluetooth on and the location permission granted, as on a ready phone. */
    public AppHost phoneReady() {
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        return this;
    }

    public void setLocation(boolean on) {
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Launches the manifest's launcher activity as a phone does and runs past the splash. */
    public MainActivity start() {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        advance(1000);
        return latest(MainActivity.class);
    }

    public Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            run();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and creates what the app started, until nothing new is left. */
    public void run() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                if (isApp(intent, BleService.class)) service.withIntent(intent).startCommand(0, ++startId);
                else outside.add(intent);
                busy = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                busy = true;
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    launch(intent);
                } else {
                    outside.add(intent);
                }
            }
            for (ActivityController<? extends Activity> controller : activities) {
                Activity activity = controller.get();
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    controller.pause().stop().destroy();
                    busy = true;
                }
            }
        }
    }

    /** Lets ms of time pass on the main looper, running what falls due. */
    public void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    /** Selects a tab of MainActivity's TabLayout, as a tap does. */
    public void selectTab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.main_tablayout)).getTabAt(position).select();
        run();
    }

    /** Saves a user with this name and sensor address (null: none yet). */
    public static void addUser(String name, String mac) {
        UserBleDeviceInfo user = new UserBleDeviceInfo();
        user.setUserName(name);
        user.setMacAddress(mac);
        new UserBleDeviceRepo().insert(user);
    }

    /** Stores the sensor's address on the first user (the default one at a fresh start). */
    public static void pairFirstUser(String mac) {
        UserBleDeviceRepo repo = new UserBleDeviceRepo();
        UserBleDeviceInfo user = repo.getUserBleDeviceList().get(0);
        user.setMacAddress(mac);
        repo.update(user);
    }

    /** The drawable resource an ImageView shows. */
    public static int iconRes(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** An alert dialog's message. */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T latest(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (cls.isInstance(activity) && !activity.isDestroyed()) return (T) activity;
        }
        return null;
    }

    private static boolean isApp(Intent intent, Class<?> cls) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName());
    }

    /**
     * The app keeps its state in static fields, which outlive one Robolectric test; so does
     * LocalBroadcastManager, with the receivers of earlier tests' activities.
     */
    private void resetStatics() {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        BaseApplication.mBluetoothGattList = null;
        BaseApplication.connectingMacAddressList = null;
        BaseApplication.mainUserBleDeviceInfo = null;
        BaseApplication.statusInfo = null;
        BaseApplication.isScanning = false;
        BaseApplication.isAlarming = false;
        BaseApplication.isForeground = false;
        BaseApplication.isOnDisconnectedAlarm = false;
        BaseApplication.ALARM_TYPE = 0;
        BaseApplication.curPosition = 0;
        BleService.bleServiceIntent = null;
        BleService.mService = null;
        BleBroadcastReceiver.setGetDataListener(null);
        MainActivity.mThis = null;
        setStatic(BleScan.class, "bleScan", null);
        setStatic(BaseApplication.class, "mRingtone", null);
        setStatic(BaseApplication.class, "mRingtoneVibratorTimer", app.new RingtoneVibratorTimer(30000, 1000));
    }

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
