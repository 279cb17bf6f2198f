/*
 * Builds a playlist from the Radio231724 resource arrays, makes index 1 current, and shows it
 * through a PlaylistAdapter in a RecyclerView laid out at 300 by 600. It checks that each item
 * gets a row, that row 1 shows its title and description, and that row 1 is activated while row 0
 * is not. A click and a long press on row 1 must reach the two listeners with position 1, in that
 * order.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A station's playlist shown as rows, with the row clicks going to the station. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void bindsOneRowPerItemAndReportsClicksAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).withResources(activity,
                R.array.Radio231724_track_files, R.array.Radio231724_track_titles,
                R.array.Radio231724_track_descriptions, R.array.Radio231724_track_types).build();
        // The current index decides which row is activated.
        playlist.setCurrentIndex(1);
        final List<String> heard = new ArrayList<String>();
        PlaylistAdapter.ItemClickListener clicks = new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                heard.add("click " + position);
            }
        };
        PlaylistAdapter.ContextMenuListener menus = new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                heard.add("menu " + position);
            }
        };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, clicks, menus, playlist, R.layout.audio_list_row_radio231724));
        activity.setContentView(list);
        // Measuring and laying out create the rows; the assertion expects every item to have a row
        // at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);

        assertEquals(playlist.size(), list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Recorded show", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote file", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // Activation marks the playlist's current item.
        assertTrue(row.isActivated());
        assertFalse(list.getChildAt(0).isActivated());

        row.performClick();
        // A long press is expected to create the context menu and pass along the row position.
        row.performLongClick();
        assertEquals("[click 1, menu 1]", heard.toString());
    }
}
