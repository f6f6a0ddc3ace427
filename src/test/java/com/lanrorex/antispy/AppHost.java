/*
 * Launches the app's start activity under Robolectric through the launcher intent the package
 * manager reports for this package, then runs the main looper. It prints the text of every visible
 * text view in the window and the start text after the skip button is clicked. It writes to
 * standard output and makes no assertions, so it fails only if launching or a view lookup throws.
 */
package com.lanrorex.antispy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app in its host, Robolectric: launches the start screen from the package's launcher
 * intent and prints what it shows (mvn test -Dtest=AppHost).
 */
public class AppHost extends AppTestBase {

    @Test
    public void run() {
        // This is null when no activity is marked as launcher, and then printing its component
        // throws.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<ActivityStart> controller =
                Robolectric.buildActivity(ActivityStart.class, launcher).setup();
        // Idling runs UI work posted during setup, so the printed tree is the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Launched " + launcher.getComponent().flattenToShortString());
        print(controller.get().getWindow().getDecorView());
        controller.get().findViewById(R.id.start_skip).performClick();
        System.out.println("After skip: " + ((TextView) controller.get().findViewById(R.id.start_text)).getText());
    }

    /**
     * Depth-first walk that prints visible TextView instances, subclasses such as buttons
     * included. Visibility is checked only on the view itself, so a visible child of a hidden
     * parent still prints.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
