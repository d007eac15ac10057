/*
 * Holds the string constants for the server's addresses. Each URL_* value is the server base
 * joined to one path segment, and the API_* action names are listed beside the URL they follow.
 * DEVICE_URL_API is a separate plain-http address.
 */
package com.veldafen.akoiheart.network;

public class URLConstants {
    public static final String OK = "ok";

    /**
     * Also serves as the path segment of URL_ADD.
     */
    public static final String ADD = "add";

    /**
     * Ends in a slash because each URL_* value appends a segment directly to it.
     */
    public static final String BASE_URL = "https://api.lamp-service.example/lamp_api/";

    public static final String API_LOGIN = "login";
    public static final String API_LOGIN_LOGCONF = "logconf";
    public static final String API_LOGIN_LOGPASS = "logpass";
    public static final String API_LOGIN_LOGNEW = "lognew";
    public static final String API_LOGIN_LOGREGION = "logregion";
    /**
     * Built from API_LOGIN, so the endpoint and the action name share one string; the other URL_*
     * values use literal segments, apart from URL_ADD.
     */
    public static final String URL_LOGIN = BASE_URL + API_LOGIN;

    public static final String API_PROFILE_CONF = "proconf";
    public static final String API_PROFILE_STATE = "prostate";
    public static final String API_PROFILE_NICK = "pronick";
    public static final String API_PROFILE_PASS = "propass";
    public static final String API_PROFILE_LOGOUT = "prologout";
    public static final String URL_PROFILE = BASE_URL + "profile";

    public static final String API_SHARE_LIST = "sharlist";
    public static final String API_SHARE_SHARING = "sharins";
    public static final String API_SHARE_DEL = "shardel";
    public static final String API_SHARE_DISABLE = "shardis";
    public static final String URL_SHARING = BASE_URL + "share";


    public static final String API_ADD_ADDLAMP = "addlamp";
    public static final String API_ADD_ADDNICK = "addnick";
    public static final String API_DEVICE_LIST = "shardev";
    public static final String URL_ADD = BASE_URL + ADD;

    public static final String API_CONTROL_CONLIST = "conlist";
    public static final String API_CONTROL_CONDEVICE = "condevice";
    public static final String API_CONTROL_CONDETAIL = "condetail";
    public static final String API_CONTROL_CONDEVDEL = "condevdel";
    public static final String API_CONTROL_CONOFF = "conoff";
    public static final String API_CONTROL_CONWHITE = "conwhite";
    public static final String API_CONTROL_CONSCENE = "conscene";
    public static final String URL_CONTROLL = BASE_URL + "control";

    public static final String API_TIMER_TIMELIST = "timelist";
    public static final String API_TIMER_UPD = "timeupd";
    public static final String API_TIMER_DEL = "timedel";
    public static final String URL_TIMER = BASE_URL + "timer";

    public static final String API_SENSOR_STATE = "senstate";
    public static final String URL_SENSOR = BASE_URL + "sensor";

    /**
     * Its http scheme sends a request through the plain HttpURLConnection branch of the send
     * tasks, while URLs built on BASE_URL take the HTTPS branch.
     */
    public static final String DEVICE_URL_API = "http://192.168.4.1:80/";
}
