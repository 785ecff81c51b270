/*
 * Launches whatever activity the manifest marks as the launcher, on a device with NFC switched on.
 * It prints the activity's title, the names in its profile list, the titles of its options menu
 * and the text of the add button. It asserts nothing, so it fails only when an expected view is
 * missing or a cast or lookup throws.
 */
package de.solvaro.nfcprofiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone with NFC switched on would, and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);

        // The launch intent names the launcher only as a class-name string, so the class is loaded
        // by reflection; asSubclass throws if it is not an Activity.
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen: " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        ListView list = activity.findViewById(android.R.id.list);
        System.out.println("Profiles: " + list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_text);
            System.out.println("  " + name.getText());
        }
        Menu menu = new PopupMenu(activity, list).getMenu();
        // Only onCreateOptionsMenu is called, unlike menuOf in RobolectricCase, so items that
        // fragments would add are not printed.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        System.out.println("Button: " + ((TextView) activity.findViewById(R.id.btn_add)).getText());
    }
}
