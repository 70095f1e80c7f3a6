/*
 * Browses the section tree one level at a time, and switches to a searchable list of all objects
 * while the search field holds text. Each instance shows the children of parentSectionId. Tapping
 * a section opens another instance for its children, or an object list when it has none. Both
 * adapters are built once in initViews, and the list view swaps between them when the search field
 * changes from empty to non-empty and back. The click handler checks which adapter is attached to
 * know what kind of item a row holds.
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

import java.util.ArrayList;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.activity.ActionBarWithMenuActivity;
import ru.ralvatec.trikita.adapters.ObjectsAdapter;
import ru.ralvatec.trikita.adapters.SectionsAdapter;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.model.PlanObjectDescription;
import ru.ralvatec.trikita.model.SectionModel;

/**
 * Фрагмент отображения разделов объектов
 */
public class SectionsListFragment extends Fragment {

    /**
     * Id of the section whose children are listed. The value 0 also selects the top-level title in
     * onResume.
     */
    private int parentSectionId = 0;
    /**
     * Tells whether the search field was empty before the current edit. beforeTextChanged writes
     * it and onTextChanged reads it.
     */
    private boolean searchFieldIsEmpty = true;

    public static SectionsListFragment newInstance(int parentId) {
        SectionsListFragment objectDetailsFragment = new SectionsListFragment();
        objectDetailsFragment.parentSectionId = parentId;
        // The id is also saved in the arguments Bundle. onViewCreated reads it back from there
        // before the views are built.
        objectDetailsFragment.setArguments(new Bundle());
        objectDetailsFragment.getArguments().putInt("parentSectionId", parentId);
        return objectDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         return inflater.inflate(R.layout.fragment_sections_list, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        parentSectionId = getArguments().getInt("parentSectionId");
        initViews(view);
    }



    @Override
    public void onResume() {
        super.onResume();

        if (parentSectionId == 0)
            ((ActionBarWithMenuActivity) getActivity()).setTitle(getString(R.string.sections_top_title));
        else {

            // For a nested level the section's name becomes the title. If the section is not
            // found, the title is left unchanged.
            SectionModel currentSection = ObjectsDatabaseHelper.instance(getActivity()).findSectionById(parentSectionId);
            if (currentSection != null)
                ((ActionBarWithMenuActivity) getActivity()).setTitle(currentSection.name_ru);

        }

    }

    private void initViews(View view) {

        final ListView lvSections = (ListView) view.findViewById(R.id.lvSections);

        ArrayList<SectionModel> sectionsArrayList = ObjectsDatabaseHelper.instance(getActivity()).getChildSections(parentSectionId);
        final SectionsAdapter sectionsAdapter = new SectionsAdapter(getActivity(), 0, sectionsArrayList);

        // All objects are loaded up front, even if the user never searches, so that filtering
        // always runs over the full set.
        final ArrayList<PlanObjectDescription> allObjectsArrayList = ObjectsDatabaseHelper.instance(getActivity()).getObjects();
        final ObjectsAdapter allObjectsAdapter = new ObjectsAdapter(getActivity(), 0, allObjectsArrayList);

        lvSections.setAdapter(sectionsAdapter);

        lvSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Comparing the attached adapter with the two local adapters tells whether a row
                // is a section or a filtered object.
                if (lvSections.getAdapter().equals(sectionsAdapter)) {

                    // Открыт обычный список разделов объектов
                    SectionModel sectionModel = sectionsAdapter.getItem(position);

                    //todo переделать в более стабильную конструкцию
                    if (ObjectsDatabaseHelper.instance(getActivity()).getChildSections(sectionModel.id).size() != 0) {  // Если есть дочерние разделы (открытие списка дочерних разделов)

                        // Child sections are queried a second time to choose the path. A non-empty
                        // result opens a deeper level of this fragment; an empty one opens the
                        // section's object list.
                        SectionsListFragment sectionListFragment = SectionsListFragment.newInstance(sectionModel.id);
                        // These entries are added with no back stack name, so Back removes them
                        // one level at a time.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_layout, sectionListFragment).addToBackStack(null).commit();

                    } else {  // Если нет дочерних разделов (открывается список объектов разделов)

                        ObjectListFragment objectListFragment = ObjectListFragment.newInstance(sectionModel);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_layout, objectListFragment).addToBackStack(null).commit();

                    }



                } else if (lvSections.getAdapter().equals(allObjectsAdapter)) {
                    // Открыт фильтрованный список объектов

                    PlanObjectDescription planObjectDescription = allObjectsAdapter.getItem(position);

                    ObjectDetailsFragment objectDetailsFragment = ObjectDetailsFragment.newInstance(planObjectDescription);
                    // The same "objectDetails" name is used by other screens when they pop by
                    // name, so such a pop also removes this entry.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_layout, objectDetailsFragment).addToBackStack("objectDetails").commit();


                }


            }
        });


        final EditText etFilter = (EditText) view.findViewById(R.id.etSearch);
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // This runs before the edit is applied, so the flag records the field's state from
                // before the change.
                if (etFilter.getText().toString().length() == 0) searchFieldIsEmpty = true;
                else searchFieldIsEmpty = false;

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // For example, typing "c" into an empty field (flag true) attaches the objects
                // adapter and filters by "c". Typing "a" next (flag false) only filters by "ca".
                // Clearing the field (flag false) puts the sections adapter back.
                if (etFilter.getText().toString().length() == 0) {
                    if (!searchFieldIsEmpty) lvSections.setAdapter(sectionsAdapter);
                } else {
                    if (searchFieldIsEmpty) lvSections.setAdapter(allObjectsAdapter);
                    // The filter runs again on every change while the field is non-empty, not only
                    // when the adapter is switched.
                    allObjectsAdapter.filter(etFilter.getText().toString());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }



}
