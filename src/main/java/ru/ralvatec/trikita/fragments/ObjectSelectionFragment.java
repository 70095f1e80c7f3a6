/*
 * Lets the user pick a plan object from a list grouped by floor, with a search field that filters
 * the list. The list comes from loadGroupedObjects, which reads the shared cache in Core or builds
 * it from the database on first use. A pick is returned by writing the chosen description into the
 * GroupedPlanObject passed to newInstance. The fragment then closes itself through the host's Back
 * handling.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.adapters.GroupedObjectsAdapter;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.FloorModel;
import ru.ralvatec.trikita.model.GroupedPlanObject;
import ru.ralvatec.trikita.model.PlanObject;

/**
 * 
 *         Фрагмент выбора объекта на плане в навигаторе
 */
public class ObjectSelectionFragment extends Fragment {
	/**
	 * Supplied by the caller; this fragment only sets its planObjectDescription field. It is not
	 * put in an arguments Bundle, so it exists only in this instance.
	 */
	GroupedPlanObject planObjectDescription;

	public static ObjectSelectionFragment newInstance(
			GroupedPlanObject planObjectDescription) {
		ObjectSelectionFragment f = new ObjectSelectionFragment();
		f.planObjectDescription = planObjectDescription;

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_select_object_list,
				null);
		initViews(rootView);
		return rootView;

	}

	private void initViews(View rootView) {
		final ListView lvObjects = (ListView) rootView
				.findViewById(R.id.lvObjects);
		final GroupedObjectsAdapter objectsAdapter = new GroupedObjectsAdapter(
				getActivity(), 0, loadGroupedObjects());

		final EditText etFilter = (EditText) rootView
				.findViewById(R.id.etSearch);
		etFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
					int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2,
					int i3) {
				// Every edit re-filters the one adapter with the full current text, so there is no
				// adapter swap as in the plain object list.
				objectsAdapter.filter(etFilter.getText().toString());
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		lvObjects.setAdapter(objectsAdapter);
		lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GroupedPlanObject groupedPlanObject = objectsAdapter
						.getItem(position);

				// Floor header rows have no description, so tapping one does nothing. The keyboard
				// is hidden before onBackPressed so it does not stay open over the previous
				// screen.
				if (groupedPlanObject.planObjectDescription != null) {
					planObjectDescription.planObjectDescription = groupedPlanObject.planObjectDescription;
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etFilter.getWindowToken(), 0);
					getActivity().onBackPressed();
				}


			}
		});

	}

	/**
	 * The result is a flat list. Each floor adds a header row titled with its key and the word for
	 * floor, followed by that floor's objects that have a description. Later calls return a new
	 * list built over the cached entries, so a caller changing its list leaves the cache
	 * unchanged.
	 */
	ArrayList<GroupedPlanObject> loadGroupedObjects() {
		ArrayList<GroupedPlanObject> result = new ArrayList<>();

		if (Core.groupedFloorObjects != null) {
			result.addAll(Core.groupedFloorObjects);
		} else {
			ArrayList<FloorModel> floorModels = ObjectsDatabaseHelper
					.instance(getActivity()).getFloors();

			for (FloorModel floorModel : floorModels) {
				ArrayList<PlanObject> planObjectsForFloors = ObjectsDatabaseHelper
						.instance(getActivity()).getPlanObjectsForFloor(
								floorModel.id);

				GroupedPlanObject groupedPlanObject = new GroupedPlanObject();
				groupedPlanObject.floorDescription = floorModel.key + " "
						+ getString(R.string.floor);

				result.add(groupedPlanObject);

				// Duplicates are checked per floor. Two plan objects on one floor that share a
				// description id give one row, but the same description on two floors appears
				// under each floor.
				ArrayList<Integer> addedDescriptions = new ArrayList<>();

				for (PlanObject planObject : planObjectsForFloors) {

					GroupedPlanObject groupedPlanObjectDescription = new GroupedPlanObject();

					groupedPlanObjectDescription.planObjectDescription = ObjectsDatabaseHelper
							.instance(getActivity())
							.getPlanObjectDescription(planObject);

					// проверка на null
					// проверка на наличие в списке
					if (groupedPlanObjectDescription.planObjectDescription != null
							&& !addedDescriptions
									.contains(groupedPlanObjectDescription.planObjectDescription.id)) {
						addedDescriptions
								.add(groupedPlanObjectDescription.planObjectDescription.id);
						result.add(groupedPlanObjectDescription);
					}
				}
			}

			// The cache is filled only after every floor is processed, so it holds the complete
			// list. Once set, it is not rebuilt here, even if the database changes.
			Core.groupedFloorObjects = new ArrayList<>();
			Core.groupedFloorObjects.addAll(result);
		}

		return result;
	}
}
