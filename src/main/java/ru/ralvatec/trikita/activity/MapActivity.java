/*
 * Runs the map screen. onCreate stores the activity in a static field and attaches one map
 * fragment tagged "map", unless a recreation already restored it. Search and route fragments are
 * stacked over the map in the same container with back-stack entries, and updateActionBar hides
 * the search button while any entry exists. Route endpoints given to setStartRouteObjects are used
 * once, on the next onStart. showObjectById pops the stacked fragments, right away if resumed or
 * later in onResume, then hands the object's positioned path to the map fragment.
 */
package ru.ralvatec.trikita.activity;

import android.graphics.Path;
import android.os.Bundle;
import android.view.View;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.data.DownloadDatabaseHelper;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.fragments.MakeRouteFragment;
import ru.ralvatec.trikita.fragments.MapFragment;
import ru.ralvatec.trikita.fragments.SearchObjectListFragment;
import ru.ralvatec.trikita.model.PlanObject;
import ru.ralvatec.trikita.model.PlanObjectDescription;
import ru.ralvatec.trikita.svgparser.SVGParser;

public class MapActivity extends ActionBarWithMenuActivity implements MapFragment.Routeable{

    MapFragment mapFragment;
    /**
     * Assigned in onCreate, so it holds the most recently created MapActivity.
     */
    private static MapActivity instance;
    /**
     * Pending route endpoints read by makeRouteIfNeeded; either one may be null and the route
     * fragment is still opened.
     */
    private PlanObjectDescription routeOnStartFrom;
    private PlanObjectDescription routeOnStartTo;

    public void setStartRouteObjects(PlanObjectDescription routeOnStartFrom, PlanObjectDescription routeOnStartTo) {
        this.routeOnStartFrom = routeOnStartFrom;
        this.routeOnStartTo = routeOnStartTo;
    }

    @Override
    protected void onStart() {
        super.onStart();
        makeRouteIfNeeded();
    }

    /**
     * The fields are cleared before makeRoute, so a later onStart does not stack a second route
     * fragment for the same request.
     */
    public void makeRouteIfNeeded() {
        if (routeOnStartFrom != null || routeOnStartTo != null) {
            PlanObjectDescription from = routeOnStartFrom;
            PlanObjectDescription to = routeOnStartTo;
            routeOnStartFrom = null;
            routeOnStartTo = null;
            makeRoute(from, to);
        }
    }

    public static MapActivity getInstance() {
        return instance;
    }

    /**
     * Together these make sure back-stack pops only run while the activity is resumed; a request
     * made while paused is remembered and done in onResume.
     */
    private boolean activityResumed = false;
    private boolean needToRemoveFragments = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so code that runs during the superclass setup can already
        // reach this activity through getInstance.
        instance = this;
        super.onCreate(savedInstanceState);
        DownloadDatabaseHelper.createInstance(this);

        // After a recreation the fragment manager has already restored the map fragment.
        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("map");
        if (mapFragment == null) {
            mapFragment = new MapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, mapFragment, "map").commit();
        }

        // The map screen does not allow the side menu to be opened by sliding.
        slidingMenu.setSlidingEnabled(false);
        ivActionBarSearchButton.setVisibility(View.VISIBLE);
        ivActionBarSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchObjectListFragment objectListFragment = new SearchObjectListFragment();
                // The search list is added on top of the map with a back-stack entry, so Back
                // removes it and the map shows again.
                MapActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.content_layout, objectListFragment).addToBackStack(null).commit();
            }
        });

    }

    public void setNavigationPath() {
        mapFragment.setNavigationPath();
    }

    public void showObjectById(int planObjectId) {
        if (activityResumed) {
            removeAllAdditionalFragments();
        } else {
            needToRemoveFragments = true;
        }
        // The lookup runs whether or not the pops have happened yet; if no object has this id, the
        // map is left as it was.
        PlanObject planObject = ObjectsDatabaseHelper.instance(this).getPlanObjectById(planObjectId);
        if (planObject != null) {
            // The SVG path is in the object's own coordinates and is shifted by its position; with
            // x=100 and y=50, the point (0,0) ends up at (100,50).
            Path path = SVGParser.parseSimplePath(planObject.svg);
            path.offset(planObject.x, planObject.y);
            planObject.drawingPath = path;
            mapFragment.showObject(planObject);
        }
    }

    private void removeAllAdditionalFragments() {
        // popBackStack is queued rather than run at once, so the count stays the same during the
        // loop and one pop is queued per entry; 3 entries give 3 pops.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        if (needToRemoveFragments) {
            needToRemoveFragments = false;
            removeAllAdditionalFragments();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityResumed = false;
    }

    public void setFloorSpinner(int floorId) {
        mapFragment.setFloorSpinner(floorId);
    }

    @Override
    public void makeRoute() {
        MakeRouteFragment makeRouteFragment = MakeRouteFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.content_layout, makeRouteFragment).addToBackStack(null).commit();
    }

    public void makeRoute(PlanObjectDescription fromPlanObjectDescription, PlanObjectDescription toPlanObjectDescription) {
        // Same as makeRoute() but the route fragment starts with the given endpoints, either of
        // which may be null.
        MakeRouteFragment makeRouteFragment = MakeRouteFragment.newInstance(fromPlanObjectDescription, toPlanObjectDescription);
        getSupportFragmentManager().beginTransaction().add(R.id.content_layout, makeRouteFragment).addToBackStack(null).commit();
    }

    @Override
    public void onRefreshData() {
        mapFragment.refreshMap();
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        // INVISIBLE rather than GONE keeps the button's space in the action bar, so the layout
        // does not shift when fragments are stacked.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ivActionBarSearchButton.setVisibility(View.INVISIBLE);
        } else {
            ivActionBarSearchButton.setVisibility(View.VISIBLE);
        }
    }

}
