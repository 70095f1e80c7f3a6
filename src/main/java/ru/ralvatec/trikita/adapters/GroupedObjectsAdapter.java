/*
 * Backs a list that mixes floor header rows and object rows. An item with a planObjectDescription
 * shows that object's name and logo; an item without one shows its floorDescription as a header.
 * The constructor keeps a separate copy of every item, which filter reads to rebuild the visible
 * rows through setItems.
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
import ru.ralvatec.trikita.model.GroupedPlanObject;
import ru.ralvatec.trikita.model.MediaModel;

public class GroupedObjectsAdapter extends ArrayAdapter<GroupedPlanObject> {

    /**
     * ArrayAdapter keeps the caller's list itself, and clear() empties that list, so filter works
     * from this copy; clearing the filter brings back every item.
     */
    List<GroupedPlanObject> planObjectItems = new ArrayList<GroupedPlanObject>();
    /**
     * Field initializers run after the super constructor has stored the context, so getContext is
     * already usable here.
     */
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public GroupedObjectsAdapter(Context context, int resource, List<GroupedPlanObject> items) {
        super(context, resource, items);
        planObjectItems.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh row is inflated on every call, because a recycled
        // view might come from the other of the two layouts.
        View view = null;
        if (getItem(position).planObjectDescription != null) {
            view = inflater.inflate(R.layout.object_item_layout, null);

            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.tvTitle.setText(getItem(position).planObjectDescription.name);
            // The media rows are read from the database on every getView; the first "logo" item
            // wins, and a row without one shows no image.
            ArrayList<MediaModel> mediaModels = ObjectsDatabaseHelper.instance(getContext()).getObjectMedia(getItem(position).planObjectDescription.id);
            for (MediaModel mediaModel : mediaModels) {
                if (mediaModel.kind.equals("logo")) {
                    ImageLoader.getInstance().displayImage(Core.getDatabaseInfo(getContext()).getMediaUrl() + mediaModel.fileName, viewHolder.ivImage);
                    break;
                }
            }
        } else {
            view = inflater.inflate(R.layout.floor_item_layout, null);
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvTitle.setText(getItem(position).floorDescription);
        }

        return view;
    }

    public void filter(String filterString) {
        // A null or empty string restores the full list.
        if (TextUtils.isEmpty(filterString)) {
            setItems(planObjectItems);
        } else {
            List<GroupedPlanObject> filteredItems = new ArrayList<GroupedPlanObject>();
            for (GroupedPlanObject item : planObjectItems) {
                // Header rows are always kept, even when no object below them matches, so a floor
                // can show with no objects under it.
                if (item.planObjectDescription == null) {
                    filteredItems.add(item);
                    continue;
                }
                // Case-insensitive substring match on keywords: filter "CAFE" matches keywords
                // "coffee, cafe".
                if (item.planObjectDescription.keywords.toLowerCase().contains(filterString.toLowerCase())) {
                    filteredItems.add(item);
                }
            }
            setItems(filteredItems);
        }
    }

    public void setItems(List<GroupedPlanObject> items) {
        clear();
        for (GroupedPlanObject item : items) {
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
