/*
 * Shared key names and limit values with no behaviour of their own: string keys used as field
 * names, and fixed numbers for ranges and on/off codes.
 */
package com.veldafen.akoiheart.network;

public class KEYConstants {
    public static final String KEY_API = "api",

            KEY_HHMM = "hhmm",
            KEY_SLEEPING = "sleeping";

    /**
     * The Fahrenheit limits are the Celsius limits converted: 30 °C is 30*9/5+32 = 86 °F and 10 °C
     * is 50 °F, so both units cover the same range.
     */
    public static final int VAL_MAX_TEMP_C = 30,
        VAL_MIN_TEMP_C = 10,
        VAL_MAX_TEMP_F = 86,
        VAL_MIN_TEMP_F = 50,
        VAL_TEMP_TYPE_C = 0,
        VAL_TEMP_TYPE_F = 1,
        KEY_ALIVE_OFF = 0,
        KEY_ALIVE_ON = 1,
        VAL_MAX_GAS = 100,
        VAL_MIN_GAS = 0,
        VAL_MAX_HUMIDITY = 100,
        VAL_MIN_HUMIDITY = 0;

    /**
     * KEY_ALIVE uses numbers, with 0 for off and 1 for on. The disable flag uses the strings "0"
     * for on and "1" for off.
     */
    public static final String KEY_MODEL = "model",
        KEY_ALIVE = "alive", // off:0 on:1
        KEY_ON="on",
        KEY_OFF="off",
        KEY_DISABLE_ON="0",
        KEY_DISABLE_OFF="1",
        KEY_DISABLE="disable",
        KEY_GAS = "gas",
        KEY_HUMIDITY="humidity",
        KEY_COOLWHITE ="coolwhite",
        KEY_WARMWHITE="warmwhite",
        KEY_ONOFF ="onoff",
        KEY_PARTY = "party",
        KEY_NATIONAL = "national",
        KEY_FWVERSION = "fwversion", // system firmware version
        KEY_REGION_ID = "region_id", // system region ID
        KEY_DEVICE_NICK = "device_nick",
        KEY_DEVICE_ID = "device_id",
        KEY_ID = "id",
        KEY_WEEKLY="weekly",
        KEY_STATUS="status",
        KEY_SHARING ="sharing",
        KEY_SHARING_SENT="sent",
        KEY_SHARING_RECV="recv",
        KEY_TOKEN = "token",
        KEY_SSID = "ssid",
        KEY_READING="reading",
        KEY_VERIFY_CODE="verify_code",
        KEY_OWNER_ID="owner_id",
        KEY_USER_NICK="user_nick",

        KEY_SHARE_ID="share_id",
        KEY_USERFULL="userfull",
        KEY_TEMPERATURE="temperature",
        KEY_PASSWORD="password",
        KEY_USER="user",
        KEY_USER_RECV="user_recv",

        KEY_SERIAL="serial",
        KEY_SERIAL_NO="serial_no",

        KEY_PUSH_KEY="push_key",
        KEY_FW_VERSION="fw_version",

        KEY_CODE="code",
        KEY_NOTICE="notice",
        KEY_PHONE_TYPE="phone_type",

        KEY_RETURN="return",
        KEY_RESULT="result",

        // for scene
        KEY_TIMER_ID="timer_id",
        KEY_PSWD = "pswd",
        KEY_SCENE = "scene";

}
