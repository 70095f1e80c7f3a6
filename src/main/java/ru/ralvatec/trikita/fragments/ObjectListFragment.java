/*
 * Lists plan objects, either those of one section or all of them, and opens ObjectDetailsFragment
 * for a tapped row. The section comes from the arguments; without one, both the list and the title
 * cover all objects. Two adapters are built: one for the section and one over all objects, which
 * the search field filters. The text watcher swaps between them when the field goes from empty to
 * non-empty and back.
 */
package ru.ralvatec.trikita.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.activity.ActionBarWithMenuActivity;
import ru.ralvatec.trikita.adapters.ObjectsAdapter;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.model.PlanObjectDescription;
import ru.ralvatec.trikita.model.SectionModel;

public class ObjectListFragment extends Fragment {

	private SectionModel currentSection;
	/**
	 * Whether the search field was empty just before the current edit. beforeTextChanged sets it
	 * and onTextChanged reads it to detect the change between empty and non-empty.
	 */
	private boolean searchFieldIsEmpty = true;

	public static ObjectListFragment newInstance(SectionModel currentSection) {
		ObjectListFragment f = new ObjectListFragment();
		f.currentSection = currentSection;
		f.setArguments(new Bundle());
		f.getArguments().putSerializable("currentSection", currentSection);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_objects_list, null);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The search list is created without arguments and has no section.
		if (getArguments() != null)
			currentSection = (SectionModel) getArguments().getSerializable("currentSection");
		initViews(view);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (currentSection != null)
			((ActionBarWithMenuActivity) getActivity())
					.setTitle(currentSection.name_ru);
		else
			((ActionBarWithMenuActivity) getActivity())
					.setTitle(getString(R.string.objects_title));
	}

	private void initViews(View view) {
		final ListView lvObjects = (ListView) view.findViewById(R.id.lvObjects);

		final ObjectsAdapter objectsAdapter;

		if (currentSection != null)
			objectsAdapter = new ObjectsAdapter(getActivity(), 0,
					ObjectsDatabaseHelper.instance(getActivity())
							.getObjectsBySectionId(currentSection.id));
		else
			objectsAdapter = new ObjectsAdapter(getActivity(), 0,
					ObjectsDatabaseHelper.instance(getActivity()).getObjects());
		
		// Search always runs over every object, not only the section, which is why typing switches
		// to this adapter.
		final ObjectsAdapter allObjectsAdapter = new ObjectsAdapter(getActivity(), 0,
					ObjectsDatabaseHelper.instance(getActivity()).getObjects());
		
		lvObjects.setAdapter(objectsAdapter);

		lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads from whichever adapter the list currently has, so a tap during search
				// opens the filtered item at that position.
				PlanObjectDescription planObjectDescription = ((ObjectsAdapter) lvObjects
						.getAdapter()).getItem(position);
				Fragment fragmnet = ObjectDetailsFragment
						.newInstance(planObjectDescription);
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.content_layout, fragmnet)
						.addToBackStack("objectDetails").commit();

			}
		});

		final EditText etFilter = (EditText) view.findViewById(R.id.etSearch);
		etFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
					int i2, int i3) {
				searchFieldIsEmpty = etFilter.getText().toString().length() == 0;
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2,
					int i3) {
				// Adapters are swapped only when the field changes between empty and non-empty.
				// Typing "a" into an empty field switches to all objects and filters by "a".
				// Typing "b" next only filters by "ab". Deleting both characters restores the
				// section adapter, whose contents the search never touched.
				if (etFilter.getText().toString().length() == 0) {
					if (!searchFieldIsEmpty)
						lvObjects.setAdapter(objectsAdapter);
				} else {
					if (searchFieldIsEmpty)
						lvObjects.setAdapter(allObjectsAdapter);
					allObjectsAdapter.filter(etFilter.getText().toString());
				}

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

	}

}
