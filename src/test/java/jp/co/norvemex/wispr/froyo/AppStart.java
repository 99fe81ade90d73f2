/*
 * The test starts at the launcher activity and, for each screen, waits for the main looper to go
 * idle before printing and capturing it. It then takes the activities this screen started, one by
 * one. Intents aimed at another package, or with no component, are printed and passed over. The
 * first intent for this app's own package becomes the next screen. The walk ends when a screen
 * starts no activity of this app.
 */
package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): Android (Robolectric) creates the launcher activity Login on a phone
 * set up as a user's would be, opens each activity the app starts by itself, and for every screen
 * prints its visible texts and saves a PNG under target/screenshots. Run it with
 * `mvn -B test -Dtest=AppStart`; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws IOException {
        StandInProcess.ensureStarted();
        Phone.setUp();
        Activity activity = Robolectric.buildActivity(Login.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        int screen = 0;
        while (activity != null) {
            // Lets posted work finish, so the texts and the picture show the screen as it has
            // settled.
            Phone.idle();
            show(++screen, activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Drains intents aimed at other packages until one for this app's own package turns
            // up, or none are left.
            while (next != null && (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(activity.getPackageName()))) {
                System.out.println("   the app asks the system for: " + next);
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Cleared so that the loop ends unless a next activity of this app was found.
            activity = null;
            if (next != null) {
                try {
                    // The next screen is built from the class named in the intent and set up with
                    // that intent, as the system would start it.
                    activity = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Holds as soon as the launcher screen was shown, since the counter is incremented before
        // anything else can fail.
        assertTrue(screen > 0);
    }

    private static void show(int screen, Activity activity) throws IOException {
        String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + screen + ": " + name + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        save(screen + "-" + name, root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Shows the latest dialog only if it is still showing and belongs to this activity, so a
        // dialog from an earlier screen is not printed again.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            System.out.println("   dialog:");
            printTexts(dialog.getWindow().getDecorView());
            save(screen + "-" + name + "-dialog", dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        for (String text : texts) {
            System.out.println("   | " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        // Stops at any view that is not visible, including its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Line breaks become spaces, so each text is printed on a single line.
                texts.add(text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void save(String name, View root) throws IOException {
        // Views that were never laid out are skipped, because Bitmap.createBitmap rejects a width
        // or height of zero.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property overrides the default folder, and mkdirs creates it
        // if needed.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file);
    }
}
