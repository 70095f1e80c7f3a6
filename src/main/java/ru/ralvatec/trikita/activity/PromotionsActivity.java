/*
 * Shows every promotion by adding a PromotionsListFragment, created with a null argument, to the
 * base screen's content area.
 */
package ru.ralvatec.trikita.activity;

import android.os.Bundle;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.fragments.PromotionsListFragment;

/**
 * All current promotions.
 */
public class PromotionsActivity extends ActionBarWithMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PromotionsListFragment promotionsListFragment = PromotionsListFragment.newInstance(null);
        // Added without a back stack entry, so Back leaves the screen.
        getSupportFragmentManager().beginTransaction().add(R.id.content_layout, promotionsListFragment).commit();
    }
}
