/*
 * Runs the monitoring screen for a connected sensor. The user switches three sensing modes
 * (movement, reverse and pee) on or off, and the screen shows their state, blink alarms, wave
 * animations and a chart. Taps change the mode flags, check that pee is not combined with the
 * other two, and send a bitmask (movement 1, reverse 2, pee 4) through BleService.
 * onDataReceiveListener decodes the same bitmask from the shared BaseApplication.statusInfo back
 * into the flags, merges the alarm bitmask, updates the views and saves the flags to Pref. After
 * each tap, isOnOffClickChanging and isStandByUiChange make incoming status be ignored for about a
 * second, so a report that arrives right after the tap does not overwrite the flags it just set.
 */
package com.veldafen.akoiheart.main.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.ble.BleConstants;
import com.veldafen.akoiheart.ble.BleService;
import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.main.ViewSizeContainer;
import com.veldafen.akoiheart.main.view.ChartContainerViewController;
import com.veldafen.akoiheart.main.view.MyDialog;
import com.veldafen.akoiheart.main.view.WaveHelper;
import com.veldafen.akoiheart.model.StatusInfo;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;
import com.veldafen.akoiheart.utils.MyLog;
import com.veldafen.akoiheart.utils.Pref;

import java.util.ArrayList;
import java.util.List;

public class MovementFragment extends BaseFragment {
    private static final String TAG = MovementFragment.class.getSimpleName();

    /**
     * Given a width equal to its own height once measured, so it is square; shown only after that
     * sizing.
     */
    LinearLayout ll_center_content_container;
    MainActivity mActivity;
    /**
     * Movement mode flag, bit value 1 of the sensing mask, saved under "is_on_movement" and
     * restored in initBottomBtnState.
     */
    boolean mIsOnMovement;
    /**
     * Squared like ll_center_content_container; the wave views inside it are set up only after
     * this container has its size.
     */
    RelativeLayout rl_waview_container;
    WaveView waveview_back;
    WaveView waveview_front;

    /**
     * Null until initWaveViews runs after the first layout, which is why the wave start and colour
     * paths check for null or catch exceptions.
     */
    WaveHelper mWaveHelperFront;
    WaveHelper mWaveHelperBack;

    ImageView iv_movement;
    ImageView iv_reverse;
    ImageView iv_pee;

    TextView tv_movement_label;
    TextView tv_reverse_label;
    TextView tv_pee_label;

    ImageView iv_baby;
    ImageView iv_main_refresh_icon;

    Pref mPref;
    /**
     * Reverse mode flag, bit value 2 of the sensing mask; pee uses bit value 4.
     */
    boolean mIsOnReverse;
    boolean mIsOnPee;
    TextView tv_alarm_msg;
    /**
     * Alarm flags, one per mode. refreshChangeAlarmUI and setAlarmState raise them, and they are
     * lowered when their mode goes off. They drive the blink animations, the wave alarm colours
     * and the alarm label in changeViews.
     */
    boolean mIsAlarmMovement;
    boolean mIsAlarmReverse;
    boolean mIsAlarmPee;
    RelativeLayout rl_movement;
    RelativeLayout rl_reverse;
    TextView tv_movement_status;
    TextView tv_movement_onoff;
    TextView tv_reverse_onoff;
    TextView tv_pee_onoff;

    /**
     * One infinite alpha blink per mode icon, built once in onCreateView and started or ended by
     * setAlarmAnim.
     */
    AnimatorSet mMovementAnimatorSet;
    AnimatorSet mReverseAnimatorSet;
    AnimatorSet mPeeAnimatorSet;

    ChartContainerViewController mChartContainerViewController;

    private static MovementFragment mFragment;
    LinearLayout ll_no_sensing;
    TextView tv_main_user;
    RelativeLayout rl_main_user;
    /**
     * Tracks the onAttach/onDetach window; setChangeMainUser returns early outside it because it
     * needs getActivity().
     */
    boolean isAttached = false;
    UserBleDeviceRepo mUserBleDeviceRepo;
    /**
     * Created on the thread running onCreateView and used to post the one-second reset of the two
     * standby flags below.
     */
    private Handler uiChangeStandByHandler;
    /**
     * While true, onDataReceiveListener ignores every incoming status.
     */
    private boolean isStandByUiChange = false;
    /**
     * Set by each mode tap just before setOnOffDetect, so that call knows it came from the user
     * and starts the standby window.
     */
    boolean isOnOffClickChanging = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: Pref must exist before initBottomBtnState reads it, and the views
        // must be found before anything else uses them.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_movement, container, false);

        mUserBleDeviceRepo = new UserBleDeviceRepo();
        mActivity = (MainActivity) getActivity();
        mPref = new Pref(getActivity());
        uiChangeStandByHandler = new Handler();
        initFindViews(view);
        initBottomBtnState();
        initViewsSize();
        initOnClickListeners();
        initBlinkAnimations();
        return view;
    }

    /**
     * Each mode icon gets its own set so the three alarms can blink independently.
     */
    private void initBlinkAnimations() {
        mMovementAnimatorSet = initAnimation(iv_movement);
        mReverseAnimatorSet = initAnimation(iv_reverse);
        mPeeAnimatorSet = initAnimation(iv_pee);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isDetecting(BaseApplication.statusInfo)) {
            changeViews(true, false);
        } else {
            changeViews(false, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStandByUiChange = false;
    }

    /**
     * Restores the modes that onDataReceiveListener saved, defaulting to off, and redraws the
     * icons to match.
     */
    private void initBottomBtnState() {
        mIsOnMovement = mPref.getValue("is_on_movement", false);
        mIsOnReverse = mPref.getValue("is_on_reverse", false);
        mIsOnPee = mPref.getValue("is_on_pee", false);
        changeBottomBtnIcons();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MyLog.log(TAG, "life cycle onAttach");
        isAttached = true;
        setChangeMainUser();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.log(TAG, "life cycle onDetach");
        isAttached = false;
    }

    /**
     * Both containers start INVISIBLE until they are squared, and the no-sensing panel stays GONE
     * until a status reports inform 2.
     */
    private void initFindViews(View v) {
        ll_center_content_container = (LinearLayout) v
                .findViewById(R.id.ll_center_content_container);
        rl_waview_container = (RelativeLayout) v.findViewById(R.id.rl_waveview_container);
        waveview_back = (WaveView) v.findViewById(R.id.waveview_back);
        waveview_front = (WaveView) v.findViewById(R.id.waveview_front);
        rl_movement = (RelativeLayout) v.findViewById(R.id.rl_movement);
        rl_reverse = (RelativeLayout) v.findViewById(R.id.rl_reverse);
        tv_movement_status = (TextView) v.findViewById(R.id.tv_movement_status);
        tv_movement_onoff = (TextView) v.findViewById(R.id.tv_movement_onoff);
        tv_reverse_onoff = (TextView) v.findViewById(R.id.tv_reverse_onoff);
        tv_pee_onoff = (TextView) v.findViewById(R.id.tv_pee_onoff);
        tv_pee_label = (TextView) v.findViewById(R.id.tv_pee_label);

        iv_movement = (ImageView) v.findViewById(R.id.iv_movement);
        iv_reverse = (ImageView) v.findViewById(R.id.iv_reverse);
        iv_pee = (ImageView) v.findViewById(R.id.iv_pee);
        tv_movement_label = (TextView) v.findViewById(R.id.tv_movement_label);
        tv_reverse_label = (TextView) v.findViewById(R.id.tv_reverse_label);
        iv_baby = (ImageView) v.findViewById(R.id.iv_baby);

        ll_center_content_container.setVisibility(View.INVISIBLE);
        rl_waview_container.setVisibility(View.INVISIBLE);

        tv_alarm_msg = (TextView) v.findViewById(R.id.tv_alarm_msg);
        mChartContainerViewController = new ChartContainerViewController(getActivity(), v);

        ll_no_sensing = (LinearLayout) v.findViewById(R.id.ll_no_sensing);
        ll_no_sensing.setVisibility(View.GONE);

        tv_main_user = (TextView) v.findViewById(R.id.tv_main_user);
        rl_main_user = (RelativeLayout) v.findViewById(R.id.rl_main_user);
        iv_main_refresh_icon = (ImageView) v.findViewById(R.id.iv_main_refresh_icon);

    }

    private void initViewsSize() {
        setSizeLlCenterContentContainer();
        setSizeRlWaveViewContainerContainer();
    }

    /**
     * Reuses the width cached in ViewSizeContainer when it is nonzero; zero means it has not been
     * measured yet, so the method waits for the first layout. Example: a measured height of 600 px
     * gives width 600, and 600 is cached for later instances.
     */
    private void setSizeLlCenterContentContainer() {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_center_content_container.getLayoutParams();
        if (ViewSizeContainer.ll_content_container_width != 0) {
            params.width = ViewSizeContainer.ll_content_container_width;
            ll_center_content_container.setLayoutParams(params);
            ll_center_content_container.setVisibility(View.VISIBLE);
        } else {
            ll_center_content_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so it fires only once, because the
                    // setLayoutParams below causes another layout pass.
                    ll_center_content_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    params.width = ll_center_content_container.getHeight();
                    ll_center_content_container.setLayoutParams(params);
                    ll_center_content_container.setVisibility(View.VISIBLE);
                    ViewSizeContainer.ll_content_container_width = ll_center_content_container.getHeight();
                }
            });
        }
    }

    private void setSizeRlWaveViewContainerContainer() {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_waview_container.getLayoutParams();
        // Cached path: the wave views are set up at once. Otherwise that waits for the layout
        // callback, so mWaveHelperFront and mWaveHelperBack stay null until then.
        if (ViewSizeContainer.rl_waveview_container_width != 0) {
            params.width = ViewSizeContainer.rl_waveview_container_width;
            rl_waview_container.setLayoutParams(params);
            rl_waview_container.setVisibility(View.VISIBLE);
            initWaveViews();
        } else {
            rl_waview_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rl_waview_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    params.width = rl_waview_container.getHeight();
                    ViewSizeContainer.rl_waveview_container_width = rl_waview_container.getHeight();
                    rl_waview_container.setLayoutParams(params);
                    rl_waview_container.setVisibility(View.VISIBLE);
                    initWaveViews();
                }
            });
        }
    }

    /**
     * Sends the device the current mode mask after a tap, or stops detection when every mode is
     * off. It also starts and times the standby window that pauses status handling.
     */
    private void setOnOffDetect(final StatusInfo statusInfo) {
        // Only a tap-triggered call starts suppression. Other calls still post the reset below.
        if (isOnOffClickChanging) {
            isStandByUiChange = true;
        }
        // Every call posts its own reset. For two taps 400 ms apart, the first reset runs about
        // 600 ms after the second tap and clears both flags.
        uiChangeStandByHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isStandByUiChange = false;
                isOnOffClickChanging = false;
            }
        }, 1000);
        // Some mode is on. If the device is not detecting yet, the waves start with animation
        // before the mask is sent; otherwise only the new mask is sent.
        if (mIsOnMovement || mIsOnReverse || mIsOnPee) {
            if (!isDetecting(statusInfo)) {
                changeViews(true, true);
                sendControlPacket(statusInfo.getMacAddress());
            } else {
                sendControlPacket(statusInfo.getMacAddress());
            }
        } else {
            // Every mode is off. Views are cleared and DETECT_STOP is written only when the device
            // currently reports detecting; otherwise nothing is sent.
            if (isDetecting(statusInfo)) {
                changeViews(false, false);
                BleService.writeCharacteristic(statusInfo.getMacAddress(), BleConstants.BLE_PACKET_DETECT_STOP);
            }
        }
    }

    private void refreshBottomBtnIcons() {
        changeBottomBtnIcons();
    }

    private void initOnClickListeners() {
        iv_movement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode taps are ignored while the chart is expanded.
                if (mChartContainerViewController.isExpanded())
                    return;
                try {
                    MyLog.log(TAG, "rl_movement click");
                    // A tap needs a known status whose device is connected; otherwise it only
                    // shows the need-connection dialog.
                    if (BaseApplication.statusInfo != null && mActivity.isConnected(BaseApplication.statusInfo.getMacAddress())) {
                        // Turning the mode off stops the ringtone only when the sounding alarm is
                        // of the movement type, and clears this mode's alarm flag.
                        if (mIsOnMovement) {
                            // 사용자가 움직임을 off시켰을때 경보울림을 해제시키는작업
                            mIsOnMovement = false;
                            if (BaseApplication.isAlarming && BaseApplication.ALARM_TYPE == MyDialog.ALARM_MOVEMENT) {
                                BaseApplication.killRingtoneVibrator();
                            }
                            if (mIsAlarmMovement) {
                                mIsAlarmMovement = false;
                            }
                        } else {
                            // Turning it on goes through checkEnableOnItem. That can refuse with a
                            // dialog, in which case the flag stays false and the resulting mask is
                            // sent unchanged.
                            mIsOnMovement = checkEnableOnItem(0);
                        }
                        // Must be set before setOnOffDetect so that call opens the standby window.
                        isOnOffClickChanging = true;
                        setOnOffDetect(BaseApplication.statusInfo);
                        changeBtnTvStatus(mIsOnMovement, tv_movement_label, tv_movement_onoff);
                        refreshBottomBtnIcons();
                        MyLog.log(TAG, "rl_movement click mIsOnMovement " + mIsOnMovement);
                    } else {
                        BaseApplication.showDialog(getActivity(), null,
                                getString(R.string.msg_need_connect_ble), getString(R.string.label_confirm), null, new BaseApplication.DialogButtonClickListener() {
                                    @Override
                                    public void callback(DialogInterface dialog, boolean isConfirmed) {

                                    }
                                });
                    }
                } catch (Exception e) {

                }
            }
        });

        // Same flow as the movement icon, for the reverse mode with index 1 and alarm type
        // ALARM_REVERSE.
        iv_reverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.log(TAG, "iv_reverse click");
                if (mChartContainerViewController.isExpanded())
                    return;

                try {
                    if (BaseApplication.statusInfo != null && mActivity.isConnected(BaseApplication.statusInfo.getMacAddress())) {
                        if (mIsOnReverse) {
                            mIsOnReverse = false;
                            // 뒤집기 스타트버튼 off시킨경우 경보울림 취소
                            if (BaseApplication.isAlarming && BaseApplication.ALARM_TYPE == MyDialog.ALARM_REVERSE) {
                                BaseApplication.killRingtoneVibrator();
                            }
                            if (mIsAlarmReverse)
                                mIsAlarmReverse = false;
                        } else {
                            mIsOnReverse = checkEnableOnItem(1);
                        }
                        isOnOffClickChanging = true;
                        setOnOffDetect(BaseApplication.statusInfo);
                        changeBtnTvStatus(mIsOnReverse, tv_reverse_label, tv_reverse_onoff);
                        refreshBottomBtnIcons();
                    } else {
                        BaseApplication.showDialog(getActivity(), null,
                                getString(R.string.msg_need_connect_ble), getString(R.string.label_confirm), null, new BaseApplication.DialogButtonClickListener() {
                                    @Override
                                    public void callback(DialogInterface dialog, boolean isConfirmed) {

                                    }
                                });
                    }
                } catch (Exception e) {
                }
            }
        });

        // Same flow for the pee mode with index 2. checkEnableOnItem refuses it while movement or
        // reverse is on.
        iv_pee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.log(TAG, "iv_pee click");
                if (mChartContainerViewController.isExpanded())
                    return;

                try {
                    if (BaseApplication.statusInfo != null && mActivity.isConnected(BaseApplication.statusInfo.getMacAddress())) {
                        if (mIsOnPee) {
                            mIsOnPee = false;
                            // 수분 스타트버튼 off시킨경우 경보울림 취소
                            if (BaseApplication.isAlarming && BaseApplication.ALARM_TYPE == MyDialog.ALARM_PEE) {
                                BaseApplication.killRingtoneVibrator();
                            }
                            if (mIsAlarmPee)
                                mIsAlarmPee = false;
                        } else {
                            mIsOnPee = checkEnableOnItem(2);
                        }
                        isOnOffClickChanging = true;
                        setOnOffDetect(BaseApplication.statusInfo);
                        changeBtnTvStatus(mIsOnPee, tv_pee_label, tv_pee_onoff);
                        refreshBottomBtnIcons();
                    } else {
                        BaseApplication.showDialog(getActivity(), null,
                                getString(R.string.msg_need_connect_ble), getString(R.string.label_confirm), null, new BaseApplication.DialogButtonClickListener() {
                                    @Override
                                    public void callback(DialogInterface dialog, boolean isConfirmed) {

                                    }
                                });
                    }
                } catch (Exception e) {
                }
            }
        });

        // Cycles the main device to the next entry in the connected GATT list and refreshes the
        // user row.
        rl_main_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connected devices there is nothing to cycle.
                if (BaseApplication.mBluetoothGattList == null || BaseApplication.mBluetoothGattList.size() < 1)
                    return;
                MyLog.log(TAG, "연결 테스트 센서감지 mBluetoothGattList size: " + BaseApplication.mBluetoothGattList.size());
                try {
                    // Switching users is refused with a dialog while an alarm is sounding.
                    if (!BaseApplication.isAlarming) {
                        String macAddress = BaseApplication.mainUserBleDeviceInfo.getMacAddress();
                        int nextNumber = 0;
                        int findIndex = 0;
                        // Finds the main device's address in the list, ignoring case. If it is
                        // absent, findIndex stays 0, so the next device is index 1, or 0 when the
                        // list has one entry.
                        for (int i = 0; i < BaseApplication.mBluetoothGattList.size(); i++) {
                            if (macAddress.trim().equalsIgnoreCase(BaseApplication.mBluetoothGattList.get(i).getDevice().getAddress())) {
                                findIndex = i;
                            }
                        }
                        // Wraps around the list. With 3 devices, index 2 goes to 0 and index 0
                        // goes to 1.
                        nextNumber = findIndex == BaseApplication.mBluetoothGattList.size() - 1 ? 0 : findIndex + 1;

                        // Reloads the stored user record for the chosen device's address and makes
                        // it the main device.
                        BaseApplication.mainUserBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(BaseApplication.mBluetoothGattList.get(nextNumber).getDevice().getAddress());
                        setChangeMainUser();
                    } else {
                        BaseApplication.showDialog(getActivity(), null,
                                getString(R.string.popup_msg_not_change_user), getString(R.string.label_confirm), null, null);
                    }
                } catch (Exception e) {
                    MyLog.log(TAG, "rl_main_user.setOnClickListener exception: " + e.toString());
                }
            }
        });

    }

    /**
     * Index 0 is movement, 1 is reverse and 2 is pee. Movement and reverse may run together but
     * not with pee, so pee needs both off. The dialog text depends on which of them is on. The
     * result becomes the new value of the tapped flag.
     */
    private boolean checkEnableOnItem(int onItemIndex) {
        if (onItemIndex == 0 || onItemIndex == 1) {
            if (mIsOnPee) {
                BaseApplication.showDialog(getActivity(), null, getString(R.string.msg_need_off_pee), getString(R.string.label_confirm), null, null);
                return false;
            } else {
                return true;
            }
        } else {
            if (mIsOnMovement || mIsOnReverse) {
                if (mIsOnReverse && mIsOnMovement) {
                    BaseApplication.showDialog(getActivity(), null, getString(R.string.msg_need_off_breath_reverse), getString(R.string.label_confirm), null, null);
                } else if (mIsOnReverse) {
                    BaseApplication.showDialog(getActivity(), null, getString(R.string.msg_need_off_reverse), getString(R.string.label_confirm), null, null);
                } else if (mIsOnMovement) {
                    BaseApplication.showDialog(getActivity(), null, getString(R.string.msg_need_off_breath), getString(R.string.label_confirm), null, null);
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Builds the sensing mask by adding 1 for movement, 2 for reverse and 4 for pee. Movement plus
     * pee gives 5, all three give 7. It is the same encoding that onDataReceiveListener decodes
     * from getSensing.
     */
    private void sendControlPacket(final String macAddress) {
        // The connection check uses the shared status's address; the packets themselves go to the
        // macAddress argument.
        if (mActivity.isConnected(BaseApplication.statusInfo.getMacAddress())) {
            MyLog.log(TAG, " mIsOnMovement " + mIsOnMovement + " mIsOnReverse: " + mIsOnReverse + " mIsOnPee: " + mIsOnPee);
            byte value = 0x00;
            if (mIsOnMovement) {
                value += 1;
            }
            if (mIsOnReverse) {
                value += 2;
            }
            if (mIsOnPee) {
                value += 4;
            }
            sendSensingPacket(macAddress, value);
            // 움직임이 켜졌을때만 호흡수 시작하기
            if (mIsOnMovement) {
                // Written 500 ms after the select packet, on the main looper, and only while the
                // reported program version is below 109. Exceptions from the shared status are
                // caught inside the runnable.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (BaseApplication.statusInfo.getProgramVersion() < 109) {
                                BleService.writeCharacteristic(macAddress, BleConstants.BLE_PACKET_CONNECTED_START);
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * A zero mask selects no sensor and then writes DETECT_STOP 300 ms later. Any other mask is
     * written inside the fixed six-byte frame, at index 4.
     */
    private void sendSensingPacket(final String macAddress, byte value) {
        MyLog.log(TAG, "sendSensingPacket " + value);
        byte[] buffer = {40, 67, 68, 2, value, 41};
        if (value == 0) {
            BleService.writeCharacteristic(macAddress, BleConstants.BLE_PACKET_SELECT_SENSOR_NONE);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleService.writeCharacteristic(macAddress, BleConstants.BLE_PACKET_DETECT_STOP);
                }
            }, 300);
        } else {
            BleService.writeCharacteristic(macAddress, buffer);
        }
    }

    /**
     * Picks the on or off drawable for each mode from its flag and resets alpha to 1, so an icon
     * left partway through a blink is shown fully opaque.
     */
    private void changeBottomBtnIcons() {
        if (mIsOnMovement) {
            iv_movement.setImageResource(R.drawable.btn_main_movement_on);
            iv_movement.setAlpha(1f);
        } else {
            iv_movement.setImageResource(R.drawable.btn_main_movement_off);
            iv_movement.setAlpha(1f);
        }

        if (mIsOnReverse) {
            iv_reverse.setImageResource(R.drawable.btn_main_reverse_on);
            iv_reverse.setAlpha(1f);
        } else {
            iv_reverse.setImageResource(R.drawable.btn_main_reverse_off);
            iv_reverse.setAlpha(1f);
        }

        if (mIsOnPee) {
            iv_pee.setImageResource(R.drawable.btn_main_pee_on);
            iv_pee.setAlpha(1f);
        } else {
            iv_pee.setImageResource(R.drawable.btn_main_pee_off);
            iv_pee.setAlpha(1f);
        }
    }

    /**
     * Colours the mode's title and on/off text and sets the on/off string from isOn.
     */
    private void changeBtnTvStatus(boolean isOn, TextView btnTitleTv, TextView onOffTv) {
        if (isOn) {
            btnTitleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorLavenderBlue));
            onOffTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorOnDetect));
            onOffTv.setText(getString(R.string.choice_turn_on));
        } else {
            btnTitleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorOffDetectLabel));
            onOffTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorOffDetect));
            onOffTv.setText(getString(R.string.choice_turn_off));
        }
    }

    /**
     * isOn starts the waves, with the animation choice passed through, and shows the alarm label
     * and alert image when any alarm flag is set. Off cancels the waves and clears all three mode
     * flags. Both paths then redraw the user row, icons and labels from the flags.
     */
    private void changeViews(boolean isOn, boolean isAnimating) {
        try {
            // The default image is set first and replaced by the alert image only when an alarm
            // flag is set.
            iv_baby.setImageResource(R.drawable.img_baby_d);
            if (isOn) {
                startWaveViews(isAnimating);
                if (mIsAlarmMovement || mIsAlarmReverse || mIsAlarmPee) {
                    tv_movement_status.setText(getString(R.string.label_alarm));
                    iv_baby.setImageResource(R.drawable.img_baby_alert_1);
                } else {
                    tv_movement_status.setText("");
                }
            } else {
                tv_movement_status.setText("");
                cancelWaveViews();
                // Flags are cleared before the icons and labels below are redrawn, so they show
                // off.
                mIsOnMovement = mIsOnReverse = mIsOnPee = false;
            }

            setChangeMainUser();

            changeBottomBtnIcons();
            changeBtnTvStatus(mIsOnPee, tv_pee_label, tv_pee_onoff);
            changeBtnTvStatus(mIsOnReverse, tv_reverse_label, tv_reverse_onoff);
            changeBtnTvStatus(mIsOnMovement, tv_movement_label, tv_movement_onoff);

            tv_alarm_msg.setText("");

        } catch (Exception e) {

        }
    }

    /**
     * Public, so other components can refresh the user row. All view changes are posted to the
     * activity's UI thread.
     */
    public void setChangeMainUser() {
        if (!isAttached) {
            MyLog.log(TAG, "585 setChangeMainUser isAttached: " + isAttached);
            return;
        }

        // No connected devices: the user row is hidden and the baby image is shown instead.
        if (BaseApplication.mBluetoothGattList == null || BaseApplication.mBluetoothGattList.size() <= 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        rl_main_user.setVisibility(View.GONE);
                        iv_baby.setVisibility(View.VISIBLE);
                    }catch (Exception e){

                    }
                }
            });
        } else {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (BaseApplication.mainUserBleDeviceInfo != null) {
                                iv_baby.setVisibility(View.INVISIBLE);
                                rl_main_user.setVisibility(View.VISIBLE);

                                UserBleDeviceInfo mainUserBleDeviceInfo = BaseApplication.mainUserBleDeviceInfo;
                                // The name comes from the repository record looked up by address,
                                // not from the object held in BaseApplication.
                                mainUserBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(mainUserBleDeviceInfo.getMacAddress());
                                tv_main_user.setText(mainUserBleDeviceInfo.getUserName());
                                // The refresh icon appears only when there is more than one
                                // device, since tapping the row cycles between them.
                                if (BaseApplication.mBluetoothGattList.size() > 1) {
                                    iv_main_refresh_icon.setVisibility(View.VISIBLE);
                                } else {
                                    iv_main_refresh_icon.setVisibility(View.GONE);
                                }
                            } else {
                                rl_main_user.setVisibility(View.GONE);
                                iv_baby.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            } catch (Exception e) {

            }

        }
    }

    /**
     * True only when the status is non-null, its device is connected, its status is 1 and its
     * sensing mask is at least 1. onDataReceiveListener applies the same status and sensing test.
     */
    private boolean isDetecting(StatusInfo statusInfo) {
        boolean isSensing = false;
        if (statusInfo == null)
            return false;

        if (mActivity.isConnected(statusInfo.getMacAddress())) {
            if (statusInfo == null) return false;
            MyLog.log(TAG, "isDetecting getSensing" + statusInfo.getSensing());
            if (statusInfo.getStatus() == 1 && statusInfo.getSensing() >= 1) {
                isSensing = true;
            }
        }
        return isSensing;
    }

    /**
     * Sets up two circular wave views with a 1 dp border, water levels 0.4 and 0.5 and near-zero
     * amplitude. It creates their helpers last, so a non-null helper means the views are ready.
     */
    private void initWaveViews() {
        waveview_front.setBorder(BaseApplication.getPxFromDp(getActivity(), 1), Color.parseColor("#cccccc"));
        waveview_back.setBorder(BaseApplication.getPxFromDp(getActivity(), 1), Color.parseColor("#cccccc"));
        waveview_front.setShapeType(WaveView.ShapeType.CIRCLE);
        waveview_back.setShapeType(WaveView.ShapeType.CIRCLE);
        waveview_front.setWaveColor(0, Color.parseColor("#cccccc"));
        waveview_back.setWaveColor(Color.parseColor("#f1f1f1"), 0);
        waveview_front.setWaterLevelRatio(0.4f);
        waveview_back.setWaterLevelRatio(0.5f);
        waveview_front.setAmplitudeRatio(0.0001f);
        waveview_back.setAmplitudeRatio(0.0001f);

        waveview_back.setShowWave(true);
        waveview_front.setShowWave(true);
        mWaveHelperFront = new WaveHelper(waveview_front, WaveHelper.TYPE_MOVEMENT_FRONT);
        mWaveHelperBack = new WaveHelper(waveview_back, WaveHelper.TYPE_MOVEMENT_BACK);
    }

    @Override
    public void onConnectListener(String macAddress, int status) {
        super.onConnectListener(macAddress, status);
        MyLog.log(TAG, "onConnectListener : macAddress: " + macAddress + " connectState: " + status);
        if (status == BleConstants.STATE_DISCONNECTED) {
            if (BaseApplication.mainUserBleDeviceInfo == null || !mActivity.isConnected(BaseApplication.mainUserBleDeviceInfo.getMacAddress())) {
                changeViews(false, false);
                mChartContainerViewController.setVisibleTvMovementVal(false);
                stopAlarmAnim(mMovementAnimatorSet);
                stopAlarmAnim(mReverseAnimatorSet);
                stopAlarmAnim(mPeeAnimatorSet);
                ll_no_sensing.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only the back helper and cancels both. Before the first layout the helpers are null,
     * and the resulting exception is caught.
     */
    private void cancelWaveViews() {
        try {
            if (mWaveHelperBack.isWaving()) {
                mWaveHelperBack.cancel();
                mWaveHelperFront.cancel();
            }
        } catch (Exception e) {

        }
    }

    /**
     * A no-op before the first layout, and also when the back helper is already waving, so
     * repeated calls do not restart the waves.
     */
    private void startWaveViews(boolean isAnimation) {
        if (mWaveHelperBack != null && !mWaveHelperBack.isWaving()) {
            mWaveHelperFront.start(isAnimation);
            mWaveHelperBack.start(isAnimation);
        }
    }

    @Override
    public void onDataReceiveListener() {
        super.onDataReceiveListener();
        final StatusInfo statusInfo = BaseApplication.statusInfo;

        try {
            MyLog.log(TAG, "1000 onDataReceiveListener getStatus " + statusInfo.getStatus() + " getSensing: " + statusInfo.getSensing() + " , isStandByUiChange:" + isStandByUiChange);
            // Skipped entirely during the standby window after a tap, including the Pref save and
            // the no-sensing panel.
            if (!isStandByUiChange) {
                if (statusInfo.getStatus() == 1 && statusInfo.getSensing() >= 1) {
                    // Decodes the mask: 1 is movement, 2 is reverse, 4 is pee. For example, 6
                    // gives reverse and pee. Alarm flags of modes now off are cleared, flags of
                    // modes still on keep their value, and a value above 7 leaves all flags
                    // unchanged.
                    switch (statusInfo.getSensing()) {
                        case 0:
                            mIsOnMovement = false;
                            mIsOnReverse = false;
                            mIsOnPee = false;
                            mIsAlarmMovement = false;
                            mIsAlarmReverse = false;
                            mIsAlarmPee = false;
                            break;
                        case 1:
                            mIsOnMovement = true;
                            mIsOnReverse = false;
                            mIsOnPee = false;
                            mIsAlarmReverse = false;
                            mIsAlarmPee = false;
                            break;
                        case 2:
                            mIsOnMovement = false;
                            mIsOnReverse = true;
                            mIsOnPee = false;
                            mIsAlarmMovement = false;
                            mIsAlarmPee = false;
                            break;
                        case 3:
                            mIsOnMovement = true;
                            mIsOnReverse = true;
                            mIsOnPee = false;
                            mIsAlarmPee = false;
                            break;
                        case 4:
                            mIsOnMovement = false;
                            mIsOnReverse = false;
                            mIsOnPee = true;
                            mIsAlarmMovement = false;
                            mIsAlarmReverse = false;
                            break;
                        case 5:
                            mIsOnMovement = true;
                            mIsOnReverse = false;
                            mIsOnPee = true;
                            mIsAlarmReverse = false;
                            break;
                        case 6:
                            mIsOnMovement = false;
                            mIsOnReverse = true;
                            mIsOnPee = true;
                            mIsAlarmMovement = false;
                            break;
                        case 7:
                            mIsOnMovement = true;
                            mIsOnReverse = true;
                            mIsOnPee = true;
                            break;
                    }
                    if (mIsOnMovement) {
                        mChartContainerViewController.setVisibleTvMovementVal(true);
                    } else {
                        mChartContainerViewController.setVisibleTvMovementVal(false);
                    }
                    // The order matters. The app alarm type raises a flag first, then the device
                    // alarm mask is merged and the blinks synced, then the wave colours are
                    // chosen. changeViews runs last so the label and image reflect the final
                    // flags.
                    refreshChangeAlarmUI();
                    blinkBottomBtn(statusInfo);
                    if (mIsAlarmMovement || mIsAlarmReverse || mIsAlarmPee) {
                        changeAlarmColor(true);
                    } else {
                        changeAlarmColor(false);
                    }

                    changeViews(true, true);

                    // Breath data is added only for masks that include the movement bit, which are
                    // the odd values 1, 3, 5 and 7.
                    if (statusInfo.getSensing() == 1
                            || statusInfo.getSensing() == 3
                            || statusInfo.getSensing() == 5
                            || statusInfo.getSensing() == 7) {
                        MyLog.log(TAG, "StatusInfo getPulse " + statusInfo.getPulse());
                        mChartContainerViewController.addBreathData(statusInfo.getXyzVar());
                    }
                } else {
                    // Not detecting: every mode and alarm flag is cleared, the blinks stop and the
                    // alarm colours and movement value are turned off.
                    mIsOnPee = false;
                    mIsOnMovement = false;
                    mIsOnReverse = false;
                    mIsAlarmMovement = false;
                    mIsAlarmReverse = false;
                    mIsAlarmPee = false;
                    changeViews(false, false);
                    setAlarmAnim();
                    changeAlarmColor(false);
                    mChartContainerViewController.setVisibleTvMovementVal(false);
                }
                // Saved after each processed status so initBottomBtnState can restore them when
                // the view is recreated.
                mPref.put("is_on_movement", mIsOnMovement);
                mPref.put("is_on_reverse", mIsOnReverse);
                mPref.put("is_on_pee", mIsOnPee);

                // Inform value 2 shows the no-sensing panel; any other value hides it.
                if (statusInfo.getInform() == 2) {
                    ll_no_sensing.setVisibility(View.VISIBLE);
                } else {
                    ll_no_sensing.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){

        }

    }

    private void changeAlarmColor(boolean isUseAlarmColor) {
        // 경보인경우 알람컬러 수정 기존 컬러로,
        // The wave helpers exist only after the first layout; before it there is nothing to colour.
        if (mWaveHelperFront == null)
            return;
        mWaveHelperFront.setAlarmWaveColors(isUseAlarmColor);
        mWaveHelperBack.setAlarmWaveColors(isUseAlarmColor);
    }

    /**
     * With status 1 and a nonzero sensing mask, the device's alarm mask is merged into the flags.
     * Otherwise all alarm flags are cleared. Either way the blinks are then synced. getAlarmState
     * is used here only for logging.
     */
    private void blinkBottomBtn(StatusInfo statusInfo) {
        MyLog.log(TAG, "1000 blinkBottomBtn getAlarmState(): " + getAlarmState(statusInfo));
        if (statusInfo.getStatus() == 1 && statusInfo.getSensing() != 0) {
            setAlarmState(statusInfo.getAlarm());
            MyLog.log(TAG, "알람 blinkBottomBtn: " + ",mIsAlarmReverse: " + mIsAlarmReverse);
            setAlarmAnim();
        } else {
            mIsAlarmMovement = false;
            mIsAlarmReverse = false;
            mIsAlarmPee = false;
            setAlarmAnim();
        }

    }

    /**
     * While an app-level alarm is sounding, its type raises the matching flag. This never lowers a
     * flag.
     */
    private void refreshChangeAlarmUI() {
        if (BaseApplication.isAlarming && BaseApplication.ALARM_TYPE != 0) {
            if (BaseApplication.ALARM_TYPE == MyDialog.ALARM_MOVEMENT) {
                mIsAlarmMovement = true;
            } else if (BaseApplication.ALARM_TYPE == MyDialog.ALARM_REVERSE) {
                mIsAlarmReverse = true;
            } else if (BaseApplication.ALARM_TYPE == MyDialog.ALARM_PEE) {
                mIsAlarmPee = true;
            }
        }

        MyLog.log(TAG, "알람 refreshChangeAlarmUI:  "
                        + ",mIsAlarmMovement: " + mIsAlarmMovement
                        + " ,mIsAlarmReverse: " + mIsAlarmReverse
                        + " ,mIsAlarmPee: " + mIsAlarmPee
        );
    }

    /**
     * The alarm mask uses the sensing bit layout, and a bit raises its alarm flag only when that
     * mode is on. For example, 3 with only reverse on raises reverse alone. 0 clears every flag
     * unless an app alarm is sounding, and values outside 0 to 7 change nothing.
     */
    private void setAlarmState(int alarmType) {

        switch (alarmType) {
            case 0:
                if (!BaseApplication.isAlarming) {
                    mIsAlarmMovement = false;
                    mIsAlarmReverse = false;
                    mIsAlarmPee = false;
                }
                break;
            case 1:
                if (mIsOnMovement) {
                    mIsAlarmMovement = true;
                }
                break;
            case 2:
                if (mIsOnReverse) {
                    mIsAlarmReverse = true;
                }
                break;
            case 3:
                if (mIsOnMovement) {
                    mIsAlarmMovement = true;
                }
                if (mIsOnReverse) {
                    mIsAlarmReverse = true;
                }
                break;
            case 4:
                if (mIsOnPee) {
                    mIsAlarmPee = true;
                }
                break;
            case 5:
                if (mIsOnMovement) {
                    mIsAlarmMovement = true;
                }
                if (mIsOnPee) {
                    mIsAlarmPee = true;
                }
                break;
            case 6:
                if (mIsOnReverse) {
                    mIsAlarmReverse = true;
                }
                if (mIsOnPee) {
                    mIsAlarmPee = true;
                }
                break;
            case 7:
                if (mIsOnReverse) {
                    mIsAlarmReverse = true;
                }
                if (mIsOnPee) {
                    mIsAlarmPee = true;
                }
                if (mIsOnMovement) {
                    mIsAlarmMovement = true;
                }
                break;
        }
    }

    /**
     * Starts the blink of each mode whose alarm flag is set and ends the others.
     */
    private void setAlarmAnim() {
        MyLog.log(TAG, "알람 setAlarmAnim:  "
                        + ",mIsAlarmMovement: " + mIsAlarmMovement
                        + " ,mIsAlarmReverse: " + mIsAlarmReverse
                        + " ,mIsAlarmPee: " + mIsAlarmPee
        );
        if (mIsAlarmMovement) {
            startAlarmAnim(mMovementAnimatorSet);
        } else {
            stopAlarmAnim(mMovementAnimatorSet);
        }
        if (mIsAlarmReverse) {
            startAlarmAnim(mReverseAnimatorSet);
        } else {
            stopAlarmAnim(mReverseAnimatorSet);
        }
        if (mIsAlarmPee) {
            startAlarmAnim(mPeeAnimatorSet);
        } else {
            stopAlarmAnim(mPeeAnimatorSet);
        }
    }

    /**
     * Reduces the alarm mask to one code: 1 or 5 give 1; 2, 3, 6 or 7 give 2; 4 gives 3; anything
     * else, or a non-active status, gives 0. For example, mask 3 returns 2.
     */
    private int getAlarmState(StatusInfo statusInfo) {

        if (statusInfo.getStatus() == 1 && statusInfo.getSensing() != 0 && statusInfo.getAlarm() != 0) {
            if (statusInfo.getAlarm() == 1
                    || statusInfo.getAlarm() == 5) {
                return 1;
            } else if (statusInfo.getAlarm() == 2
                    || statusInfo.getAlarm() == 3
                    || statusInfo.getAlarm() == 6
                    || statusInfo.getAlarm() == 7) {
                return 2;
            } else if (statusInfo.getAlarm() == 4) {
                return 3;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }


    /**
     * Fades alpha from 1 to 0.5 and back over 1500 ms, linearly, repeating forever in reverse
     * mode. Wrapping it in a set lets start, end and isStarted control it as one unit.
     */
    private AnimatorSet initAnimation(ImageView targetView) {
        List<Animator> animatorList = new ArrayList<Animator>();

        ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "alpha", 1f, 0.5f, 1f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setDuration(1500);
        animator.setInterpolator(new LinearInterpolator());
        animatorList.add(animator);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        return animatorSet;
    }

    private void startAlarmAnim(AnimatorSet animatorSet) {
        if (animatorSet != null) {
            MyLog.log(TAG, "startAlarmAnim isStarted " + animatorSet.isStarted());
            // The isStarted check keeps a running blink going rather than restarting it on every
            // status packet.
            if (!animatorSet.isStarted()) {
                MyLog.log(TAG, "startAlarmAnim");
                animatorSet.start();
            }
        }
    }

    private void stopAlarmAnim(AnimatorSet animatorSet) {
        if (animatorSet != null) {
            // end() jumps the animator to its final alpha, then every icon is redrawn, which also
            // resets the alpha of all three.
            animatorSet.end();
            changeBottomBtnIcons();
        }
    }

}
