/*
 * Inflates an ActionSheetListItem row under the app theme and checks that its title and icon views
 * are filled. It then passes that row back as the convert view to show that another item reuses
 * the same View with new text.
 */
package com.garlavo.divxmobile2016.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An action sheet row fills its own layout, and a recycled row shows the new item. */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetListItemTest {

    @Test
    public void rowShowsItsTextAndIconAndIsRecycled() {
        // The app theme is wrapped around the application so the row layout inflates with the
        // app's styles.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout parent = new FrameLayout(context);

        View row = new ActionSheetListItem(R.mipmap.ic_cast_white_24dp, "Cast", null).getView(inflater, null, parent);
        assertEquals("Cast", ((TextView) row.findViewById(R.id.bottom_sheet_action_title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.bottom_sheet_action_icon)).getDrawable());

        // Passing row as convertView makes getView fill it instead of inflating a new one, hence
        // assertSame.
        View recycled = new ActionSheetListItem(R.mipmap.ic_delete_white_24dp, "Delete", null).getView(inflater, row, parent);
        assertSame(row, recycled);
        assertEquals("Delete", ((TextView) recycled.findViewById(R.id.bottom_sheet_action_title)).getText().toString());
    }
}
