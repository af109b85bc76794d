/*
 * Inflates one app layout under the app theme and checks that the support RecyclerView is created,
 * which fails if the resources or theme attributes do not reach Robolectric.
 */
package com.garlavo.divxmobile2016;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The linked resources reach Robolectric: an app layout with support views inflates under the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void appLayoutInflatesSupportViewsUnderAppTheme() {
        // Inflating without the theme wrapper would leave any theme attributes the layout
        // references unresolved.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_myvideos, null);
        assertTrue(root.findViewById(R.id.myvideos_recycler_view) instanceof RecyclerView);
    }
}
