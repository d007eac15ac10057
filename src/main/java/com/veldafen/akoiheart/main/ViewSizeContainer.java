/*
 * Process-wide static size values, each zero until some code assigns it.
 */
package com.veldafen.akoiheart.main;

public class ViewSizeContainer {
    public static int ll_content_container_width = 0;
    public static int rl_waveview_container_width = 0;
    public static int tv_ibs_label_top_margin = 0;
}
