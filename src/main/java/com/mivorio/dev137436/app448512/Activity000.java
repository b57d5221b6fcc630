/*
 * Builds the start screen as a plain ListView of page titles and sends a tap on row N to PAGES[N].
 * The two Market pages open through a fresh instance's runIntent; every other page is started by
 * an explicit Intent.
 */
package com.mivorio.dev137436.app448512;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Activity 000, the app's start and its pages' parent: lists the pages by title and opens the one
 * tapped, an activity by intent and a store link by its runIntent.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Indexed in step with TITLES: row N shows TITLES[N] and opens PAGES[N], so both arrays must
     * keep the same order and length.
     */
    static final Class<?>[] PAGES = {Radio88684.class, Custompage461408.class, Market126461.class, Market45317.class};
    private static final int[] TITLES = {R.string.Radio88684_activity_title, R.string.Custompage461408_activity_title,
            R.string.Market126461_title, R.string.Market45317_title};

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Titles are resolved from their string resources each time the screen is built, in the
        // same order as PAGES.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Compared by class identity, so a Market page is handled this way wherever it sits in
        // PAGES.
        if (PAGES[position] == Market126461.class) {
            new Market126461().runIntent(this);
        } else if (PAGES[position] == Market45317.class) {
            new Market45317().runIntent(this);
        } else {
            startActivity(new Intent(this, PAGES[position]));
        }
    }
}
