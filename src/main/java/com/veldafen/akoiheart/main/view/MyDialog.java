/*
 * An activity that shows an alarm message over the lock screen. The alarm type comes from the
 * intent extra "ALARM_TYPE", and the user name from "USER_NAME" is put in front of the message.
 * The static isShow flag keeps a second instance from showing another dialog on top; that instance
 * just finishes. Confirming dismisses the dialog, stops the ringtone and vibration for disconnect
 * alarms, and brings MainActivity forward.
 */
package com.veldafen.akoiheart.main.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.utils.MyLog;

public class MyDialog extends AppCompatActivity{

	private static final String TAG = "MyDialog";

	Context context;

	public static final int ALARM_DISCONNECT = 1;
	public static final int ALARM_MOVEMENT = 2;
	public static final int ALARM_REVERSE = 3;
	public static final int ALARM_PEE = 4;

	/**
	 * Static across instances: while a dialog is up, a new instance shows none and closes. Cleared
	 * on confirm and when the instance that showed the dialog is destroyed.
	 */
	public static boolean isShow;

	String userName = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared on every creation, including type 0 and duplicate instances that show nothing.
		BaseApplication.isOnDisconnectedAlarm = false;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags let the window appear over the lock screen and switch the screen on when the
		// alarm fires.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		context = this;
		// A missing extra yields 0, which takes the finish path below.
		final int alarmType = getIntent().getIntExtra("ALARM_TYPE", 0);

		try {
			userName = getIntent().getStringExtra("USER_NAME");
			// A null name becomes empty, so the message never starts with "null".
			if (userName == null)
				userName = "";
		} catch (Exception e) {
		}

		MyLog.log("MyDialog", "알람 발생 MyDialog onCreate()");

		if (alarmType == 0) {
			finish();
			isShow = false;
		} else {
			if (!isShow) {
				alt_bld = new AlertDialog.Builder(MyDialog.this);
				String msg = "";
				// A type outside 1 to 4 leaves msg empty, so the dialog shows only the title and
				// the button.
				switch (alarmType) {
					case ALARM_DISCONNECT:
						msg = userName + " " + getString(R.string.msg_alert_disconnect);
						break;
					case ALARM_MOVEMENT:
						msg = userName + " " + getString(R.string.msg_movement_alarm);
						break;
					case ALARM_REVERSE:
						msg = userName + " " + getString(R.string.msg_rollover_alarm);
						break;
					case ALARM_PEE:
						msg = userName + " " + getString(R.string.msg_diaper_alarm);
						break;
				}

				// Not cancelable, so Back and outside touches cannot close it; the confirm button
				// is the only way out.
				alt_bld.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.label_confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {

										if (alarmType == ALARM_DISCONNECT) {
											BaseApplication.killRingtoneVibrator();
										}
										// Action for 'Yes' Button
										dialog.dismiss();
										MyDialog.this.overridePendingTransition(0, 0);
										isShow = false;
										Intent intent = new Intent(context, MainActivity.class);
										// CLEAR_TOP with SINGLE_TOP reuses an existing
										// MainActivity and closes activities above it, instead of
										// stacking a new one.
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();

									}
								});
				alt_bld.setTitle("AKOI HEART");

				final AlertDialog alert = alt_bld.create();
				alert.show();
				// Set only after show succeeds.
				isShow = true;
			} else {
				// Duplicate instance: alt_bld stays null, so its onDestroy leaves the flag of the
				// showing instance alone.
				finish();
			}
		}
		MyLog.log("MyDialog", "onCreate()");

	}

	/**
	 * Although it is declared after onCreate, this instance field is initialized to null at
	 * construction, before onCreate runs.
	 */
	AlertDialog.Builder alt_bld = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the instance that built the dialog clears the flag.
		if (alt_bld != null)
			isShow = false;
	}

}
