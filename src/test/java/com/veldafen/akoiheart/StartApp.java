/*
 * Runs the whole app under Robolectric and records each tab as a phone would show it. A local
 * guide-image server and a simulated sensor are set up before the activity starts. Each tab is
 * then selected in turn, host.run() is called, the window is drawn into a bitmap, saved as a PNG
 * and its visible texts are printed. The image server is started first and stopped in the finally
 * block, so the JVM proxy properties it changes are always put back.
 */
package com.veldafen.akoiheart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.stubs.GuideImageHost;
import com.veldafen.akoiheart.stubs.SensorStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README: mvn -B test -Dtest=StartApp): launches the app as a phone does, with location
 * and Bluetooth on, the location permission granted, one sensor advertising and the guide images
 * served, then saves each of the four tabs to target/screens/ and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        GuideImageHost guideImages = new GuideImageHost();
        guideImages.start();
        try {
            SensorStub sensor = new SensorStub("D0:5F:B8:00:00:01");
            AppHost host = new AppHost().phoneReady();
            // Advertising before host.start() queues the scan result, so the app's first scan
            // already sees the sensor.
            sensor.advertise();
            MainActivity main = host.start();
            File dir = new File("target/screens");
            dir.mkdirs();
            TabLayout tabs = main.findViewById(R.id.main_tablayout);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                host.run();
                if (i == 1) {
                    // Only the second tab gets this extra advertisement.
                    sensor.advertise(); // a sensor advertises again and again: this reaches the running scan
                    host.run();
                }
                // The third tab loads its guide image in the background, so the screenshot waits
                // for it.
                if (i == 2) waitForGuideImage(host, main);
                View decor = main.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                File file = new File(dir, "tab" + i + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== " + file + ":");
                printTexts(decor);
            }
        } finally {
            guideImages.stop();
        }
    }

    private static void waitForGuideImage(AppHost host, MainActivity main) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart (about 10 s), then returns quietly, so the
        // screenshot is still taken without the image.
        for (int i = 0; i < 100; i++) {
            ImageView guide = main.findViewById(R.id.iv_guide);
            if (guide != null && guide.getDrawable() != null) return;
            Thread.sleep(100);
            host.run();
        }
    }

    private static void printTexts(View view) {
        // Hidden subtrees are skipped, so texts from views that are not shown, such as other tabs,
        // are not printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
