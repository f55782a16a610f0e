/*
 * Exercises two SDK widgets in a started Robolectric activity: CustomDialog, built through its
 * Builder, and BaseAdapter, a RecyclerView adapter that lays out header views, then data items,
 * then footer views. Button and item taps in every dialog go through one shared listener that
 * appends the 'which' value to clicks, so the order of that list is checked across several
 * dialogs. rows() idles the main looper and forces a measure and layout, so the RecyclerView's
 * children reflect the adapter's latest changes before they are read.
 */
package com.draviza.sdk.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draviza.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    /**
     * A started activity gives the dialogs a window to show in and the views a context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();
    /**
     * Records 'which' as text: a DialogInterface button constant for the two buttons, the item
     * index for list taps.
     */
    private final DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            clicks.add("" + which);
        }
    };

    @Test
    public void customDialogShowsOneContentAndEachTapDismissesIt() {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity).setTitle("Title").setMessage("Message")
                .setItems(new String[]{"x"}, record).setPositiveButton("OK", record).setNegativeButton("Cancel", record);
        CustomDialog dialog = builder.create();
        dialog.show();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        // With both a message and items set, the message is shown and the list view is left out of
        // the layout.
        assertNull(dialog.findViewById(R.id.list_items));
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
        // The same builder makes a second, independent dialog, so one builder can be reused after
        // its first dialog is gone.
        CustomDialog again = builder.create();
        again.show();
        again.findViewById(R.id.negativeButton).performClick();
        assertFalse(again.isShowing());

        CustomDialog items = new CustomDialog.Builder(activity).setShowTitle(false)
                .setItems(new String[]{"Delete", "Keep"}, record).create();
        items.show();
        // With only items and no buttons the button footer is hidden, and setShowTitle(false)
        // hides the title bar.
        assertEquals(View.GONE, items.findViewById(R.id.footer).getVisibility());
        assertEquals(View.GONE, items.findViewById(R.id.title_layout).getVisibility());
        shadowOf((ListView) items.findViewById(R.id.list_items)).performItemClick(1);
        assertFalse(items.isShowing());
        // Three taps in order: positive, negative, then item 1 of the list dialog.
        assertEquals(Arrays.asList("" + DialogInterface.BUTTON_POSITIVE, "" + DialogInterface.BUTTON_NEGATIVE, "1"), clicks);

        // Items with no listener: a tap only closes the dialog.
        CustomDialog plain = new CustomDialog.Builder(activity).setItems(new String[]{"Seen"}, null).create();
        plain.show();
        shadowOf((ListView) plain.findViewById(R.id.list_items)).performItemClick(0);
        assertFalse(plain.isShowing());
    }

    // RatingDialog: CustomerServiceTest rates a reply through it.

    /** Rows as laid out: header and footer views, items bound as "item:<data>". */
    private static List<String> rows(RecyclerView list) {
        // Posted adapter notifications run first; the exact 480 x 2000 measure and layout then
        // make the list create a child for each row that fits.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row that is a ViewGroup is read through its first child; any other row is itself
            // the TextView.
            rows.add(((TextView) (row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(0) : row)).getText().toString());
        }
        return rows;
    }

    private TextView text(String s) {
        TextView view = new TextView(activity);
        view.setText(s);
        return view;
    }

    @Test
    public void adapterListsHeadersItemsThenFooters() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Without an item animator, removed rows leave the layout at once instead of lingering
        // during an animation.
        list.setItemAnimator(null);
        BaseAdapter<String> adapter = new BaseAdapter<String>() {
            public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            public void prepareItem(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item:" + getItem(position));
            }
        };
        list.setAdapter(adapter);
        TextView h1 = text("h1");
        TextView footer = text("f");
        adapter.addHeader(h1);
        // Index 0 puts h0 ahead of h1.
        adapter.addHeader(text("h0"), 0);
        // Adding h1 again changes nothing; it shows up only once in the rows.
        adapter.addHeader(h1);
        // Index 5 is past the two headers, and 'bad' never shows up in the rows.
        adapter.addHeader(text("bad"), 5);
        adapter.addFooter(footer);
        // Positions are now 0 h0, 1 h1, 2 a, 3 b, 4 c, 5 f.
        adapter.init(new ArrayList<>(Arrays.asList("a", "b", "c")));
        assertEquals("[h0, h1, item:a, item:b, item:c, f]", rows(list).toString());

        // remove takes adapter positions and leaves headers and footers alone.
        adapter.remove(1);
        // remove(1) landed on header h1 and remove(5) lands on footer f, so neither touches the
        // data; remove(3) takes b, the second item after two headers.
        adapter.remove(5);
        adapter.remove(3);
        assertEquals("[a, c]", adapter.getDataList().toString());
        adapter.removeHeader(h1);
        assertEquals("[h0, item:a, item:c, f]", rows(list).toString());

        // Hiding keeps the footer in its place but makes it INVISIBLE; adding the same view again
        // only makes it VISIBLE, so the count stays 4: h0, a, c and f.
        adapter.hiddenFooter(footer);
        assertEquals(View.INVISIBLE, footer.getVisibility());
        adapter.addFooter(footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(4, adapter.getItemCount());
        // clear() empties the data only; the header and footer rows remain.
        adapter.clear();
        assertEquals("[h0, f]", rows(list).toString());
    }
}
