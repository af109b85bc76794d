/*
 * Registers each screen as the application's current activity on create and resume, and on destroy
 * clears that reference only while it still points here. The cast menu item is added in
 * onCreateOptionsMenu. setCastMenuItemIcon can be called before or after that, because the chosen
 * drawable is kept in a field and applied once the item exists. Volume key presses are always
 * posted on the event bus. The connection state in ConnectManager decides both what the cast
 * button opens and whether a volume key still reaches the phone.
 */
package com.garlavo.divxmobile2016;

import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HardwareKeyEvent;
import com.garlavo.divxmobile2016.connect.ConnectManager;

/**
 * Base of the app's main screens: it is the app's current activity while shown, carries the cast
 * button in the app bar, and hands the volume keys to the cast session while a device is
 * connected.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Null until the options menu is built; onOptionsItemSelected compares selected items against
     * it by identity.
     */
    private MenuItem mCastMenuItem;
    /**
     * The last requested icon, reapplied every time the menu is created again.
     */
    private int mCastIconResId = R.drawable.ic_cast_white_36dp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DivXMobileApp.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needed again on resume, because coming back from another screen must make this one
        // current once more.
        DivXMobileApp.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // When screen A starts screen B, B's onCreate and onResume make B current before A's
        // onDestroy runs. Clearing the reference without this check would erase B.
        if (DivXMobileApp.getInstance().getCurrentActivity() == this) {
            DivXMobileApp.getInstance().setCurrentActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item has no group, id or order, so it is recognised later only through the field.
        mCastMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_cast);
        MenuItemCompat.setShowAsAction(mCastMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        setCastMenuItemIcon(mCastIconResId);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The cast button picks a device, or offers to disconnect the connected one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == mCastMenuItem) {
            if (ConnectManager.getInstance().isConnected()) {
                ConnectManager.getInstance().showDisconnectDialog(this);
            } else {
                ConnectManager.getInstance().getDevicePickerDialog(this).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the drawable on the cast button, starting it when it is an animation. Before the
     * menu exists the drawable is kept for it.
     */
    public void setCastMenuItemIcon(int drawableResId) {
        mCastIconResId = drawableResId;
        if (mCastMenuItem != null) {
            mCastMenuItem.setIcon(drawableResId);
            // The icon is read back from the item, because only the loaded drawable tells whether
            // it is animated.
            if (mCastMenuItem.getIcon() instanceof Animatable) {
                ((Animatable) mCastMenuItem.getIcon()).start();
            }
        }
    }

    /**
     * Volume keys are posted for the session manager; while a device is connected they set the
     * device's volume instead of the phone's.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            EventBus.getInstance().post(new HardwareKeyEvent(keyCode));
            if (ConnectManager.getInstance().isConnected()) {
                // Consuming the key stops the default handling from changing the phone's volume.
                // When no device is connected, the key falls through after being posted.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
