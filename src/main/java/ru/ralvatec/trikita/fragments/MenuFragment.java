/*
 * Side-menu fragment whose items each open a screen and then leave the menu. onAttach keeps the
 * host as Refreshable, and onViewCreated looks up the item views and wires their click handlers.
 * Each handler ends in finishActivity. That call finishes the host screen, except on the map,
 * where it only toggles the sliding menu.
 */
package ru.ralvatec.trikita.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.activity.ActionBarWithMenuActivity;
import ru.ralvatec.trikita.activity.FeedbackActivity;
import ru.ralvatec.trikita.activity.MapActivity;
import ru.ralvatec.trikita.activity.ObjectsActivity;
import ru.ralvatec.trikita.activity.PromotionsActivity;
import ru.ralvatec.trikita.activity.Refreshable;
import ru.ralvatec.trikita.activity.SettingsActivity;
import ru.ralvatec.trikita.activity.ShareActivity;

public class MenuFragment extends Fragment {


	View menuMap, menuGoods, menuServices, menuPromotions, 
		menuFeedback, menuSettings, menuShare, menuRefresh;
	Refreshable refreshable;
	
	/**
	 * Extra key under which the goods and services items pass a section number to ObjectsActivity.
	 * The two items differ only in that number (14 or 19).
	 */
	public static final String MAIN_SECTION_KEY = "mainSection";

	
	
	/**
	 * The failed cast is re-thrown with the host's name in the message, so attaching to a host
	 * that is not Refreshable fails at attach time rather than later.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			refreshable = (Refreshable) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString() + " must implement Refreshable");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_layout, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The lookups assume menu_layout contains each id. A missing id gives null, and its
		// setOnClickListener call below then throws.
		menuMap = view.findViewById(R.id.menu_map);
		menuGoods = view.findViewById(R.id.menu_goods);
		menuServices = view.findViewById(R.id.menu_services);
		menuPromotions = view.findViewById(R.id.menu_promotions);
		menuFeedback = view.findViewById(R.id.menu_feedback);
		menuSettings = view.findViewById(R.id.menu_settings);
		menuShare = view.findViewById(R.id.menu_share);

		// The map item starts nothing. Away from the map it only finishes the current screen, and
		// on the map it only toggles the menu.
		menuMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});

		menuGoods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new screen is started while getActivity() is still the live host, and only
				// then is the host finished or the menu toggled.
				Intent intent = new Intent(getActivity(),
						ObjectsActivity.class);
				intent.putExtra(MAIN_SECTION_KEY, 14);
				startActivity(intent);
				finishActivity();
			}
		});
		
		menuServices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						ObjectsActivity.class);
				intent.putExtra(MAIN_SECTION_KEY, 19);
				startActivity(intent);
				finishActivity();
			}
		});
		
		
		menuPromotions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						PromotionsActivity.class));
				finishActivity();
			}
		});
		
		menuFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), FeedbackActivity.class));
				finishActivity();
			}
		});

		menuSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				finishActivity();
			}
		});
		
		
		menuShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						ShareActivity.class));
				finishActivity();
			}
		});
		
		

	}
	
	/**
	 * Chooses how to leave the menu. A host that is not the map is finished. The map host is cast
	 * to ActionBarWithMenuActivity and its sliding menu is toggled, which closes the menu when it
	 * is open as an item is clicked.
	 */
	private void finishActivity() {
		if (!(getActivity() instanceof MapActivity)) {
			getActivity().finish();
		} else {
			((ActionBarWithMenuActivity) getActivity()).getSlidingMenu()
					.toggle();
		}
	}

}
