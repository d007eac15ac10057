/*
 * Fixed data shared by other screens. It holds arrays of guide image locations, one array per name
 * suffix with four images each, and the sound setting codes with two drawable tables in matching
 * order.
 */
package com.veldafen.akoiheart;

public class Constants {

    /**
     * Every guide array has four entries in page order, so an index from 0 to 3 is valid in any of
     * them.
     */
    public static final String[] GUIDE_IMG_URLS_SOUND_TYPE={
            "http://guide-images.example/sound_a/guide_en1.png",
            "http://guide-images.example/sound_a/guide_en2.png",
            "http://guide-images.example/sound_a/guide_en3.png",
            "http://guide-images.example/sound_a/guide_en4.png"};

    public static final String[] GUIDE_IMG_KO_URLS_SOUND_TYPE={
            "http://guide-images.example/sound_a/guide_1.png",
            "http://guide-images.example/sound_a/guide_2.png",
            "http://guide-images.example/sound_a/guide_3.png",
            "http://guide-images.example/sound_a/guide_4.png"};

    public static final String[] GUIDE_IMG_JA_URLS_SOUND_TYPE={
            "http://guide-images.example/sound_a/guide_ja1.png",
            "http://guide-images.example/sound_a/guide_ja2.png",
            "http://guide-images.example/sound_a/guide_ja3.png",
            "http://guide-images.example/sound_a/guide_ja4.png"};

    public static final String[] GUIDE_IMG_US_URLS_SOUND_TYPE={
            "http://guide-images.example/sound_a/guide_us1.png",
            "http://guide-images.example/sound_a/guide_us2.png",
            "http://guide-images.example/sound_a/guide_us3.png",
            "http://guide-images.example/sound_a/guide_us4.png"};

    public static final String[] GUIDE_IMG_ZH_URLS_SOUND_TYPE={
            "http://guide-images.example/sound_a/guide_zh1.png",
            "http://guide-images.example/sound_a/guide_zh2.png",
            "http://guide-images.example/sound_a/guide_zh3.png",
            "http://guide-images.example/sound_a/guide_zh4.png"};

    /**
     * In this array and the three after it, the third entry has a .jpg extension while the others
     * are .png, so code that loads these images cannot assume a single image type.
     */
    public static final String[] GUIDE_IMG_DE_URLS_SOUND_TYPE={
            "https://manuals.example/manual_a/de1.png",
            "https://manuals.example/manual_a/de2.png",
            "https://manuals.example/manual_a/de3.jpg",
            "https://manuals.example/manual_a/de4.png"};

    public static final String[] GUIDE_IMG_FR_URLS_SOUND_TYPE={
            "https://manuals.example/manual_a/fr1.png",
            "https://manuals.example/manual_a/fr2.png",
            "https://manuals.example/manual_a/fr3.jpg",
            "https://manuals.example/manual_a/fr4.png"};

    public static final String[] GUIDE_IMG_ES_URLS_SOUND_TYPE={
            "https://manuals.example/manual_a/es1.png",
            "https://manuals.example/manual_a/es2.png",
            "https://manuals.example/manual_a/es3.jpg",
            "https://manuals.example/manual_a/es4.png"};

    public static final String[] GUIDE_IMG_IT_URLS_SOUND_TYPE={
            "https://manuals.example/manual_a/it1.png",
            "https://manuals.example/manual_a/it2.png",
            "https://manuals.example/manual_a/it3.jpg",
            "https://manuals.example/manual_a/it4.png"};

    /**
     * Sound setting codes 0 to 3. They differ from the alarm style stored under
     * mpm_sound_alarm_style, where 0 means sound only and 1 vibrate only, so the two scales cannot
     * be swapped without a mapping.
     */
    public static final int SETTING_SOUND_NONE = 0;
    public static final int SETTING_SOUND_SOUND_ON = 1;
    public static final int SETTING_SOUND_VIBRATE_ON = 2;
    public static final int SETTING_SOUND_SOUND_VIBRATE_ON = 3;

    /**
     * Four drawables in the same order as the SETTING_SOUND codes, so a code from 0 to 3 can index
     * this array; SOUND_INACTIVE_RES_ARRAY follows the same order.
     */
    public static final int[]  SOUND_ACTIVE_RES_ARRAY = {
            R.drawable.tg_a_5_sounds_m,R.drawable.tg_a_5_sounds_s, R.drawable.tg_a_5_sounds_v,R.drawable.tg_a_5_sounds_s_v
    };

    public static final int[]  SOUND_INACTIVE_RES_ARRAY = {
            R.drawable.tg_n_5_sounds_m,R.drawable.tg_n_5_sounds_s, R.drawable.tg_n_5_sounds_v,R.drawable.tg_n_5_sounds_s_v
    };
}
