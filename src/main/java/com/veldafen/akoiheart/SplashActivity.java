/*
 * Shows a splash layout and makes sure at least one user device record exists. It then opens
 * MainActivity after a short delay and closes itself. As a BaseActivity it also binds BleService
 * and registers the BLE receiver for its brief life.
 */
package com.veldafen.akoiheart;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;

public class SplashActivity extends BaseActivity {
    /**
     * Delay in milliseconds before MainActivity opens.
     */
    private final int SPLASH_DISPLAY_LENGTH = 650;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        UserBleDeviceRepo repo = new UserBleDeviceRepo();
        // When the repository returns null or an empty list, a record named with the default_user
        // string is inserted, so at least one record exists afterwards.
        if(repo.getUserBleDeviceList()==null || repo.getUserBleDeviceList().size() ==0){
            UserBleDeviceInfo userBleDeviceInfo = new UserBleDeviceInfo();
            userBleDeviceInfo.setUserName(getString(R.string.default_user));
            repo.insert(userBleDeviceInfo);
        }

        /* New Handler to start the MainActivity
         * and close this Splash-Screen after a short delay.*/
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                /* Create an Intent that will start the MainActivity. */
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(mainIntent);
                // finish removes the splash from the back stack, so pressing back in MainActivity
                // does not return here.
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }
}
