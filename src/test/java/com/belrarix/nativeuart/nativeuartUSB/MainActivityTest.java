/*
 * Starts MainActivity with Robolectric and checks that it has a support action bar and a single
 * content child.
 */
package com.belrarix.nativeuart.nativeuartUSB;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsActivityMainUnderAnActionBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // The class is compared exactly, so a FrameLayout subclass as the root view would fail
        // this check.
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
    }
}
