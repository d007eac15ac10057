/*
 * Holds process-wide state as static fields shared by every screen: the application context, BLE
 * GATT and connection lists, alarm flags and alarm sound settings. onCreate creates the database
 * helper, reads the stored sound preferences, initializes DatabaseManager, measures the screen
 * width, and prepares the vibrator and a 30 second timer. playRingtoneVibrator starts a ringtone,
 * vibration or both according to the stored style. The alarm ends when killRingtoneVibrator is
 * called directly or by the timer's onFinish. Static helpers build confirm dialogs, convert dp to
 * pixels and format bytes as hex.
 */
package com.veldafen.akoiheart;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.veldafen.akoiheart.db.DBHelper;
import com.veldafen.akoiheart.db.DatabaseManager;
import com.veldafen.akoiheart.model.StatusInfo;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;
import com.veldafen.akoiheart.utils.MyLog;
import com.veldafen.akoiheart.utils.Pref;

import java.util.ArrayList;

public class BaseApplication extends Application {


    /**
     * Set in onCreate, which Android runs before any activity or service of the app starts, so
     * static helpers such as playRingtoneVibrator can use it afterwards.
     */
    public static Context context;

    public static UserBleDeviceInfo mainUserBleDeviceInfo;
    public static StatusInfo statusInfo;//장치에서 받아온 오염 정보

    private static Vibrator mVibrator;
    private static Ringtone mRingtone;
    private static BaseApplication.RingtoneVibratorTimer mRingtoneVibratorTimer;

    public static boolean IS_DEBUG=false;

    public static boolean isOnDisconnectedAlarm=false;
    /**
     * Guards playRingtoneVibrator: while it is true, further calls do nothing until
     * killRingtoneVibrator clears it.
     */
    public static boolean isAlarming=false;
    public static boolean isForeground=false;
    public static boolean isStandbyMode=false;
    public static boolean isScanning=false;
    public static int mDeviceWidth;

    /**
     * Not created in this class; readers such as BaseActivity.isConnected check it for null before
     * use.
     */
    public static ArrayList<BluetoothGatt> mBluetoothGattList;
    public static ArrayList<String> connectingMacAddressList;

    public static String mSoundMoveRingtoneUri;
    public static String mSoundReverseRingtoneUri;
    public static String mSoundPeeRingtoneUri;
    public static int mSoundRingtoneVol;
    public static int mSoundAlarmStyle;//알람 소리/진동
    private static DBHelper dbHelper;

    public static int ALARM_TYPE = 0;
    public static AudioManager mSoundAudioManager;

    public static int curPosition = 0;


    public static int disconnectType =0;

    Pref mPref;


    /**
     * Each ringtone URI falls back to the system default ringtone when no value is stored. The
     * ring volume becomes a percentage: with 5 of a maximum 7, 5/7 is about 0.714, times 100 is
     * 71.4, and the cast truncates it to 71. The float casts prevent integer division, which would
     * give 0 for any volume below the maximum.
     */
    private void initSettingPrefData(){
        mPref = new Pref(this);
        mSoundAlarmStyle = mPref.getValue("mpm_sound_alarm_style",0);
        mSoundMoveRingtoneUri = mPref.getValue("mpm_sound_move_ringtone_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        mSoundReverseRingtoneUri = mPref.getValue("mpm_sound_reverse_ringtone_uri",RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        mSoundPeeRingtoneUri = mPref.getValue("mpm_sound_pee_ringtone_uri",RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());

        mSoundAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSoundRingtoneVol = (int) (((float)mSoundAudioManager.getStreamVolume(AudioManager.STREAM_RING)/(float)mSoundAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING))*100);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        dbHelper = new DBHelper(context);

        initSettingPrefData();

        DatabaseManager.initializeInstance(dbHelper);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        mDeviceWidth = metrics.widthPixels;

        isAlarming = false;

        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // 30000 ms in total with 1000 ms ticks. onTick does nothing, so only onFinish, which stops
        // the alarm, matters. The null check keeps a single timer for the process.
        if(BaseApplication.mRingtoneVibratorTimer == null) mRingtoneVibratorTimer = new RingtoneVibratorTimer(30000, 1000);


    }
    /**
     * Reads FLAG_DEBUGGABLE from this package's ApplicationInfo; if the package cannot be found,
     * the result stays false.
     */
    private boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;
        PackageManager pm = ctx.getPackageManager();
        try
        {
            ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch(PackageManager.NameNotFoundException e)
        {
            /*debuggable variable will remain false*/
        }

        return debuggable;

    }
    /**
     * A non-static inner class, so it can only be constructed with an application instance, which
     * is why onCreate creates it.
     */
    public class RingtoneVibratorTimer extends CountDownTimer {

        public RingtoneVibratorTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            killRingtoneVibrator();
        }
    }

    /**
     * isPositiveButton is true for the positive button and false for the negative one; showDialog
     * dismisses the dialog after each callback.
     */
    public interface DialogButtonClickListener{
        void callback(DialogInterface dialogInterface, boolean isPositiveButton);
    }


    /**
     * applyDimension multiplies dp by the display density, and the cast truncates: 15 dp at
     * density 1.5 gives 22.5, returned as 22.
     */
    public static int getPxFromDp(Context context, int dp)
    {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    final protected static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xFF maps
     * negative bytes to 0..255, so (byte)0xA5, which is -91, becomes 165 and gives indexes 10 and
     * 5, that is "a5". The result is twice the input length.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * A null negative text gives a single positive button; otherwise both buttons are shown. The
     * dialog is not cancelable, so back or an outside tap cannot close it, and each button calls
     * listener before dismissing. mContext must be able to host a window, such as an Activity. The
     * title is set only when it is non-null.
     */
    public static void showDialog(Context mContext,String title, String msg, String positiveButtonText, String negativeButtponText, final BaseApplication.DialogButtonClickListener listener){
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // 2. Chain together various setter methods to set the dialog characteristics
        if(negativeButtponText!=null) {
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null)
                                listener.callback(dialog, true);
                            dialog.dismiss();
                        }


                    })
                    .setNegativeButton(negativeButtponText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null)
                                listener.callback(dialog, false);
                            dialog.dismiss();
                        }
                    });
        }else{
            builder.setMessage(msg).setCancelable(false)
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null)
                                listener.callback(dialog, true);
                            dialog.dismiss();
                        }


                    });

        }

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        if(title!=null) dialog.setTitle(title);


        dialog.show();

    }

    /**
     * Does nothing while an alarm is already on. Otherwise it starts the 30 second timer, sets
     * isAlarming and rereads the alarm style from preferences, so a changed setting applies at
     * once. Style 0 plays only the ringtone, 1 only vibrates, and any other value, such as 2, does
     * both. Failures in either step are caught, so one output failing does not stop the other.
     */
    public static void playRingtoneVibrator(int mAlarmDuration ,String mAlarmRingtoneUri) {
        if (isAlarming == false) {
            mRingtoneVibratorTimer.start();

            isAlarming = true;

            mSoundAlarmStyle = Pref.getMyPreferenceManager(context).getValue("mpm_sound_alarm_style", 0);
            // stored style: 0 = sound only, 1 = vibrate only, otherwise both
            if (mSoundAlarmStyle != 1) {
                try {
                    // A new Ringtone is built from the given URI only when none exists or the
                    // previous one has stopped, so a ringtone that is still playing is not
                    // doubled.
                    if (BaseApplication.mRingtone == null || BaseApplication.mRingtone.isPlaying() == false) {
                        BaseApplication.mRingtone = RingtoneManager.getRingtone(
                                context, Uri.parse(mAlarmRingtoneUri));

                        BaseApplication.mRingtone.play();
                        MyLog.log("BaseApplication ", "알람 발생 playRingtoneVibrator play start ");

                    }

                } catch (Exception e) {
                    MyLog.log("BaseApplication ", "알람 발생 playRingtoneVibrator exception : " + e.toString());
                }

            }
            if (mSoundAlarmStyle != 0) {
                try {
                    long[] pattern = new long[]{100, 500, 100, 500, 100, 500,
                            100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500,
                            100, 500, 100, 500, 100, 500, 100, 500, 100, 500,
                            100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500,
                            100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500,
                            100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500,
                            100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500,
                            100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500,
                            100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500,
                    };

                    // Vibrator patterns alternate off and on durations, starting with a delay, so
                    // this waits 100 ms and vibrates 500 ms in turn. Repeat index 0 loops the
                    // whole pattern, so vibration continues until killRingtoneVibrator cancels it.
                    BaseApplication.mVibrator.vibrate(pattern, 0);

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Clears ALARM_TYPE and isAlarming so the next playRingtoneVibrator can start. It stops and
     * drops the ringtone so a fresh one is built next time, and cancels vibration; errors from
     * stop and cancel are ignored. It relies on onCreate having created the timer.
     */
    public static void killRingtoneVibrator() {
        ALARM_TYPE = 0;
        isAlarming = false;
        if(mRingtone!=null){
            try{
                mRingtone.stop();
            }catch (Exception e){

            }

        }
        mRingtone = null;
        if(mVibrator!=null){
            try{
                mVibrator.cancel();
            }catch (Exception e){

            }
        }

        // When reached from the timer's own onFinish, the timer has already ended. When called
        // directly, cancelling keeps onFinish from firing later for this alarm.
        mRingtoneVibratorTimer.cancel();
    }


}
