/*
 * Lists plan objects by name with an optional logo, reusing row views through a ViewHolder stored
 * in each view's tag. The constructor keeps a separate copy of the items, so filter can narrow the
 * list by keyword and later bring it back in full through setItems.
 */
package ru.ralvatec.trikita.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.MediaModel;
import ru.ralvatec.trikita.model.PlanObjectDescription;

public class ObjectsAdapter extends ArrayAdapter<PlanObjectDescription> {

    /**
     * A separate copy of every item, because clear() in setItems empties the list the adapter was
     * built with.
     */
    List<PlanObjectDescription> planObjectItems = new ArrayList<PlanObjectDescription>();
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public ObjectsAdapter(Context context, int resource, List<PlanObjectDescription> items) {
        super(context, resource, items);
        planObjectItems.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder = null;
        // A new row gets its ViewHolder stored as the tag; a recycled row reads it back, so
        // findViewById runs only once per row view.
        if (convertView == null) {
            view = inflater.inflate(R.layout.object_item_layout, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvTitle.setText(getItem(position).name);
        ArrayList<MediaModel> mediaModels = ObjectsDatabaseHelper.instance(getContext()).getObjectMedia(getItem(position).id);
        // The image is cleared first, so a recycled row for an object without a logo does not keep
        // the previous object's logo.
        viewHolder.ivImage.setImageDrawable(null);
        for (MediaModel mediaModel : mediaModels) {
            // Only media with kind "logo" and type "NavigationObject" is shown, and the first
            // match wins; the URL is the database's media base URL followed by the file name.
            if (mediaModel.kind.equals("logo") && (mediaModel.type.equals("NavigationObject"))) {
                ImageLoader.getInstance().displayImage(Core.getDatabaseInfo(getContext()).getMediaUrl() + mediaModel.fileName, viewHolder.ivImage);
                break;
            }
        }

        return view;
    }

    public void filter(String filterString) {
        // A null or empty string restores every item.
        if (TextUtils.isEmpty(filterString)) {
            setItems(planObjectItems);
        } else {
            List<PlanObjectDescription> filteredItems = new ArrayList<PlanObjectDescription>();
            for (PlanObjectDescription item : planObjectItems) {
                // Case-insensitive substring match: filter "atm" matches keywords "Bank, ATM".
                if (item.keywords.toLowerCase().contains(filterString.toLowerCase())) {
                    filteredItems.add(item);
                }
            }
            setItems(filteredItems);
        }
    }

    public void setItems(List<PlanObjectDescription> items) {
        // The visible list is replaced as a whole, then the list view is told to redraw.
        clear();
        for (PlanObjectDescription item : items) {
            add(item);
        }
        notifyDataSetChanged();
    }

    class ViewHolder {
        public final TextView tvTitle;
        public final ImageView ivImage;

        public ViewHolder(View view) {
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ivImage = (ImageView) view.findViewById(R.id.objectImage);
        }
    }

}
