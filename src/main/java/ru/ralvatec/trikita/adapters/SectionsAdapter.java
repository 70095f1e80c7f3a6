/*
 * Lists sections by their name_ru text and reuses row views through a ViewHolder stored in each
 * view's tag. The constructor keeps a separate copy of the sections, so filter can narrow the list
 * by name and later bring it back in full through setItems.
 */
package ru.ralvatec.trikita.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.model.SectionModel;

public class SectionsAdapter extends ArrayAdapter<SectionModel> {

    /**
     * Kept apart from the adapter's own list, which clear() empties, so the full set survives
     * filtering.
     */
    List<SectionModel> sectionsItems = new ArrayList<SectionModel>();
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    public SectionsAdapter(Context context, int resource, List<SectionModel> items) {
        super(context, resource, items);

        sectionsItems.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder = null;
        // A new row gets its ViewHolder stored as the tag and a recycled row reads it back, so the
        // title view is looked up once per row view.
        if (convertView == null) {
            view = inflater.inflate(R.layout.section_item_layout, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvTitle.setText(getItem(position).name_ru);

        return view;
    }

    public void filter(String filterString) {
        // A null or empty string shows every section again.
        if (TextUtils.isEmpty(filterString)) {
            setItems(sectionsItems);
        } else {
            List<SectionModel> filteredItems = new ArrayList<SectionModel>();
            for (SectionModel item : sectionsItems) {
                // Case-insensitive substring match on name_ru: filter "hall" keeps "Main Hall" and
                // drops "Lobby".
                if (item.name_ru.toLowerCase().contains(filterString.toLowerCase())) {
                    filteredItems.add(item);
                }
            }
            setItems(filteredItems);
        }
    }

    public void setItems(List<SectionModel> items) {
        // Replaces the visible rows with the given list and notifies the list view.
        clear();
        for (SectionModel item : items) {
            add(item);
        }
        notifyDataSetChanged();
    }

    class ViewHolder {
        public final TextView tvTitle;

        public ViewHolder(View view) {
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        }
    }
}
