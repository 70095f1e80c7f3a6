/*
 * Lets the user choose start and end objects and builds a walking path between the waypoints
 * nearest to them. Each field opens ObjectSelectionFragment over this screen with a shared holder,
 * and the fields reread the holders whenever the back stack changes. Building the route finds the
 * waypoint nearest each end and runs findPath over all waypoints and arcs. It stores the result as
 * Core.navigationModel, pops the back stack and asks MapActivity to draw the path.
 */
package ru.ralvatec.trikita.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.activity.ActionBarWithMenuActivity;
import ru.ralvatec.trikita.activity.MapActivity;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.GroupedPlanObject;
import ru.ralvatec.trikita.model.NavigationArc;
import ru.ralvatec.trikita.model.NavigationModel;
import ru.ralvatec.trikita.model.PlanObjectDescription;
import ru.ralvatec.trikita.model.Waypoint;

/**
 * Route screen: the user picks where the route starts and ends, and the shortest path between
 * their waypoints is shown on the map.
 */
public class MakeRouteFragment extends Fragment {

    /**
     * Handed to ObjectSelectionFragment, which writes the chosen object into them before going back.
     */
    private final GroupedPlanObject from = new GroupedPlanObject();
    /**
     * The end point's holder, filled the same way as from.
     */
    private final GroupedPlanObject to = new GroupedPlanObject();
    private TextView tvFrom;
    private TextView tvTo;

    /**
     * The selection screen is added over this one, so going back from it neither recreates nor
     * resumes this fragment: the fields are refreshed when the back stack changes.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateFields();
        }
    };

    /**
     * Both ends start empty.
     */
    public static MakeRouteFragment newInstance() {
        return new MakeRouteFragment();
    }

    /**
     * Prefills the ends before the view exists, so onViewCreated shows them. Either may be null,
     * and its field then stays blank.
     */
    public static MakeRouteFragment newInstance(PlanObjectDescription from, PlanObjectDescription to) {
        MakeRouteFragment f = new MakeRouteFragment();
        f.from.planObjectDescription = from;
        f.to.planObjectDescription = to;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the XML root's layout params are ignored.
        return inflater.inflate(R.layout.fragment_make_route, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        tvFrom = (TextView) view.findViewById(R.id.tvFrom);
        tvTo = (TextView) view.findViewById(R.id.tvTo);
        tvFrom.setOnClickListener(selectObject(from));
        tvTo.setOnClickListener(selectObject(to));
        view.findViewById(R.id.btnMakeRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildRoute();
            }
        });
        // Fills the fields first, because the holders may already be set by newInstance or by an
        // earlier selection.
        updateFields();
        // Registered for each view and removed in onDestroyView, because updateFields writes to
        // this view's TextViews.
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroyView() {
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarWithMenuActivity) getActivity()).setTitle(getString(R.string.route_title));
    }

    private View.OnClickListener selectObject(final GroupedPlanObject holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection screen is added on top and recorded on the back stack. Popping it
                // returns here and fires backStackListener.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_layout, ObjectSelectionFragment.newInstance(holder))
                        .addToBackStack(null).commit();
            }
        };
    }

    /**
     * A null description shows an empty field.
     */
    private void updateFields() {
        tvFrom.setText(from.planObjectDescription == null ? "" : from.planObjectDescription.name);
        tvTo.setText(to.planObjectDescription == null ? "" : to.planObjectDescription.name);
    }

    private void buildRoute() {
        PlanObjectDescription start = from.planObjectDescription;
        PlanObjectDescription end = to.planObjectDescription;
        // Both ends must be chosen before any database work.
        if (start == null || end == null) {
            Toast.makeText(getActivity(), R.string.route_choose_ends, Toast.LENGTH_LONG).show();
            return;
        }
        ObjectsDatabaseHelper database = ObjectsDatabaseHelper.instance(getActivity());
        // The search runs between the waypoints nearest each object, not between the objects
        // themselves.
        List<Waypoint> path = findPath(database.getWaypoints(), database.getNavigationArcs(),
                database.getWaypointIdNearObject(start.planObjectId),
                database.getWaypointIdNearObject(end.planObjectId));
        // Null means an end waypoint is unknown or no arcs connect the two.
        if (path == null) {
            Toast.makeText(getActivity(), R.string.route_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        NavigationModel navigationModel = new NavigationModel();
        navigationModel.fromId = start.planObjectId;
        navigationModel.toId = end.planObjectId;
        navigationModel.waypoints = path;
        navigationModel.calculateFloorNavigation();
        // Stored globally, where MapFragment.setNavigationPath reads it. findPath returns at least
        // one waypoint, so waypoints.get(0) there is safe.
        Core.navigationModel = navigationModel;

        MapActivity activity = (MapActivity) getActivity();
        // popBackStack is asynchronous, so the pop happens after this method returns.
        activity.getSupportFragmentManager().popBackStack();
        activity.setNavigationPath();
    }

    /**
     * Dijkstra's shortest path over the waypoint-to-waypoint arcs. An arc with oneWay set runs
     * only from its from end to its to end; its length is the distance between its ends times
     * its multiplier, plus its additional length. Returns the waypoints from start to end, or
     * null when either is unknown or no path joins them.
     */
    static List<Waypoint> findPath(List<Waypoint> waypoints, List<NavigationArc> arcs, int fromId, int toId) {
        // Indexes waypoints by id; with a duplicate id, the last one wins.
        Map<Integer, Waypoint> byId = new HashMap<>();
        for (Waypoint waypoint : waypoints) {
            byId.put(waypoint.id, waypoint);
        }
        if (!byId.containsKey(fromId) || !byId.containsKey(toId)) return null;

        // distance holds tentative lengths of reached waypoints, previous holds each one's
        // predecessor on its best path, and done holds settled ids.
        Map<Integer, Double> distance = new HashMap<>();
        Map<Integer, Integer> previous = new HashMap<>();
        Set<Integer> done = new HashSet<>();
        distance.put(fromId, 0d);
        while (true) {
            Integer current = null;
            // Picks the unsettled reached waypoint with the least distance by a linear scan. Each
            // settled waypoint also scans every arc, so the search costs about O(V² + V·E).
            for (Map.Entry<Integer, Double> entry : distance.entrySet()) {
                if (!done.contains(entry.getKey()) && (current == null || entry.getValue() < distance.get(current)))
                    current = entry.getKey();
            }
            // No reached waypoint is left unsettled, so the end cannot be reached.
            if (current == null) return null;
            // The end's distance is final once it is picked. When fromId equals toId this breaks
            // at once, giving a one-waypoint path.
            if (current == toId) break;
            done.add(current);

            for (NavigationArc arc : arcs) {
                // Arcs with a non-waypoint end are ignored.
                if (!"waypoint".equals(arc.fromType) || !"waypoint".equals(arc.toType)) continue;
                int next;
                // Example: an arc 3→7 with oneWay 1 leads from 3 to 7, but when current is 7 it is
                // skipped.
                if (arc.fromId == current) next = arc.toId;
                else if (arc.toId == current && arc.oneWay == 0) next = arc.fromId;
                else continue;
                Waypoint nextWaypoint = byId.get(next);
                // Arcs into unknown or already settled waypoints are skipped.
                if (nextWaypoint == null || done.contains(next)) continue;
                // Example: distance 10, ends 5 apart, multiplier 2, additional 1 gives 10 + 5·2 +
                // 1 = 21. Dijkstra finds shortest paths only while every such length is
                // non-negative.
                double length = distance.get(current)
                        + byId.get(current).distanceTo(nextWaypoint) * arc.multiplier + arc.additionalLenght;
                // Strictly shorter lengths replace the old ones, so on a tie the first predecessor
                // found is kept.
                if (!distance.containsKey(next) || length < distance.get(next)) {
                    distance.put(next, length);
                    previous.put(next, current);
                }
            }
        }

        LinkedList<Waypoint> path = new LinkedList<>();
        // Walks the predecessors back from the end. The start has no predecessor, which ends the
        // loop.
        for (Integer id = toId; id != null; id = previous.get(id)) {
            path.addFirst(byId.get(id));
        }
        return path;
    }
}
