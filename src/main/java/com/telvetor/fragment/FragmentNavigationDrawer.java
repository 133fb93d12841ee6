/*
 * Builds a side navigation menu of six entries, each a row with an icon and a label, and turns a
 * tap on an entry into a screen change requested from the hosting activity through
 * DeviceProfileListener.navigateTo. The activity is captured in onAttach, the rows are looked up
 * and given listeners in onCreateView, and every click handler clears all highlights through
 * resetMenuSelection before highlighting the tapped row. Taps do nothing while AppState.isFirstRun
 * is true. The header label shows AppState.lastMessage when AppState.isConnected is true at the
 * moment the view is built.
 */
package com.telvetor.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvetor.oneconnect.R;

import unnamed.AppState;
import unnamed.DeviceProfileListener;

public class FragmentNavigationDrawer extends Fragment {

	private final static String TAG = FragmentNavigationDrawer.class.getSimpleName();
	/**
	 * Set from the host activity in onAttach; the click handlers call it to switch screens, so it
	 * must be assigned before any tap can arrive.
	 */
	DeviceProfileListener navigationListener;

	/**
	 * Each menu entry keeps three views: the row layout, its icon and its label.
	 * resetMenuSelection and the click handlers switch these between unselected and selected
	 * looks, so adding an entry needs its three fields plus matching lines in both places.
	 */
	private ImageView diagnosticIcon;
	private TextView diagnosticText;
	private LinearLayout diagnosticLayout;
	private ImageView firmwareUpgradeIcon;
	private TextView firmwareUpgradeText;
	private LinearLayout firmwareUpgradeLayout;

	private ImageView guestWifiIcon;
	private TextView guestWifiText;
	private LinearLayout guestWifiLayout;
	private ImageView moreFeaturesIcon;
	private TextView moreFeaturesText;
	private LinearLayout moreFeaturesLayout;
	private ImageView myHomeNetworkIcon;
	private TextView myHomeNetworkText;

	private LinearLayout myHomeNetworkLayout;
	/**
	 * Header label, filled from AppState.lastMessage in onCreateView when connected.
	 */
	private TextView modelNameText;
	private ImageView speedTestIcon;
	private TextView speedTestText;
	private LinearLayout speedTestLayout;

	/**
	 * Returns the entries to their unselected look: plain icon, unselected text color, and
	 * background resource 0, which removes the row background. It calls methods on the view
	 * fields, so it can run only after onCreateView has assigned them. The click handlers call it
	 * before applying their own highlight, so the previously selected row is cleared.
	 */
	private void resetMenuSelection() {

		myHomeNetworkIcon.setBackgroundResource(R.drawable.drawer_icon_01);
		myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
		myHomeNetworkLayout.setBackgroundResource(0);
		guestWifiIcon.setBackgroundResource(R.drawable.drawer_icon_02);
		guestWifiText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
		guestWifiLayout.setBackgroundResource(0);
		speedTestIcon.setBackgroundResource(R.drawable.drawer_icon_03);
		speedTestText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
		speedTestLayout.setBackgroundResource(0);
		diagnosticIcon.setBackgroundResource(R.drawable.drawer_icon_04);
		diagnosticText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
		diagnosticLayout.setBackgroundResource(0);
		moreFeaturesIcon.setBackgroundResource(R.drawable.drawer_icon_05);
		moreFeaturesText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
		moreFeaturesLayout.setBackgroundResource(0);
		firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05);
		firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
		firmwareUpgradeLayout.setBackgroundResource(0);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes DeviceProfileListener a requirement of the host activity: any other
		// activity throws a ClassCastException here, at attach time rather than at the first tap.
		navigationListener = (DeviceProfileListener) activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View view = inflater.inflate(R.layout.fragment_navigation_drawer_layout, container, false);

		// Every row must be found by id and stored here before any listener or resetMenuSelection
		// uses it; an id absent from the layout yields null and a NullPointerException at the
		// first call on that field.
		myHomeNetworkLayout = (LinearLayout) view.findViewById(R.id.my_home_network);
		myHomeNetworkLayout.setClickable(false);
		myHomeNetworkIcon = (ImageView) view.findViewById(R.id.my_home_network_img);
		myHomeNetworkText = (TextView) view.findViewById(R.id.my_home_network_text);

		guestWifiLayout = (LinearLayout) view.findViewById(R.id.guest_wifi);
		guestWifiLayout.setClickable(false);
		guestWifiIcon = (ImageView) view.findViewById(R.id.guest_wifi_img);
		guestWifiText = (TextView) view.findViewById(R.id.guest_wifi_text);

		speedTestLayout = (LinearLayout) view.findViewById(R.id.speed_test);
		speedTestLayout.setClickable(false);
		speedTestIcon = (ImageView) view.findViewById(R.id.speed_test_img);
		speedTestText = (TextView) view.findViewById(R.id.speed_test_text);

		diagnosticLayout = (LinearLayout) view.findViewById(R.id.diagnostic);
		diagnosticLayout.setClickable(false);
		diagnosticIcon = (ImageView) view.findViewById(R.id.diagnostic_img);
		diagnosticText = (TextView) view.findViewById(R.id.diagnostic_text);

		moreFeaturesLayout = (LinearLayout) view.findViewById(R.id.more_features);
		moreFeaturesLayout.setClickable(false);
		moreFeaturesIcon = (ImageView) view.findViewById(R.id.more_features_img);
		moreFeaturesText = (TextView) view.findViewById(R.id.more_features_text);

		firmwareUpgradeLayout = (LinearLayout) view.findViewById(R.id.firmware_upgrade);
		firmwareUpgradeLayout.setClickable(false);
		firmwareUpgradeIcon = (ImageView) view.findViewById(R.id.firmware_upgrade_img);
		firmwareUpgradeText = (TextView) view.findViewById(R.id.firmware_upgrade_text);

		modelNameText = (TextView) view.findViewById(R.id.navigation_drawer_model);
		Log.d(TAG, "is login = " + AppState.isConnected);
		// When connected, the header shows AppState.lastMessage; otherwise GONE hides it and frees
		// its space in the layout. This is decided only while the view is built, and nothing in
		// this class refreshes it afterward.
		if (true == AppState.isConnected) {
			modelNameText.setText(AppState.lastMessage);
			modelNameText.setVisibility(View.VISIBLE);
		} else {
			modelNameText.setVisibility(View.GONE);
		}

		// 所有選項一預設反灰
		myHomeNetworkLayout.setClickable(false);
		guestWifiLayout.setClickable(false);
		speedTestLayout.setClickable(false);
		diagnosticLayout.setClickable(false);
		moreFeaturesLayout.setClickable(false);
		firmwareUpgradeLayout.setClickable(false);

		// Hide More Features Item
		moreFeaturesLayout.setVisibility(View.GONE);

		// The six click handlers share one pattern: do nothing while AppState.isFirstRun is true;
		// otherwise ask the host to navigate, clear all highlights, hide the system UI, then
		// highlight the tapped row. The highlight must come after resetMenuSelection, which would
		// otherwise undo it.
		myHomeNetworkLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// AppState.isFirstRun is read at tap time, not when the listener is created, so
				// once it turns false these same listeners start working without rebuilding the
				// view.
				if (false == AppState.isFirstRun) {
					navigationListener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
					resetMenuSelection();
					AppState.hideSystemUi();

					myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
					myHomeNetworkLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
					myHomeNetworkIcon.setBackgroundResource(R.drawable.drawer_icon_01_selected);

				}
			}
		});

		guestWifiLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (false == AppState.isFirstRun) {
					// All three branches request GUESTWIFIINFOFRAGMENT, so whether getGuestWiFi
					// returns 902, 901 or anything else, the destination is the same; changing one
					// branch alone is what would make that value matter.
					if (AppState.featureInfo.getGuestWiFi() == 902) {
						navigationListener.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
					} else if (AppState.featureInfo.getGuestWiFi() == 901) {
						navigationListener.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
					} else {
						navigationListener.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
					}
					resetMenuSelection();
					AppState.hideSystemUi();
					guestWifiText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
					guestWifiLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
					guestWifiIcon.setBackgroundResource(R.drawable.drawer_icon_02_selected);
				}
			}
		});

		/*** Speed Test Start ***/
		speedTestLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (false == AppState.isFirstRun) {
					navigationListener.navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
					resetMenuSelection();
					AppState.hideSystemUi();

					speedTestText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
					speedTestLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
					speedTestIcon.setBackgroundResource(R.drawable.drawer_icon_03_selected);

				}
			}
		});
		/*** Speed Test End ***/

		diagnosticLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (false == AppState.isFirstRun) {
					navigationListener.navigateTo(AppState.FragmentType.DIAGNOSTICFRAGMENT);
					resetMenuSelection();
					AppState.hideSystemUi();

					diagnosticText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
					diagnosticLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
					diagnosticIcon.setBackgroundResource(R.drawable.drawer_icon_04_selected);
				}
			}
		});

		moreFeaturesLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (false == AppState.isFirstRun) {
					navigationListener.navigateTo(AppState.FragmentType.MOREFEATUREFRAGMENT);
					resetMenuSelection();
					AppState.hideSystemUi();

					moreFeaturesText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
					moreFeaturesLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
				}
			}
		});

		firmwareUpgradeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (false == AppState.isFirstRun) {
					navigationListener.navigateTo(AppState.FragmentType.FIRMWAREUPGRADEFRAGMENT);
					resetMenuSelection();
					AppState.hideSystemUi();

					firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
					firmwareUpgradeLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
					firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05_selected);
				}
			}
		});

		return view;
	}
}
