/*
 * Launches one screen under Robolectric, prints the texts it shows and saves a PNG of it. The
 * screen class comes from the "screen" system property, or else from the first activity that
 * answers the app's MAIN/LAUNCHER intent. The activity is built and set up with a launcher-style
 * intent, and then Host delivers any services it started, so the printout and picture show the
 * screen after that work has run. The helper texts walks a row's view tree to flatten it into one
 * line.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts one screen the way the launcher does (the device's part is played by Robolectric), prints what it shows and
 * writes a PNG of it. Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio377243]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // With no property and no launcher entry the default is the empty string, which then falls
        // through to the package prefix below.
        String screen = System.getProperty("screen", entries.isEmpty() ? "" : entries.get(0).activityInfo.name);
        // A bare simple name such as Audio377243 becomes this test package plus ".Audio377243"; a
        // name with a dot is taken as fully qualified.
        if (!screen.contains(".")) {
            screen = getClass().getPackage().getName() + "." + screen;
        }
        // Copying main keeps the MAIN action and LAUNCHER category, so the screen sees the same
        // intent as a real launch, only pinned to one class.
        Intent intent = new Intent(main).setClassName(RuntimeEnvironment.getApplication(), screen);
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screen), intent)
                .setup().get();
        // Runs after setup so the services that the screen started or bound during
        // onCreate/onStart have handled their intents before anything is read.
        host.run();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen);
        // Assumes the screen is an AppCompatActivity with a support action bar.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Only rows the RecyclerView has laid out as children are printed, not every adapter item.
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // names and ids are parallel arrays: index i of one labels index i of the other.
        String[] names = {"prev", "play", "pause", "next", "shuffle", "repeat"};
        int[] ids = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        StringBuilder controls = new StringBuilder("Controls:");
        for (int i = 0; i < ids.length; i++) {
            View v = activity.findViewById(ids[i]);
            // A control that is absent from the layout or not VISIBLE is left out of the list.
            if (v != null && v.getVisibility() == View.VISIBLE) {
                controls.append(' ').append(names[i]);
            }
        }
        System.out.println(controls);

        // Uses the decor view's laid-out size, which follows the w360dp-h640dp qualifiers on the
        // class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A path relative to the working directory, named after the activity class, e.g.
        // target/Audio377243.png.
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * A TextView (a Button included) gives its own text without descending further. A ViewGroup
     * gives its descendants' non-empty texts depth-first, joined by " | ". Any other view gives
     * "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
