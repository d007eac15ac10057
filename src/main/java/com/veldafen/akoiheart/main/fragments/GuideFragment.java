/*
 * Shows a swipeable pager of guide images loaded over the network for the device's locale, plus a
 * label with the app version. onCreateView reads the UI language, attaches GuidePagerAdapter and
 * builds the version text. onDataReceiveListener builds that text again from
 * BaseApplication.statusInfo, so the label can gain the program version later. When the pager asks
 * for a page, the adapter starts a DownloadImageTask, which decodes the bitmap in the background
 * and sets it on that page's ImageView. The page count comes from the default URL array, and every
 * locale array is indexed by the same position.
 */
package com.veldafen.akoiheart.main.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.Constants;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.utils.MyLog;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

public class GuideFragment extends BaseFragment {

    private static GuideFragment mFragment;
    private static final String TAG = GuideFragment.class.getSimpleName();
    /**
     * Kept as a field so onDataReceiveListener can rebuild the label later; it stays empty if the
     * package lookup below throws.
     */
    String appVersion = "";
    private TextView mAppVersionTV;
    private String mStrLanguage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_guide, container, false);

        // Captured once per view creation, as a two-letter code such as "ko", and read by the
        // adapter's fallback chain.
        mStrLanguage = getResources().getConfiguration().locale.getLanguage();

        GuidePagerAdapter adapter = new GuidePagerAdapter();
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager_guide);
        viewPager.setAdapter(adapter);

        mAppVersionTV = (TextView) rootView.findViewById(R.id.tv_app_version);

        try {
            // For a versionName of 1.2.0 this gives "V1.2.0".
            appVersion = "V" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

            String versionText;
            // statusInfo can be null, and then only the app version is shown; with a program
            // version P the text becomes "V1.2.0 (P)".
            if (BaseApplication.statusInfo != null) {
                versionText = appVersion + " (" + BaseApplication.statusInfo.getProgramVersion() + ")";
                MyLog.log(TAG, " version: " + versionText);
            } else {
                versionText = appVersion;
            }
            mAppVersionTV.setText(versionText);

        } catch (Exception e) {

        }

        return rootView;
    }

    @Override
    public void onDataReceiveListener() {
        super.onDataReceiveListener();

        String versionText;
        if (BaseApplication.statusInfo != null) {
            versionText = appVersion + " (" + BaseApplication.statusInfo.getProgramVersion() + ")";
            MyLog.log(TAG, " version: " + versionText);
        } else {
            versionText = appVersion;
        }
        mAppVersionTV.setText(versionText);
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Each locale array must have at least this many entries, or instantiateItem indexes
            // past its end for a later page.
            return Constants.GUIDE_IMG_URLS_SOUND_TYPE.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_guide_pager, container, false);

            // The time zone name is only logged; it does not affect which images are chosen.
            String currentZoneName = Calendar.getInstance().getTimeZone().getDisplayName();

            ImageView iv = (ImageView) view.findViewById(R.id.iv_guide);

            Locale current = getResources().getConfiguration().locale;
            MyLog.log(TAG, "Locale current: " + current.getCountry());
            MyLog.log(TAG, "Locale timeZoneDisplayName : " + currentZoneName);

            // The country check runs before any language check, so en-US takes the US array, ko-KR
            // takes the ko array, and en-GB falls through to the default array.
            if (current != null && current.getCountry().equals(Locale.US.getCountry())) {
                new DownloadImageTask(iv).execute(Constants.GUIDE_IMG_US_URLS_SOUND_TYPE[position]);
            } else if (mStrLanguage.equals("ko")) {
                new DownloadImageTask(iv).execute(Constants.GUIDE_IMG_KO_URLS_SOUND_TYPE[position]);
            } else if (mStrLanguage.equals("ja")) {
                new DownloadImageTask(iv).execute(Constants.GUIDE_IMG_JA_URLS_SOUND_TYPE[position]);
            } else if (mStrLanguage.equals("zh")) {
                new DownloadImageTask(iv).execute(Constants.GUIDE_IMG_ZH_URLS_SOUND_TYPE[position]);
            } else if (mStrLanguage.equals("de")) {
                new DownloadImageTask(iv).execute(Constants.GUIDE_IMG_DE_URLS_SOUND_TYPE[position]);
            } else if (mStrLanguage.equals("fr")) {
                new DownloadImageTask(iv).execute(Constants.GUIDE_IMG_FR_URLS_SOUND_TYPE[position]);
            } else if (mStrLanguage.equals("es")) {
                new DownloadImageTask(iv).execute(Constants.GUIDE_IMG_ES_URLS_SOUND_TYPE[position]);
            } else if (mStrLanguage.equals("it")) {
                new DownloadImageTask(iv).execute(Constants.GUIDE_IMG_IT_URLS_SOUND_TYPE[position]);
            } else {
                new DownloadImageTask(iv).execute(Constants.GUIDE_IMG_URLS_SOUND_TYPE[position]);
            }

            // The page must be added to the container and returned as the key, because
            // isViewFromObject matches pages by identity.
            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This is the reverse of the addView in instantiateItem.
            container.removeView((View) object);
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first argument is used; each task loads one URL.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // try-with-resources closes the stream; if opening or decoding fails, the method
            // returns null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("DownloadImageTask Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result leaves the ImageView without a bitmap.
            bmImage.setImageBitmap(result);
        }
    }

}
