/*
 * Base class for the activity tests. Before each test it gives the Robolectric device the NFC
 * feature with the adapter switched on, makes AsyncTasks run on the calling thread and opens the
 * app's DatabaseHelper. Each static helper performs one user action and then idles the paused main
 * looper, so that dialogs, toasts and posted work have run before a test asserts anything.
 */
package de.solvaro.nfcprofiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.solvaro.nfcprofiles.db.DatabaseHelper;
import de.solvaro.nfcprofiles.model.TagProfile;

/** A phone with NFC switched on; the app-list task runs as soon as it is started. */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricCase {
    protected Application context;
    protected NfcAdapter nfc;
    protected DatabaseHelper db;

    @Before
    public void phone() {
        context = RuntimeEnvironment.getApplication();
        // The feature flag is set before getDefaultAdapter, which returns no adapter on a device
        // without FEATURE_NFC.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = NfcAdapter.getDefaultAdapter(context);
        shadowOf(nfc).setEnabled(true);
        // With Runnable::run as the executor, each task's background work runs at once on the
        // thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = new DatabaseHelper(context);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected TagProfile stored(String name) {
        // System.nanoTime() as the tag id keeps the ids of successive calls in one test apart.
        // Every profile gets the same color.
        TagProfile profile = new TagProfile(System.nanoTime(), 0xff3366cc);
        profile.setName(name);
        db.storeTagProfile(profile);
        return profile;
    }

    /** Starts the activity that the app itself started last, as Android would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The options menu as the activity and its fragments build it. */
    static Menu menuOf(Activity activity) {
        // The PopupMenu only supplies an empty Menu. onCreatePanelMenu fills it as for the options
        // panel, items that fragments add included.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    static void select(Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
    }

    static AlertDialog answer(int button) {
        // Always answers the most recent dialog, so a test has to answer a dialog before it opens
        // another one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    static void click(Activity activity, int view) {
        View v = activity.findViewById(view);
        v.performClick();
        idle();
    }
}
