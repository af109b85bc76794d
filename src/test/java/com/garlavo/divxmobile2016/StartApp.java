/*
 * Starts the app through the same rule the tests use, grants storage when home asks for it, then
 * runs the main looper for about 2 s of wall clock. It then prints the config values and every
 * visible text on screen, and saves a PNG only when Robolectric draws natively. After that it
 * keeps pumping the main looper in an endless loop, so the app stays alive until the process is
 * killed.
 */
package com.garlavo.divxmobile2016;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.config.ConfigModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: the runner of the start command (tools/start.sh). It starts the app as AppStart
 * does (config stand-in, launcher, splash, MainActivity's home), prints what the home screen shows,
 * saves it as target/start/home.png when Robolectric draws for real (-Drobolectric.graphicsMode=NATIVE)
 * and keeps the app running until the process is stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    @Rule
    public final AppStart mStart = new AppStart();

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = mStart.toHome();
        // the user allows storage access when the home screen asks for it
        AppStart.allowPermissions(main.get());
        // A wall-clock deadline rather than looper time, so work on other threads gets real time
        // to finish.
        final long settled = System.currentTimeMillis() + 2000;
        // the side-menu logo comes from the stand-in, the counts from their loaders
        mStart.runMainUntil(() -> System.currentTimeMillis() > settled);

        ConfigModel config = ConfigManager.getInstance().getConfigModel();
        System.out.println("config from " + config.getServerBaseUrl() + ": disableApp=" + config.isDisableApp()
                + ", splash " + config.getSponsorLogoLaunchScreenDurationInSeconds() + " s");
        View root = main.get().getWindow().getDecorView();
        System.out.println(main.get().getClass().getSimpleName() + " shows "
                + main.get().getSupportFragmentManager().findFragmentById(R.id.content_main).getClass().getSimpleName() + ":");
        printTexts(root);

        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // The bitmap takes the decor view's laid-out size. The qualifiers give a 360×640 dp
            // screen, which at hdpi's 1.5 scale is 540×960 px.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/home.png");
            // Creates target/start if it does not exist yet; the result is not checked.
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
        System.out.println("running; Ctrl-C stops it");
        // The condition never holds, and the loop calls runMainUntil again whenever it returns.
        while (true) {
            mStart.runMainUntil(() -> false);
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so its children are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print without a prefix; the others get their resource entry
            // name.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("  " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
