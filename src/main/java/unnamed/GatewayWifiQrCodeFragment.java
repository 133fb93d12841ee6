/*
 * Shows the gateway's Wi-Fi settings as a QR code that a phone can scan to join the network, with
 * a second tab for the other band when the reported app version is "2.3". Creating the view, and
 * each tab click, sets selectedBand and starts a new GatewayWifiQrLoadTask. On a worker thread,
 * the task reads SSID, password and security from the registry's network manager, builds a WIFI:
 * payload in generateQrCode and draws it into qrBitmap. onPostExecute then shows the bitmap and
 * hides the progress bar. The registry, toolbar and navigator come from the host activity in
 * onAttach, and the QueryScheduler runs between onResume and onPause.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class GatewayWifiQrCodeFragment extends Fragment
{

	/**
	 * Runs initJoinPoints when the class loads. The three static join-point fields are declared
	 * further down with no initializers, so the values assigned here are not reset afterwards.
	 */
	static
	{
		initJoinPoints();
	}

	public final static String LOG_TAG = GatewayWifiQrCodeFragment.class
			.getSimpleName();

	/**
	 * The host activity, kept from onAttach and used for resources and runOnUiThread.
	 */
	private Activity activity;
	/**
	 * Taken from PhoneMainActivity.getDataManager when AppState.isConfigured is set, otherwise
	 * from MainActivity.getGatewayManager. Every load task reads settings through it.
	 */
	private ControllerRegistry wifiConfigManager;
	private GatewayWifiQrLoadTask loadTask;
	/**
	 * Built in onAttach from the activity and registry, started in onResume and stopped in
	 * onPause.
	 */
	private QueryScheduler qrCodeHelper;
	/**
	 * The host activity cast to DeviceProfileListener. onAttach throws ClassCastException if the
	 * host does not implement it.
	 */
	private DeviceProfileListener navigator;

	// common
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ProgressBar progressBar;
	/**
	 * Only one of these two is assigned, depending on AppState.isConfigured at attach time.
	 */
	private MainActivity mainActivity;
	private PhoneMainActivity phoneActivity;

	// 2.3
	private LinearLayout tabLayout;
	/**
	 * Tab views found in onCreateView. The click listeners recolour the titles and show or hide
	 * the underlines to mark the selected tab.
	 */
	private LinearLayout tab24g, tab5g;
	private TextView title24g, title5g;
	private View line24g, line5g;
	/**
	 * Holds BAND_24G or BAND_5G. It is set on the UI thread before each load task starts, and that
	 * task copies it when it is created.
	 */
	private int selectedBand;
	/**
	 * These values only key the switches. The manager is asked for band 1 or 2 instead.
	 */
	private static final int BAND_24G = 0;
	private static final int BAND_5G = 1;

	// data
	private String wifiSsid, wifiPassword, wifiSecurity;
	/**
	 * Written only on the "2.3" path of loadWifiSettings.
	 */
	private String wifi5gSsid, wifi5gPassword, wifi5gSecurity;
	private Bitmap qrBitmap;
	/**
	 * Band used by generateQrCode; set by the running load task on its worker thread.
	 */
	private int qrBand;
	/**
	 * Side length in pixels of both the encoded matrix and the bitmap, so each render makes 150 ×
	 * 150 = 22,500 setPixel calls.
	 */
	private int qrSize = 150;

	// view
	private ImageView qrImageView;

	/**
	 * A new instance is created for every load because an AsyncTask may be executed only once.
	 */
	class GatewayWifiQrLoadTask extends AsyncTask<String, Void, Boolean>
	{
		// Band copied on the UI thread when the task is created.
		private final int band = selectedBand;

		protected void onPreExecute()
		{
			super.onPreExecute();
			// Raised for the length of the load and cleared again in updateUi.
			AppState.isFirstRun = true;
			progressBar.setVisibility(View.VISIBLE);
			// Clears the previous band's code so it is not shown while the new one loads.
			qrImageView.setImageBitmap(null);
		}

		@Override
		protected Boolean doInBackground(String... parms)
		{
			// Runs off the UI thread. execute() is called with no arguments, so parms is empty.
			return loadWifiSettings(parms);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			updateUi(result);
		}

		protected Boolean loadWifiSettings(String... parms)
		{
			// Switches on the copied band, so a tab click during the load does not change which
			// fields this task fills.
			switch (band)
			{
			case BAND_24G:

				// Version "2.3" uses the per-band getters with band 1. Other versions use the
				// single-band getters.
				if (AppState.featureInfo.getAppVersion().equalsIgnoreCase(
						"2.3"))
				{
					wifiSsid = wifiConfigManager.getNetworkManager().getWiFiSsidByBand(
							1);
					wifiPassword = wifiConfigManager.getNetworkManager()
							.getWiFiPasswordByBand2(1);
					wifiSecurity = wifiConfigManager.getNetworkManager()
							.getWiFiSecurityByBand2(1);
				}
				else
				{
					wifiSsid = wifiConfigManager.getNetworkManager().getWiFiSsid();
					wifiPassword = wifiConfigManager.getNetworkManager()
							.getWiFiPassword2();
					wifiSecurity = wifiConfigManager.getNetworkManager()
							.getWiFiSecurity2();
				}

				break;
			// Only reachable through the 5G tab, which onCreateView shows only for version "2.3".
			// For other versions this case leaves the 5G fields unchanged.
			case BAND_5G:
				if (AppState.featureInfo.getAppVersion().equalsIgnoreCase(
						"2.3"))
				{
					wifi5gSsid = wifiConfigManager.getNetworkManager().getWiFiSsidByBand(
							2);
					wifi5gPassword = wifiConfigManager.getNetworkManager()
							.getWiFiPasswordByBand2(2);
					wifi5gSecurity = wifiConfigManager.getNetworkManager()
							.getWiFiSecurityByBand2(2);
				}
				break;
			default:
				break;
			}

			// Sets qrBand just before generateQrCode, which reads it to pick the credential
			// fields.
			qrBand = band;
			generateQrCode();

			// Always true. updateUi takes the value but its logic does not depend on it.
			return true;
		}

		/**
		 * Runs on the UI thread through onPostExecute. It logs the loaded values with the password
		 * masked.
		 */
		protected void updateUi(Boolean result)
		{
			switch (band)
			{
			case BAND_24G:

				Log.d(LOG_TAG, "initWifiSSID=" + wifiSsid);
				Log.d(LOG_TAG, "initWifiPassword=****");
				Log.d(LOG_TAG, "initWifiSecurity=" + wifiSecurity);

				break;
			case BAND_5G:
				Log.d(LOG_TAG, "init5gWifiSSID=" + wifi5gSsid);
				Log.d(LOG_TAG, "init5gWifiPassword=****");
				Log.d(LOG_TAG, "init5gWifiSecurity=" + wifi5gSecurity);
				break;
			default:
				break;
			}

			// Already on the UI thread here, so runOnUiThread runs the Runnable at once.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					qrImageView.setImageBitmap(qrBitmap);
				}
			});

			progressBar.setVisibility(View.GONE);
			AppState.isFirstRun = false;
		}

	}

	/**
	 * Builds a WIFI: payload with T (type), S (SSID) and P (password), ended by ";;". For example,
	 * security "WPA2" with SSID "Home;1" and password "a:b" gives "WIFI:T:WPA;S:Home\;1;P:a\:b;;".
	 * Security "none" or "" gives T:nopass with no P field. WEP128Bits or WEP64Bits gives T:WEP,
	 * and any other value gives T:WPA.
	 */
	private void generateQrCode()
	{
		String wifiSettingsFormat = "";
		switch (qrBand)
		{
		case BAND_24G:
			if (wifiSecurity.equals("none") || wifiSecurity.equals(""))
			{
				wifiSettingsFormat = "WIFI:T:" + "nopass;S:" + escapeWifiValue(wifiSsid)
						+ ";;";
			}
			else
			{
				if (wifiSecurity.equals("WEP128Bits")
						|| wifiSecurity.equals("WEP64Bits"))
				{
					wifiSettingsFormat = "WIFI:T:" + "WEP;S:" + escapeWifiValue(wifiSsid)
							+ ";P:" + escapeWifiValue(wifiPassword) + ";;";
				}
				else
				{
					wifiSettingsFormat = "WIFI:T:" + "WPA;S:" + escapeWifiValue(wifiSsid)
							+ ";P:" + escapeWifiValue(wifiPassword) + ";;";
				}
			}
			break;

		case BAND_5G:
			if (wifi5gSecurity.equals("none") || wifi5gSecurity.equals(""))
			{
				wifiSettingsFormat = "WIFI:T:" + "nopass;S:" + escapeWifiValue(wifi5gSsid)
						+ ";;";
			}
			else
			{
				if (wifi5gSecurity.equals("WEP128Bits")
						|| wifi5gSecurity.equals("WEP64Bits"))
				{
					wifiSettingsFormat = "WIFI:T:" + "WEP;S:" + escapeWifiValue(wifi5gSsid)
							+ ";P:" + escapeWifiValue(wifi5gPassword) + ";;";
				}
				else
				{
					wifiSettingsFormat = "WIFI:T:" + "WPA;S:" + escapeWifiValue(wifi5gSsid)
							+ ";P:" + escapeWifiValue(wifi5gPassword) + ";;";
				}
			}
			break;

		default:
			break;
		}

		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix m = null;
		try
		{
			// QRCodeWriter scales the modules, including a quiet margin, to fill the requested
			// width and height, so the loops below can read every x,y up to qrSize.
			m = writer.encode(wifiSettingsFormat, BarcodeFormat.QR_CODE,
					qrSize, qrSize);
		} catch (WriterException e)
		{
			e.printStackTrace();
		}

		// draw qrcode on bitmap
		qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
		// Set modules become opaque black and all others opaque white.
		for (int y = 0; y < qrSize; y++)
		{
			for (int x = 0; x < qrSize; x++)
			{
				if (m.get(x, y) == true)
				{
					qrBitmap.setPixel(x, y, 0xFF000000);
				}
				else
				{
					qrBitmap.setPixel(x, y, 0xFFFFFFFF);
				}
			}
		}
	}

	/**
	 * Puts a backslash before each backslash, semicolon, comma and colon in a QR payload value.
	 */
	private static String escapeWifiValue(String value)
	{
		if (value == null)
		{
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Escapes the WIFI: field separators, so "a;b" becomes "a\;b". All other characters
			// are copied unchanged.
			if (c == '\\' || c == ';' || c == ',' || c == ':')
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Both branches navigate to the gateway info fragment; only the icon differs (a back arrow
	 * when configured, otherwise a transparent one). onCreateView calls this and then replaces the
	 * listener, and onResume calls it again, which restores this listener.
	 */
	private void updateToolbarNavigation()
	{
		if (toolbar != null)
		{
			if (AppState.isConfigured)
			{
				toolbar.setNavigationIcon(R.drawable.icon_back);
				toolbar.setNavigationOnClickListener(new View.OnClickListener()
				{
					// Each listener builds its own Factory and static part when it is created. It
					// passes the click to AspectTracer before navigating.
					private final Factory factory = new Factory(
							"GatewayWifiQRCodeFragment.java", getClass());
					private final JoinPoint.StaticPart clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GatewayWifiQRCodeFragment$4", "android.view.View", "v", "", "void"), 327);

					@Override
					public void onClick(View v)
					{
						JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
						AspectTracer.getInstance().logCallWithArgs(joinPoint);
						navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
					}
				});
			}
			else
			{
				toolbar.setNavigationIcon(R.drawable.transparent);
				toolbar.setNavigationOnClickListener(new View.OnClickListener()
				{
					private final Factory factory = new Factory(
							"GatewayWifiQRCodeFragment.java", getClass());
					private final JoinPoint.StaticPart clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GatewayWifiQRCodeFragment$5", "android.view.View", "v", "", "void"), 335);

					@Override
					public void onClick(View v)
					{
						JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
						AspectTracer.getInstance().logCallWithArgs(joinPoint);
						navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
					}
				});
			}
		}
	}

	/**
	 * The cast follows AppState.isConfigured. A host of the other activity type throws
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;

		if (AppState.isConfigured)
		{
			phoneActivity = (PhoneMainActivity) activity;
			wifiConfigManager = phoneActivity.getDataManager();
			toolbar = phoneActivity.getToolbar();
			drawerLayout = phoneActivity.getDrawerLayout();
		}
		else
		{
			mainActivity = (MainActivity) activity;
			wifiConfigManager = mainActivity.getGatewayManager();
			toolbar = mainActivity.getToolbar();
		}

		navigator = (DeviceProfileListener) activity;

		// Needs wifiConfigManager, so it must come after the branch above.
		qrCodeHelper = new QueryScheduler(activity, wifiConfigManager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(
				R.layout.fragment_gateway_wifi_qrcode, container, false);
		updateToolbarNavigation();
		// Overrides the listener that updateToolbarNavigation just set, so the icon opens the
		// drawer from the start side. The onResume that follows sets the navigation listener
		// again.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			private final Factory factory = new Factory(
					"GatewayWifiQRCodeFragment.java", getClass());
			private final JoinPoint.StaticPart clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GatewayWifiQRCodeFragment$1", "android.view.View", "v", "", "void"), 114);

			@Override
			public void onClick(View v)
			{
				JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
				AspectTracer.getInstance().logCallWithArgs(joinPoint);
				drawerLayout.openDrawer(GravityCompat.START);
			}
		});

		progressBar = (ProgressBar) rootView
				.findViewById(R.id.gateway_wifi_qrcode_loading_progressbar);
		// Hidden until a load task's onPreExecute shows it.
		progressBar.setVisibility(View.GONE);

		tabLayout = (LinearLayout) rootView
				.findViewById(R.id.gateway_wifi_qrcode_tab_linearlayout);
		tab24g = (LinearLayout) rootView
				.findViewById(R.id.gateway_wifi_qrcode_24g_tab);
		title24g = (TextView) rootView
				.findViewById(R.id.gateway_wifi_qrcode_24g_tab_title);
		line24g = (View) rootView
				.findViewById(R.id.gateway_wifi_qrcode_24g_tab_line);
		tab5g = (LinearLayout) rootView
				.findViewById(R.id.gateway_wifi_qrcode_5g_tab);
		title5g = (TextView) rootView
				.findViewById(R.id.gateway_wifi_qrcode_5g_tab_title);
		line5g = (View) rootView
				.findViewById(R.id.gateway_wifi_qrcode_5g_tab_line);

		qrImageView = (ImageView) rootView
				.findViewById(R.id.gateway_wifi_qrcode_image);
		// Must be set before the task below is constructed, because the task copies it in its
		// field initializer.
		selectedBand = BAND_24G;
		// Only version "2.3" offers the 5G tab. Otherwise the tab and the 2.4G underline are
		// hidden.
		if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3"))
		{
			tab5g.setVisibility(View.VISIBLE);
		}
		else
		{
			tab5g.setVisibility(View.GONE);
			line24g.setVisibility(View.GONE);
		}

		loadTask = new GatewayWifiQrLoadTask();
		loadTask.execute();

		tab24g.setOnClickListener(new View.OnClickListener()
		{
			private final Factory factory = new Factory(
					"GatewayWifiQRCodeFragment.java", getClass());
			private final JoinPoint.StaticPart clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GatewayWifiQRCodeFragment$2", "android.view.View", "v", "", "void"), 143);

			@Override
			public void onClick(View v)
			{
				JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
				AspectTracer.getInstance().logCallWithArgs(joinPoint);
				// Highlights the 2.4G title and underline only when a second tab exists to
				// contrast with.
				if (AppState.featureInfo.getAppVersion().equalsIgnoreCase(
						"2.3"))
				{
					title24g.setText(activity.getResources().getString(
							R.string.pla_ap_information_24g_wifi));
					title24g.setTextColor(activity.getResources().getColor(
							R.color.color_17ffff));
					line24g.setVisibility(View.VISIBLE);
				}
				else
				{
					title24g.setText(activity.getResources().getString(
							R.string.pla_ap_information_24g_wifi));
					title24g.setTextColor(activity.getResources().getColor(
							R.color.color_ffffff));
					line24g.setVisibility(View.GONE);
				}
				title5g.setText(activity.getResources().getString(
						R.string.pla_ap_information_5g_wifi));
				title5g.setTextColor(activity.getResources().getColor(
						R.color.color_ffffff));
				line5g.setVisibility(View.GONE);
				// Set before creating the task so the new task copies BAND_24G.
				selectedBand = BAND_24G;

				loadTask = new GatewayWifiQrLoadTask();
				loadTask.execute();
			}
		});

		tab5g.setOnClickListener(new View.OnClickListener()
		{
			private final Factory factory = new Factory(
					"GatewayWifiQRCodeFragment.java", getClass());
			private final JoinPoint.StaticPart clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GatewayWifiQRCodeFragment$3", "android.view.View", "v", "", "void"), 164);

			@Override
			public void onClick(View v)
			{
				JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
				AspectTracer.getInstance().logCallWithArgs(joinPoint);
				title24g.setText(activity.getResources().getString(
						R.string.pla_ap_information_24g_wifi));
				title24g.setTextColor(activity.getResources().getColor(
						R.color.color_ffffff));
				line24g.setVisibility(View.GONE);
				title5g.setText(activity.getResources().getString(
						R.string.pla_ap_information_5g_wifi));
				title5g.setTextColor(activity.getResources().getColor(
						R.color.color_17ffff));
				line5g.setVisibility(View.VISIBLE);
				// Set before creating the task so the new task copies BAND_5G.
				selectedBand = BAND_5G;

				loadTask = new GatewayWifiQrLoadTask();
				loadTask.execute();
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Creates the static parts that onResume, onPause and onBackPressed pass to AspectTracer.
	 */
	private static void initJoinPoints()
	{
		Factory factory = new Factory("GatewayWifiQRCodeFragment.java", GatewayWifiQrCodeFragment.class);
		onResumeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.GatewayWifiQRCodeFragment", "", "", "", "void"), 190);
		onPauseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.fragment.GatewayWifiQRCodeFragment", "", "", "", "void"), 197);
		onBackPressedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.GatewayWifiQRCodeFragment", "", "", "", "void"), 206);
	}

	private static JoinPoint.StaticPart onResumeJoinPoint;
	@Override
	public void onResume()
	{
		// The call is logged before the superclass method runs.
		JoinPoint joinPoint = Factory.makeJP(onResumeJoinPoint, GatewayWifiQrCodeFragment.this, GatewayWifiQrCodeFragment.this);
		AspectTracer.getInstance().logCall(joinPoint);
		super.onResume();

		updateToolbarNavigation();
		// Starts the scheduler. onPause stops it, so the two are paired.
		qrCodeHelper.start();
	}

	private static JoinPoint.StaticPart onPauseJoinPoint;
	@Override
	public void onPause()
	{
		JoinPoint joinPoint = Factory.makeJP(onPauseJoinPoint, GatewayWifiQrCodeFragment.this, GatewayWifiQrCodeFragment.this);
		AspectTracer.getInstance().logCall(joinPoint);
		super.onPause();
		qrCodeHelper.stop();
	}

	private static JoinPoint.StaticPart onBackPressedJoinPoint;
	/**
	 * Not a Fragment lifecycle method. It leads to the same gateway info fragment as the toolbar
	 * back icon.
	 */
	public void onBackPressed()
	{
		JoinPoint joinPoint = Factory.makeJP(onBackPressedJoinPoint, GatewayWifiQrCodeFragment.this, GatewayWifiQrCodeFragment.this);
		AspectTracer.getInstance().logCall(joinPoint);
		navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

}
