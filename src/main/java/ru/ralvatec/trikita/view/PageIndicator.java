package ru.ralvatec.trikita.view;

import android.support.v4.view.ViewPager;

/**
 * A ViewPager indicator that receives page changes itself and can pass them on to another
 * listener.
 */
public abstract interface PageIndicator extends ViewPager.OnPageChangeListener {

    public abstract void setViewPager(ViewPager viewPager);

    public abstract void setViewPager(ViewPager viewPager, int initialPosition);

    public abstract void setCurrentItem(int item);

    public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public abstract void notifyDataSetChanged();

}
