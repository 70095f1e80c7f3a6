/*
 * Supplies the pages of a ViewPager. Each page is a new ImageView that is added to the container
 * and filled asynchronously by the shared ImageLoader. The page is removed again when the pager
 * drops it. The view itself serves as the page key, so isViewFromObject is an identity check.
 */
package ru.ralvatec.trikita.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One image a page, loaded by ImageLoader from a media URL or a "drawable://" URL.
 */
public class ImagePagerAdapter extends PagerAdapter {

    /**
     * Kept by reference. A caller that changes the list must call notifyDataSetChanged, as
     * PagerAdapter requires.
     */
    private final ArrayList<String> urls;
    private final Context context;

    public ImagePagerAdapter(ArrayList<String> urls, Context context) {
        this.urls = urls;
        this.context = context;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(imageView);
        // Needs ImageLoader to be initialised already; displayImage fails otherwise.
        ImageLoader.getInstance().displayImage(urls.get(position), imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
