/*
 * Shows the guest Wi-Fi settings as a single QR code. onCreateView starts one GuestWifiQrLoadTask,
 * which on a worker thread reads the enabled flag, SSID, password and security from the registry's
 * Wi-Fi manager. It then builds a WIFI: payload and renders it into a 150-pixel bitmap that
 * onPostExecute displays. The host-dependent setup in onAttach, the toolbar handling and the
 * scheduler lifecycle match the gateway QR fragment, except that navigation returns to the guest
 * Wi-Fi info fragment.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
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
import android.widget.ProgressBar;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class GuestWifiQrCodeFragment extends Fragment
{

	static
	{
		initJoinPoints();
	}

	public final static String LOG_TAG = GuestWifiQrCodeFragment.class
			.getSimpleName();

	private Activity activity;
	private ControllerRegistry wifiConfigManager;
	private GuestWifiQrLoadTask loadTask;
	private QueryScheduler qrCodeHelper;
	private DeviceProfileListener navigator;

	// common
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ProgressBar progressBar;
	private MainActivity mainActivity;
	private PhoneMainActivity phoneActivity;

	// data
	private boolean wifiEnabled;
	/**
	 * Start empty rather than null. An empty security value is treated as an open network by
	 * generateQrCode.
	 */
	private String wifiSsid = "", wifiPassword = "", wifiSecurity = "";
	private Bitmap qrBitmap;
	private int qrSize = 150;

	// view
	private ImageView qrImageView;

	/**
	 * Created once in onCreateView. Unlike the gateway task, it has no band to copy.
	 */
	class GuestWifiQrLoadTask extends AsyncTask<String, Void, Boolean>
	{
		protected void onPreExecute()
		{
			super.onPreExecute();
			AppState.isFirstRun = true;
			progressBar.setVisibility(View.VISIBLE);
			qrImageView.setImageBitmap(null);
		}

		@Override
		protected Boolean doInBackground(String... parms)
		{
			return loadWifiSettings(parms);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			updateUi(result);
		}

		protected Boolean loadWifiSettings(String... parms)
		{
			// The enabled flag is loaded and logged but does not affect the payload.
			wifiEnabled = wifiConfigManager.getWifiManager().isGuestWiFiEnabled();
			wifiSsid = wifiConfigManager.getWifiManager().getGuestWiFiSsid();
			wifiPassword = wifiConfigManager.getWifiManager().getGuestWiFiPassword2();
			wifiSecurity = wifiConfigManager.getWifiManager().getGuestWiFiSecurity2();

			generateQrCode();

			return true;
		}

		/**
		 * Runs on the UI thread via onPostExecute. It logs the values with the password masked.
		 */
		protected void updateUi(Boolean result)
		{
			Log.d(LOG_TAG, "initWifiEnabled=" + wifiEnabled);
			Log.d(LOG_TAG, "initWifiSSID=" + wifiSsid);
			Log.d(LOG_TAG, "initWifiPassword=****");
			Log.d(LOG_TAG, "initWifiSecurity=" + wifiSecurity);

			// Posts to whichever activity onAttach stored, which follows the same
			// AppState.isConfigured test.
			if (AppState.isConfigured)
			{
				phoneActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						qrImageView.setImageBitmap(qrBitmap);
					}
				});
			}
			else
			{
				mainActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						qrImageView.setImageBitmap(qrBitmap);
					}
				});
			}

			progressBar.setVisibility(View.GONE);
			AppState.isFirstRun = false;
		}

	}

	/**
	 * Builds the same WIFI: payload as the gateway fragment from the guest fields. For example,
	 * security "WEP64Bits", SSID "Guest" and password "x,y" give "WIFI:T:WEP;S:Guest;P:x\,y;;".
	 */
	private void generateQrCode()
	{
		String wifiSettingsFormat = "";
		if (wifiSecurity.equals("none") || wifiSecurity.equals(""))
		{
			wifiSettingsFormat = "WIFI:T:" + "nopass;S:" + escapeWifiField(wifiSsid) + ";;";
		}
		else
		{
			if (wifiSecurity.equals("WEP128Bits")
					|| wifiSecurity.equals("WEP64Bits"))
			{
				wifiSettingsFormat = "WIFI:T:" + "WEP;S:" + escapeWifiField(wifiSsid) + ";P:"
						+ escapeWifiField(wifiPassword) + ";;";
			}
			else
			{
				wifiSettingsFormat = "WIFI:T:" + "WPA;S:" + escapeWifiField(wifiSsid) + ";P:"
						+ escapeWifiField(wifiPassword) + ";;";
			}
		}

		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix m = null;
		Resources res = Resources.getSystem();
		int px = (int) (qrSize / res.getDisplayMetrics().density);
		try
		{
			m = writer.encode(wifiSettingsFormat, BarcodeFormat.QR_CODE,
					qrSize, qrSize);
		} catch (WriterException e)
		{
			e.printStackTrace();
		}

		// draw qrcode on bitmap
		qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
		// Paints each of the 150 × 150 pixels black where the matrix bit is set and white
		// elsewhere.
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
	 * Puts a backslash before each backslash, semicolon, comma and colon, so "a:b" becomes "a\:b".
	 * Null is returned as is.
	 */
	private static String escapeWifiField(String value)
	{
		if (value == null)
		{
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray())
		{
			if (c == '\\' || c == ';' || c == ',' || c == ':')
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Sets the back or transparent icon depending on AppState.isConfigured. In both cases a click
	 * navigates to the guest Wi-Fi info fragment.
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
					private final Factory factory = new Factory(
							"GuestWifiQRCodeFragment.java", getClass());
					private final JoinPoint.StaticPart clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiQRCodeFragment$2", "android.view.View", "v", "", "void"), 249);

					@Override
					public void onClick(View v)
					{
						JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
						AspectTracer.getInstance().logCallWithArgs(joinPoint);
						navigator
								.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
					}
				});
			}
			else
			{
				toolbar.setNavigationIcon(R.drawable.transparent);
				toolbar.setNavigationOnClickListener(new View.OnClickListener()
				{
					private final Factory factory = new Factory(
							"GuestWifiQRCodeFragment.java", getClass());
					private final JoinPoint.StaticPart clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiQRCodeFragment$3", "android.view.View", "v", "", "void"), 257);

					@Override
					public void onClick(View v)
					{
						JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
						AspectTracer.getInstance().logCallWithArgs(joinPoint);
						navigator
								.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
					}
				});
			}
		}
	}

	/**
	 * Picks the registry, toolbar and, when configured, the drawer from the host activity, whose
	 * concrete type must match AppState.isConfigured.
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
				R.layout.fragment_guest_wifi_qrcode, container, false);
		updateToolbarNavigation();
		// Replaces the navigation listener that updateToolbarNavigation just set with one that
		// opens the drawer. onResume later restores the navigation listener.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			private final Factory factory = new Factory(
					"GuestWifiQRCodeFragment.java", getClass());
			private final JoinPoint.StaticPart clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiQRCodeFragment$1", "android.view.View", "v", "", "void"), 112);

			@Override
			public void onClick(View v)
			{
				JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
				AspectTracer.getInstance().logCallWithArgs(joinPoint);
				drawerLayout.openDrawer(GravityCompat.START);
			}
		});

		progressBar = (ProgressBar) rootView
				.findViewById(R.id.guest_wifi_qrcode_loading_progressbar);
		progressBar.setVisibility(View.GONE);
		qrImageView = (ImageView) rootView
				.findViewById(R.id.guest_wifi_qrcode_image);

		// The only load in this fragment; the code is not refreshed while the view is alive.
		loadTask = new GuestWifiQrLoadTask();
		loadTask.execute();

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private static void initJoinPoints()
	{
		Factory factory = new Factory("GuestWifiQRCodeFragment.java", GuestWifiQrCodeFragment.class);
		onResumeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.GuestWifiQRCodeFragment", "", "", "", "void"), 135);
		onPauseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.fragment.GuestWifiQRCodeFragment", "", "", "", "void"), 142);
		onBackPressedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.GuestWifiQRCodeFragment", "", "", "", "void"), 151);
	}

	private static JoinPoint.StaticPart onResumeJoinPoint;
	@Override
	public void onResume()
	{
		JoinPoint joinPoint = Factory.makeJP(onResumeJoinPoint, GuestWifiQrCodeFragment.this, GuestWifiQrCodeFragment.this);
		AspectTracer.getInstance().logCall(joinPoint);
		super.onResume();

		updateToolbarNavigation();
		// Started here and stopped in onPause, so the scheduler runs only while the fragment is
		// resumed.
		qrCodeHelper.start();
	}

	private static JoinPoint.StaticPart onPauseJoinPoint;
	@Override
	public void onPause()
	{
		JoinPoint joinPoint = Factory.makeJP(onPauseJoinPoint, GuestWifiQrCodeFragment.this, GuestWifiQrCodeFragment.this);
		AspectTracer.getInstance().logCall(joinPoint);
		super.onPause();
		qrCodeHelper.stop();
	}

	private static JoinPoint.StaticPart onBackPressedJoinPoint;
	/**
	 * Not a Fragment callback. It goes to the guest Wi-Fi info fragment like the toolbar icon.
	 */
	public void onBackPressed()
	{
		JoinPoint joinPoint = Factory.makeJP(onBackPressedJoinPoint, GuestWifiQrCodeFragment.this, GuestWifiQrCodeFragment.this);
		AspectTracer.getInstance().logCall(joinPoint);
		navigator.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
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
