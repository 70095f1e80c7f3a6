/*
 * Binds promotion rows in a list. Each row is inflated once and then reused through a ViewHolder.
 * The name comes straight from the model. The logo is looked up on every bind among the media rows
 * stored for that promotion. The first entry whose kind is "logo" is loaded asynchronously, and a
 * promotion without one keeps an empty image.
 */
package ru.ralvatec.trikita.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.MediaModel;
import ru.ralvatec.trikita.model.StockModel;

/**
 * One row per promotion: its name and its logo.
 */
public class StocksAdapter extends ArrayAdapter<StockModel> {

    /**
     * Field initialisers run after the super constructor, so getContext() already returns the
     * adapter's context here.
     */
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public StocksAdapter(Context context, int resource, List<StockModel> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the layout params on the XML root are not applied.
            view = inflater.inflate(R.layout.stock_item_layout, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvTitle.setText(getItem(position).name);
        // Clears the logo a recycled row still holds. Without this, the old logo would show while
        // the new one loads, or stay for a promotion with no logo.
        viewHolder.ivImage.setImageDrawable(null);
        // A database query runs on every bind, scrolling included.
        for (MediaModel mediaModel : ObjectsDatabaseHelper.instance(getContext()).getStockMedia(getItem(position).id)) {
            if (mediaModel.kind.equals("logo")) {
                // The file name is appended directly to the media base URL from the saved database
                // info.
                ImageLoader.getInstance().displayImage(Core.getDatabaseInfo(getContext()).getMediaUrl() + mediaModel.fileName, viewHolder.ivImage);
                break;
            }
        }

        return view;
    }

    class ViewHolder {
        public final TextView tvTitle;
        public final ImageView ivImage;

        public ViewHolder(View view) {
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ivImage = (ImageView) view.findViewById(R.id.stockImage);
        }
    }
}
