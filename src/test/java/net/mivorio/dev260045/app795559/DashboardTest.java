/*
 * Builds the launcher activity and checks that its list holds 28 entries, with "Radio 231738" at
 * position 3. It then checks that clicking that row starts the activity class
 * net.mivorio.dev260045.app795559.Radio231738.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void listsTheStationsAndStartsTheChosenOne() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.getListView();
        assertEquals(28, list.getAdapter().getCount());
        assertEquals("Radio 231738", list.getAdapter().getItem(3));

        // A null view is enough here; position and id are both 3.
        list.performItemClick(null, 3, 3);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("net.mivorio.dev260045.app795559.Radio231738", started.getComponent().getClassName());
    }
}
