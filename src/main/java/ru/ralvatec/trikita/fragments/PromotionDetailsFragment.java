/*
 * Shows one promotion's name, its HTML description and one image, with two buttons that jump to
 * the promotion's linked object, either on the map or in an object details screen. newInstance
 * stores the StockModel in a field, and initViews reads it when the view is built, so the fragment
 * must be created through newInstance. Both click handlers look up the object from
 * stockModel.navigationObjectId through ObjectsDatabaseHelper. The action bar title is cleared
 * each time the fragment resumes.
 */
package ru.ralvatec.trikita.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.activity.ActionBarWithMenuActivity;
import ru.ralvatec.trikita.activity.MapActivity;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.MediaModel;
import ru.ralvatec.trikita.model.StockModel;

public class PromotionDetailsFragment extends Fragment {

    /**
     * Promotion being shown. It is set only in newInstance and is read by initViews and by both
     * click handlers.
     */
    private StockModel stockModel;

    public static PromotionDetailsFragment newInstance(StockModel stockModel) {
        PromotionDetailsFragment promotionDetailsFragment = new PromotionDetailsFragment();
        promotionDetailsFragment.stockModel = stockModel;
        return promotionDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotion_details, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarWithMenuActivity) getActivity()).setTitle("");
    }

    private void initViews(View view) {
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        ImageView ivImage = (ImageView) view.findViewById(R.id.ivDetailImage);
        TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
        ImageButton btnOpenMap = (ImageButton) view.findViewById(R.id.btnOpenMap);
        ImageButton btnOpenObject = (ImageButton) view.findViewById(R.id.btnOpenObject);


        btnOpenMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Under any other activity, the host is finished before the map is asked to show
                // the object. Inside MapActivity the host stays open.
                if (!(getActivity() instanceof MapActivity)) getActivity().finish();

                // The navigation object id is turned into its plan object description through the
                // database, and that description's planObjectId is what the map is given.
                MapActivity.getInstance().showObjectById(ObjectsDatabaseHelper.instance(getActivity()).getPlanObjectDescription(stockModel.navigationObjectId).planObjectId);

            }
        });

        btnOpenObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Popping up to and including the "objectDetails" entry removes any earlier object
                // details screen and everything above it, so repeated taps do not stack copies.
                getActivity().getSupportFragmentManager().popBackStack("objectDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                ObjectDetailsFragment objectDetailsFragment = ObjectDetailsFragment.newInstance(stockModel.navigationObjectId, getActivity());
                // The entry is added under the same "objectDetails" name, so the next pop by that
                // name removes it too.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_layout, objectDetailsFragment).addToBackStack("objectDetails").commit();

            }
        });


        tvTitle.setText(stockModel.name);
        // The description is stored as HTML markup and is shown as styled text.
        tvDescription.setText(Html.fromHtml(stockModel.description));

        // Only the first media item whose kind is not "logo" is shown. For media [logo, photo1,
        // photo2], photo1 is loaded from the database's media base URL followed by its file name,
        // and the loop stops.
        boolean imageShown = false;
        ArrayList<MediaModel> mediaModels = ObjectsDatabaseHelper.instance(getActivity()).getStockMedia(stockModel.id);
        for (MediaModel mediaModel: mediaModels) {
            if (!mediaModel.kind.equals("logo")) {
                ImageLoader.getInstance().displayImage(Core.getDatabaseInfo(getActivity()).getMediaUrl() + mediaModel.fileName, ivImage);
                imageShown = true;
                break;
            }
        }
        // Заглушка, если у акции нет изображения, кроме логотипа
        if (!imageShown) { ImageLoader.getInstance().displayImage("drawable://" + R.drawable.detail_image_view_placeholder, ivImage); }

    }
}
