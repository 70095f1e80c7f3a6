/*
 * Shows the list of sections for the main section id passed in the launching intent, and hides the
 * soft keyboard on a touch unless that touch falls inside a focused EditText. The list fragment is
 * added only on a fresh start, because after a recreation the fragment manager has already
 * restored it.
 */
package ru.ralvatec.trikita.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.fragments.MenuFragment;
import ru.ralvatec.trikita.fragments.SectionsListFragment;

public class ObjectsActivity extends ActionBarWithMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to section 0 when the extras lack MenuFragment.MAIN_SECTION_KEY.
        int mainSectionId = getIntent().getExtras().getInt(MenuFragment.MAIN_SECTION_KEY, 0);
        SectionsListFragment sectionListFragment = SectionsListFragment.newInstance(mainSectionId);
        // After a recreation the fragment manager has already restored the list.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, sectionListFragment).commit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // The keyboard is hidden when the focused view is not an EditText, or when the touch lands
        // outside it; the event is passed on in every case.
        if ( v != null &&
                (!(v instanceof EditText) || !isTouchInsideView(ev, v)))
        {
            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Compares raw screen coordinates with the view's on-screen box, using strict bounds: with loc
     * (10,20) and width 100, rawX 50 is inside, while rawX 10 or 110 counts as outside.
     */
    private boolean isTouchInsideView(MotionEvent ev, View v) {
        int loc[] = new int[2];
        v.getLocationOnScreen(loc);
        return ev.getRawX() > loc[0] && ev.getRawY() > loc[1] && ev.getRawX() < (loc[0] + v.getWidth()) && ev.getRawY() < (loc[1] + v.getHeight());
    }

}
