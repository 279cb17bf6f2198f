/*
 * Shows the station titles from one string array as a plain list. When an entry is tapped, it
 * starts the activity whose simple class name sits at the same position in a second array,
 * resolved inside the app's own package.
 */
package net.mivorio.dev260045.app795559;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the stations and opens the chosen one. */
public class Dashboard extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // The two arrays must be in the same order and have the same length; for example, position
        // 2 starts getPackageName() + "." + classes[2].
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[position]));
    }
}
