/*
 * Lists promotions and opens a details screen for the tapped one. When a parent object description
 * is given, only that object's promotions are shown; when it is null, all promotions are shown.
 * newInstance stores the parent in a field, which onResume uses to build the title and initViews
 * uses to choose the database query that fills the StocksAdapter.
 */
package ru.ralvatec.trikita.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.activity.ActionBarWithMenuActivity;
import ru.ralvatec.trikita.adapters.StocksAdapter;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.model.PlanObjectDescription;
import ru.ralvatec.trikita.model.StockModel;

/**
 * Фрагмент отображения списка акций
 */
public class PromotionsListFragment extends Fragment {

    /**
     * Object whose promotions are listed. Null means the full list of promotions. It is set only
     * by newInstance.
     */
    private PlanObjectDescription parentPlanObjectDescription;

    public static PromotionsListFragment newInstance(PlanObjectDescription planObjectDescription) {
        PromotionsListFragment promotionsListFragment = new PromotionsListFragment();
        promotionsListFragment.parentPlanObjectDescription = planObjectDescription;
        return promotionsListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotions_list, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a parent named "Cafe", the title becomes the promotions title string, then a space,
        // then "Cafe".
        if (parentPlanObjectDescription != null)
            ((ActionBarWithMenuActivity) getActivity()).setTitle(getString(R.string.promotions_title) + " " + parentPlanObjectDescription.name);
        else
            ((ActionBarWithMenuActivity) getActivity()).setTitle(getString(R.string.promotions_title));
    }

    private void initViews(View view) {

        final ListView lvPromotions = (ListView) view.findViewById(R.id.lvPromotions);

        final StocksAdapter adapter;
        // The parent's id selects only the stocks tied to that navigation object. Without a
        // parent, every stock is loaded.
        if (parentPlanObjectDescription != null)
            adapter = new StocksAdapter(getActivity(), 0, ObjectsDatabaseHelper.instance(getActivity()).getStocksForNavigationObject(parentPlanObjectDescription.id));
        else
            adapter = new StocksAdapter(getActivity(), 0, ObjectsDatabaseHelper.instance(getActivity()).getStocks());
        lvPromotions.setAdapter(adapter);

        lvPromotions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped position indexes straight into the adapter, since no header views are
                // added to this list here.
                StockModel stockModel = adapter.getItem(position);


                // Popping up to and including "promotionDetails" removes any earlier details
                // screen, so only one promotion details entry stays on the back stack.
                getActivity().getSupportFragmentManager().popBackStack("promotionDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                PromotionDetailsFragment promotionDetailsFragment = PromotionDetailsFragment.newInstance(stockModel);

                // The details fragment is added on top of the list rather than replacing it, so
                // Back returns to the list.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_layout, promotionDetailsFragment).addToBackStack("promotionDetails").commit();

            }
        });
    }
}
