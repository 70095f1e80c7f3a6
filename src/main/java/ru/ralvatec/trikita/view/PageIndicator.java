/*
 * Page indicator contract tied to a ViewPager, receiving its page-change callbacks and accepting a
 * separate page-change listener.
 */
package ru.ralvatec.trikita.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager viewPager);

    void setViewPager(ViewPager viewPager, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();

}
