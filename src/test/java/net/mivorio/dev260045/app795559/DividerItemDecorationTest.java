/*
 * Lays out a RecyclerView of three 40-pixel rows in a 200 by 400 area with a
 * DividerItemDecoration, draws it into a bitmap, and reads pixels back. The pixel at the first
 * row's bottom edge must be painted, while the pixel halfway up that row must stay transparent.
 * Native graphics mode makes Canvas drawing write real pixels that getPixel can read.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The list divider drawn between the rows of a list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DividerItemDecorationTest {

    @Test
    public void drawsADividerBetweenRows() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(activity);
                // The rows get no text or background, so the test expects them to paint nothing
                // themselves.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.addItemDecoration(new DividerItemDecoration(activity));
        // Exact measure specs and a layout call make the RecyclerView create and place its rows
        // without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);
        assertEquals(3, list.getChildCount());

        Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        // The probe points are x 100 at the first row's bottom edge and x 100 at half that height.
        int gap = list.getChildAt(0).getBottom();
        assertNotEquals(Color.TRANSPARENT, bitmap.getPixel(100, gap));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, gap / 2));
    }
}
