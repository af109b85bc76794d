/*
 * Screen-level helpers shared by the media tests, all driving views on the main thread. They grant
 * storage permission, register a billing service that the store's bind intent resolves to, and
 * open a drawer entry, waiting until its RecyclerView has laid out a given number of rows. They
 * also tap action-sheet rows by text and press dialog positive buttons. Waiting goes through
 * AppStart.runMainUntil, and layout is forced on every poll because row children exist only after
 * layout.
 */
package com.garlavo.divxmobile2016.media;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.ActionSheetListItem;
import com.garlavo.divxmobile2016.vending.VendingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the media job tests do on the phone's screens: open a list from the drawer, tap rows and sheet rows. */
public final class MediaScreens {

    /**
     * A holder of static helpers, never instantiated.
     */
    private MediaScreens() {
    }

    /** the user granted storage access earlier */
    public static void grantStorage() {
        // Both read and write are granted, so any storage check the app makes passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * the phone's store app is installed: its billing service binds to the stand-in, which owns
     * nothing, and VendingManager starts afresh; returns the stand-in
     */
    public static InAppBillingService installStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The bind intent is pinned to the store package, so the resolve entry below must match
        // both action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = InAppBillingService.class.getName();
        // Without this entry the package manager resolves no service for the bind intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        // Binding with this exact intent then connects to the service created above and receives
        // its onBind binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
        // Clearing the static mInstance field by reflection is what the comment calls starting
        // afresh, so a VendingManager built in an earlier step is not reused.
        Field instance = VendingManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return store;
    }

    /** picks a drawer entry and waits until its list has loaded the given number of rows */
    public static <F extends Fragment> F open(AppStart start, MainActivity main, int navId, Class<F> type,
                                              int rows) throws InterruptedException {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // The selection handler is called directly with the drawer's menu item, without opening
        // the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(navId));
        // A one-element array because the lambda must write the found fragment to a variable that
        // is effectively final.
        Fragment[] shown = new Fragment[1];
        // The condition both looks up and stores the current content fragment, and it succeeds
        // only once that fragment is of the wanted type and resumed.
        assertTrue(start.runMainUntil(() -> type.isInstance(shown[0] = main.getSupportFragmentManager()
                .findFragmentById(R.id.content_main)) && shown[0].isResumed()));
        awaitRows(start, recycler(shown[0]), rows);
        return type.cast(shown[0]);
    }

    public static RecyclerView recycler(Fragment fragment) {
        return findRecycler(fragment.getView());
    }

    /**
     * A depth-first search returning the first RecyclerView in child order, or null if the tree
     * holds none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** runs the main thread until the list holds the rows, laid out */
    public static void awaitRows(AppStart start, RecyclerView list, int rows) throws InterruptedException {
        assertTrue("rows " + rows, start.runMainUntil(() -> {
            // Children exist only after layout, so each poll measures and lays out at a fixed
            // 480x1600. The child count can therefore equal the row count only when all rows fit
            // within 1600 px.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            // Both counts must match: the adapter holding the data and the list having laid out a
            // view for every row.
            return list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
        }));
    }

    /** taps the list's "more" menu, then the sheet row given, and waits for the rows again */
    public static void more(AppStart start, RecyclerFragment fragment, int textId, int nth, int rows) throws InterruptedException {
        // A RoboMenuItem carrying the action_more id reaches the fragment's handler directly,
        // which opens the action sheet.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        tapSheet(fragment.getString(textId), nth);
        awaitRows(start, recycler(fragment), rows);
    }

    /** taps the row of the showing action sheet whose text is given (the n-th such row) */
    public static void tapSheet(String text, int nth) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        ListView rows = (ListView) sheet.findViewById(R.id.bottom_sheet_listview);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The && means nth is decremented only on rows whose text matches, so nth = 1 skips
            // the first matching row and taps the second.
            if (text.equals(((ActionSheetListItem) rows.getAdapter().getItem(i)).getActionText()) && nth-- == 0) {
                shadowOf(rows).performItemClick(i);
                return;
            }
        }
        // Reached when no row has the text or there are fewer than nth + 1 such rows.
        throw new AssertionError("no sheet row " + text);
    }

    /** presses the positive button of the dialog on screen, and lets it act */
    public static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be a support or a platform AlertDialog; the cast must match the class
        // actually shown.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Without this idle the click's effect would not have run when the caller continues.
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    /** the text of each row of the action sheet on screen */
    public static List<String> sheetRows() {
        // Assumes a sheet is showing; with no dialog, getLatestDialog returns null and this
        // throws.
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_listview);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            texts.add(((ActionSheetListItem) rows.getAdapter().getItem(i)).getActionText());
        }
        return texts;
    }

    /** the title of each shown row */
    public static List<String> titles(RecyclerView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, so rows scrolled out of the 1600 px layout are
            // missing from the result.
            titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }
}
