/*
 * Launches the main activity with a launcher intent, then for about 15 seconds does Android's part
 * of creating and starting each service the app asks for, idling the main looper between rounds.
 * Afterwards it prints every visible text in the window, in a dialog that is still showing and in
 * the latest toast, and draws the window into a PNG. Services are kept by class name, so repeated
 * start requests reach one instance.
 */
package com.prilaren.voicecommander;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app under Robolectric, lets it run, prints the
 * texts that show and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.prilaren.voicecommander.RUS", VoiceCommanderActivity.class.getName());
        Activity activity = Robolectric.buildActivity(VoiceCommanderActivity.class, launch).setup().get();
        // Set after setup, so only code that reads the id later in the run sees this value.
        android.provider.Settings.Secure.putString(activity.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "1234567890abcdef");
        // Android's part: the app's services that it starts are created and started.
        java.util.Map<String, android.app.Service> services = new java.util.HashMap<>();
        // There are 150 rounds. Each idles the main looper for 100 ms of simulated time and sleeps
        // 100 ms of real time so other threads also progress, giving about 15 s of each.
        for (int i = 0; i < 150; i++) {
            Intent intent;
            // Robolectric only records startService calls, so each round empties the queue and
            // delivers every intent by hand.
            while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!activity.getPackageName().equals(intent.getComponent().getPackageName()))
                    continue; // another app's service is not here
                // The first intent for a class creates the service and later ones reuse it, as
                // Android keeps one running instance.
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name)
                            .asSubclass(android.app.Service.class), intent).create().get());
                // Every delivery passes flags 0 and start id 1.
                services.get(name).onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== window");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== toast\n" + ShadowToast.getTextOfLatestToast());
        // A decor view that was never laid out has size 0, so 480 by 800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        File out = new File("target/screenshot.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot " + out.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints each TextView with non-empty text. A view that is
     * invisible or gone hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
