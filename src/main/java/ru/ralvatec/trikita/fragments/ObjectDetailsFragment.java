/*
 * Detail screen for one plan object, built from a PlanObjectDescription that is stored in the
 * arguments Bundle and read back in onViewCreated. initViews fills the screen from
 * ObjectsDatabaseHelper: the description text, an image pager, and the phone and floor lines. It
 * also wires buttons that hand the object to the MapActivity instance for showing or routing, or
 * that open its promotions. When the object has a phone, the host's action bar call button is
 * wired and shown, and onDestroy hides it again and drops the listener. Both phone entry points go
 * through makeCall, which asks for confirmation in a dialog before opening the dialer.
 */
package ru.ralvatec.trikita.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.activity.ActionBarWithMenuActivity;
import ru.ralvatec.trikita.activity.MapActivity;
import ru.ralvatec.trikita.adapters.ImagePagerAdapter;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.MediaModel;
import ru.ralvatec.trikita.model.PlanObject;
import ru.ralvatec.trikita.model.PlanObjectDescription;
import ru.ralvatec.trikita.model.StockModel;
import ru.ralvatec.trikita.view.CirclePageIndicator;

/**
 *
 *         Фрагмент с информацией об объекте на платне
 */
public class ObjectDetailsFragment extends Fragment {
	/**
	 * Set by newInstance and then replaced from the arguments in onViewCreated, so after
	 * recreation the copy restored from the Bundle is the one used.
	 */
	private PlanObjectDescription planObjectDescription;
	private ImageView ivActionBarCallButton;

	/**
	 * The description is also kept in the arguments Bundle, so a recreated fragment gets it back.
	 * Every method below expects it to be non-null, so create this fragment only through
	 * newInstance.
	 */
	public static ObjectDetailsFragment newInstance(
			PlanObjectDescription planObjectDescription) {
		ObjectDetailsFragment f = new ObjectDetailsFragment();
		f.planObjectDescription = planObjectDescription;
		f.setArguments(new Bundle());
		f.getArguments().putSerializable("planObjectDescription", f.planObjectDescription);
		return f;
	}

	/**
	 * Looks the description up by id in ObjectsDatabaseHelper, then stores it in the arguments the
	 * same way as the other factory.
	 */
	public static ObjectDetailsFragment newInstance(
			int planObjectDescriptionId, Context context) {
		ObjectDetailsFragment f = new ObjectDetailsFragment();
		f.planObjectDescription = ObjectsDatabaseHelper.instance(context)
				.getPlanObjectDescription(planObjectDescriptionId);
		f.setArguments(new Bundle());
		f.getArguments().putSerializable("planObjectDescription", f.planObjectDescription);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_object_details, null);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The arguments are read here because the field set by newInstance does not survive when
		// the system recreates the fragment.
		planObjectDescription = (PlanObjectDescription) getArguments().getSerializable("planObjectDescription");
		initViews(view);
	}

	/**
	 * Sets the host's title to the object's name each time the fragment resumes. The host must be
	 * an ActionBarWithMenuActivity.
	 */
	@Override
	public void onResume() {
		super.onResume();

		((ActionBarWithMenuActivity) getActivity())
				.setTitle(planObjectDescription.name);


	}

	private void initViews(View view) {
		final TextView tvDescription = (TextView) view
				.findViewById(R.id.tvDescription);
		final TextView tvPhone = (TextView) view.findViewById(R.id.tvPhone);
		final TextView tvFloor = (TextView) view.findViewById(R.id.tvFloor);
		
		
		ImageButton btnOpenMap = (ImageButton) view
				.findViewById(R.id.btnOpenMap);
		btnOpenMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// From any other screen the host is finished first. The map is then reached
				// through the static MapActivity.getInstance() rather than through the host.
				if (!(getActivity() instanceof MapActivity))
					getActivity().finish();
				MapActivity.getInstance().showObjectById(
						planObjectDescription.planObjectId);
			}
		});

		ImageButton btnRouteFrom = (ImageButton) view
				.findViewById(R.id.btnRouteFrom);
		btnRouteFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(getActivity() instanceof MapActivity))
					getActivity().finish();

				// Passing null for the other end sets only the start point. Only on the map is
				// this fragment popped and a route requested at once; from another screen the host
				// is just finished.
				MapActivity.getInstance().setStartRouteObjects(
						planObjectDescription, null);
				if (getActivity() instanceof MapActivity) {
					getActivity().getSupportFragmentManager().popBackStack();
					((MapActivity) getActivity()).makeRouteIfNeeded();
				}
			}
		});

		ImageButton btnRouteTo = (ImageButton) view
				.findViewById(R.id.btnRouteTo);
		btnRouteTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(getActivity() instanceof MapActivity))
					getActivity().finish();
				MapActivity.getInstance().setStartRouteObjects(null,
						planObjectDescription);
				if (getActivity() instanceof MapActivity) {
					getActivity().getSupportFragmentManager().popBackStack();
					((MapActivity) getActivity()).makeRouteIfNeeded();
				}
			}
		});

		final ImageButton btnShowStocks = (ImageButton) view.findViewById(R.id.btnShowStocks);
		final TextView tvShowStocks = (TextView) view.findViewById(R.id.tvShowStocks);
		// Stocks are loaded once here. With none, the button is greyed out and disabled, and the
		// click handler checks the same list again.
		final ArrayList<StockModel> stocks = ObjectsDatabaseHelper.instance(getActivity()).getStocksForNavigationObject(planObjectDescription.id);
		if (stocks.size() == 0) {
			btnShowStocks.setColorFilter(getActivity().getResources().getColor(R.color.textButInactive));
			btnShowStocks.setEnabled(false);
			tvShowStocks.setTextColor(getActivity().getResources().getColor(R.color.textButInactive));
		}
		btnShowStocks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stocks.size() != 0) {
					Fragment fragmnet = PromotionsListFragment
							.newInstance(planObjectDescription);
					// The fragment is added on top with addToBackStack, so Back returns to these
					// details.
					getActivity().getSupportFragmentManager().beginTransaction()
							.add(R.id.content_layout, fragmnet)
							.addToBackStack(null).commit();
				}
			}
		});

		String desc = planObjectDescription.description;

		// Newlines are turned into <br> because Html.fromHtml does not keep plain line breaks.
		tvDescription.setText(Html.fromHtml(desc.replace("\n", "<br>")));
		ArrayList<MediaModel> mediaModels = ObjectsDatabaseHelper
				.instance(getActivity())
				.getObjectMedia(planObjectDescription.id);

		ArrayList<String> imagesUrls = new ArrayList<>();

		// Only media that are not logos and have type NavigationObject go to the pager. Each URL
		// is the database media base URL plus the file name, so three media rows, one of them a
		// logo, give two URLs.
		for (MediaModel mediaModel : mediaModels) {
			if (!mediaModel.kind.equals("logo")
					&& mediaModel.type.equals("NavigationObject")) {
				imagesUrls.add(Core.getDatabaseInfo(getActivity())
						.getMediaUrl() + mediaModel.fileName);
			}
		}

		// заглушка картинки
		if (imagesUrls.size() == 0)
			imagesUrls.add("drawable://"
					+ R.drawable.detail_image_view_placeholder);

		ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) view
				.findViewById(R.id.indicator);
		viewPager
				.setAdapter(new ImagePagerAdapter(imagesUrls, getActivity()));
		// Keeps two pages on each side of the current one alive, so nearby images stay loaded
		// while swiping.
		viewPager.setOffscreenPageLimit(2);

		circlePageIndicator.setViewPager(viewPager);
		circlePageIndicator.setFillColor(Color.BLUE);
		circlePageIndicator.setStrokeColor(Color.BLUE);


		// The phone decides both the action bar call button and the phone line. The button belongs
		// to the host, so it is kept in ivActionBarCallButton for onDestroy to clear.
		final String phone = ObjectsDatabaseHelper
				.instance(getActivity())
				.getObjectPhone(planObjectDescription.id);
		if (phone != null) {
			ivActionBarCallButton = ((ActionBarWithMenuActivity) getActivity())
					.getCallButton();
			ivActionBarCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					makeCall(phone);
				}
			});
			((ActionBarWithMenuActivity) getActivity()).showCallButton(true);
			// tvPhone
			tvPhone.setText(Html.fromHtml("<font COLOR='#34495e'>"
					+ getActivity().getString(R.string.phone_add_str)
					+ "</font> <font COLOR='#3498db'>" + phone + "</font>"));
			tvPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeCall(phone);
				}
			});
			tvPhone.setVisibility(View.VISIBLE);
		} else {
			((ActionBarWithMenuActivity) getActivity()).showCallButton(false);
			tvPhone.setVisibility(View.GONE);
		}

		// The floor line is shown only when the plan object is found. Its label is the floor key
		// from getFloorKeyById.
		PlanObject planObject = ObjectsDatabaseHelper.instance(getActivity())
				.getPlanObjectById(planObjectDescription.planObjectId);
		if (planObject != null) {
			String floor = ObjectsDatabaseHelper.instance(getActivity()).getFloorKeyById(planObject.floorId);
			//tvFloor
			tvFloor.setText(Html.fromHtml("<font COLOR='#34495e'>"
					+ getActivity().getString(R.string.floor_add_str)
					+ "</font> <font COLOR='#3498db'>" + floor + "</font>"));
			tvFloor.setVisibility(View.VISIBLE);
		} else {
			tvFloor.setVisibility(View.GONE);
		}
	}

	/**
	 * The call action sits on the negative button and Cancel on the positive one. Only digits are
	 * kept; a number longer than 10 digits is cut to 11, and a leading 7 gets a plus. For example,
	 * "7 912 345 67 89 ext 5" gives 791234567895, which is cut to 79123456789 and dialled as
	 * +79123456789.
	 */
	private void makeCall(final String objectPhone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(objectPhone);
		builder.setNegativeButton(getString(R.string.call_str),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String phone = objectPhone.replaceAll("\\D", "");
						if (phone.length() > 10)
							phone = phone.substring(0, 11);
						if (phone.startsWith("7")) {
							phone = "+" + phone;
						}
						// ACTION_DIAL only opens the dialer with the number filled in. If
						// startActivity throws, a toast shows the call error instead.
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + phone));
							startActivity(intent);
						} catch (Exception excpt) {
							Toast.makeText(
									getActivity(),
									getActivity().getString(
											R.string.phone_call_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
		builder.setPositiveButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Hides the host's shared call button and removes this fragment's listener, so the button no
	 * longer calls back into a destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((ActionBarWithMenuActivity) getActivity()).showCallButton(false);
		if (ivActionBarCallButton != null) {
			ivActionBarCallButton.setOnClickListener(null);
			ivActionBarCallButton = null;
		}
	}
}
