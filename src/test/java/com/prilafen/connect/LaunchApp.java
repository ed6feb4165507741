/*
 * Finds the launcher activity the manifest declares and runs it under Robolectric. It then prints
 * the visible view tree of its window, one indented line per TextView or named view. The recursive
 * print walks the tree depth first. It skips any view that is not VISIBLE along with all of its
 * children.
 */
package com.prilafen.connect;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: runs the manifest's launcher activity in Robolectric and prints what its screen shows.
 * Run it with `mvn -B -ntp -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // The launch intent comes from the package manager's view of the manifest, so the test
        // follows whichever activity the manifest marks as launcher.
        Intent launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prilafen.connect");
        // asSubclass fails with ClassCastException if the component is not an Activity.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Idling the main looper runs work the activity posted during setup before the tree is
        // printed.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Started " + main.getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Both INVISIBLE and GONE views return here, so their whole subtree is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        try {
            // Views without an id print no name; looking up a name for an id with no resource
            // entry throws and is caught below.
            id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException generated) {
            // an id made at run time has no name
        }
        // TextViews, including subclasses such as buttons and edit texts, always print with their
        // text and any hint; other views print only when they have a named id.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + text.getText() + "\""
                    + (text.getHint() != null ? " (hint \"" + text.getHint() + "\")" : ""));
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
        }
        // Children are visited even when their parent printed nothing, two spaces deeper per
        // level.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
