/*
 * Shows one floor of the plan at a time and keeps the floor spinner, the drawn floor and the zoom
 * buttons in step. Floors come from the database, and picking one in the spinner draws it.
 * showObject and setNavigationPath hand the floor change to the view and only move the spinner.
 * shownFloorId ties these paths together: showFloor skips the floor already shown, so the spinner
 * callback does not redraw it. refreshMap drops the cached Core models and reloads the floors
 * after a new database.
 */
package ru.ralvatec.trikita.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.adapters.AdapterFactory;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.FloorModel;
import ru.ralvatec.trikita.model.PlanObject;
import ru.ralvatec.trikita.svgparser.RotateSvg;
import ru.ralvatec.trikita.view.MapSchemeFloorRender;
import ru.ralvatec.trikita.view.MapSchemeView;
import ru.ralvatec.trikita.view.SvgViewBase;

/**
 * The map screen: the floor plan, a floor spinner, zoom buttons and the route button.
 */
public class MapFragment extends Fragment {

    /**
     * The hosting activity must implement this, because the route button casts to it.
     */
    public interface Routeable {
        void makeRoute();
    }

    /**
     * Matches no floor, so the next showFloor call always draws.
     */
    private static final int NO_FLOOR = -1;

    private MapSchemeView mapSchemeView;
    private Spinner spinnerFloors;
    private Button btnZoomIn;
    private Button btnZoomOut;
    private ArrayList<FloorModel> floors = new ArrayList<FloorModel>();
    /**
     * The floor the view shows. Floor changes made by the view itself (selection, route, lift tap)
     * come through setFloorSpinner, so the spinner's callback does not reload that floor.
     */
    private int shownFloorId = NO_FLOOR;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the XML root's layout params are ignored.
        View view = inflater.inflate(R.layout.fragment_map, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mapSchemeView = (MapSchemeView) view.findViewById(R.id.mapSchemeView);
        spinnerFloors = (Spinner) view.findViewById(R.id.spFloors);
        btnZoomIn = (Button) view.findViewById(R.id.btnZoomIn);
        btnZoomOut = (Button) view.findViewById(R.id.btnZoomOut);

        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapSchemeView.zoomIn();
            }
        });
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapSchemeView.zoomOut();
            }
        });
        view.findViewById(R.id.btnRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Routeable) getActivity()).makeRoute();
            }
        });
        // Zoom limits can change through gestures, so the buttons are updated on every change.
        mapSchemeView.setOnZoomChangedListener(new SvgViewBase.OnZoomChangedListener() {
            @Override
            public void onZoomChanged(float min, float max, float current) {
                updateZoomButtons();
            }
        });
        // Also fires for selections set in code. showFloor then returns early when that floor is
        // already drawn.
        spinnerFloors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showFloor(floors.get(position).id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs last, after every listener and view field is set.
        fillFloors();
    }

    /**
     * Fills the spinner from the database and shows the start floor, else the first. An empty
     * database shows no map.
     */
    private void fillFloors() {
        ObjectsDatabaseHelper database = ObjectsDatabaseHelper.instance(getActivity());
        // Replaces the list, and spinner positions index into this new list.
        floors = database.getFloors();
        spinnerFloors.setAdapter(AdapterFactory.createOrUpdateFloorsSpinner(getActivity()));
        mapSchemeView.setVisibility(floors.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // No floors means nothing to select or draw; the view stays invisible.
        if (floors.isEmpty()) {
            return;
        }
        String startKey = database.getStartFloorKey();
        // Falls back to the first floor when no floor key matches the start key.
        int position = 0;
        for (int i = 0; i < floors.size(); i++) {
            if (floors.get(i).key.equals(startKey)) {
                position = i;
                break;
            }
        }
        spinnerFloors.setSelection(position);
        // Drawn directly here. When the spinner's callback comes for the same position, it finds
        // shownFloorId equal and does nothing.
        showFloor(floors.get(position).id);
    }

    private void showFloor(int floorId) {
        // Skips a redraw of the floor already shown.
        if (floorId == shownFloorId) {
            return;
        }
        shownFloorId = floorId;
        // Each floor change builds a new renderer for that floor, with rotation 0.
        mapSchemeView.setImageRotateBitmapReset(new RotateSvg(new MapSchemeFloorRender(floorId, getActivity()), 0), true);
        // The new floor resets the zoom range, so the buttons are rechecked.
        updateZoomButtons();
    }

    private void updateZoomButtons() {
        btnZoomIn.setEnabled(mapSchemeView.isZoomInEnabled());
        btnZoomOut.setEnabled(mapSchemeView.isZoomOutEnabled());
    }

    public void setNavigationPath() {
        mapSchemeView.setNavigation();
        // Needs Core.navigationModel with at least one waypoint. The spinner moves to the first
        // waypoint's floor.
        setFloorSpinner(Core.navigationModel.waypoints.get(0).floorId);
        updateZoomButtons();
    }

    public void showObject(PlanObject planObject) {
        mapSchemeView.selectObject(planObject);
        setFloorSpinner(planObject.floorId);
        updateZoomButtons();
    }

    public void setFloorSpinner(int floorId) {
        // Set before setSelection, so the callback that follows finds the floor already shown and
        // skips the redraw.
        shownFloorId = floorId;
        // An id missing from the list leaves the spinner where it was, but shownFloorId still
        // changes.
        for (int i = 0; i < floors.size(); i++) {
            if (floors.get(i).id == floorId) {
                spinnerFloors.setSelection(i);
            }
        }
    }

    /**
     * Called when a new database is in place: cached models are dropped and the map is rebuilt.
     */
    public void refreshMap() {
        // Cleared even when there is no view, so stale models never outlive the old database.
        Core.groupedFloorObjects = null;
        Core.navigationModel = null;
        // Without a view there are no widgets to refill; onCreateView will load the new data.
        if (getView() == null) {
            return;
        }
        // Reset so fillFloors redraws even a floor with the same id as before.
        shownFloorId = NO_FLOOR;
        fillFloors();
    }
}
