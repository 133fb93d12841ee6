/*
 * Shows a dialog with a QR code for the gateway's 2.4 GHz or 5 GHz Wi-Fi network, written in the
 * WIFI: text format that phone scanners read. Each tab click stores the chosen band in
 * selectedBand and starts a GatewayQrCodeTask. The task copies that band, reads the SSID, password
 * and security type from the gateway manager on a background thread, and has generateQrCode paint
 * qrBitmap, which onPostExecute then shows. The 5 GHz tab and the per-band queries are used only
 * when the app version is "2.3". Network, channel and duration callbacks cancel the current task
 * and dismiss the dialog, and the helpers follow the attach/detach, start/stop and resume/pause
 * pairs.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvetor.utils.ConnectivityMonitor;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class GatewayWifiQrCodeDialogFragment extends BaseDialogFragment
		implements ChannelListener, DurationListener, ConnectivityMonitor.NetworkListener {
	public static final String TAG = GatewayWifiQrCodeDialogFragment.class.getSimpleName();

	private MainActivity mainActivity;
	private Activity activity;
	private ConnectivityMonitor connectivityMonitor;
	private DeviceProfileListener listener;
	private QueryScheduler connectionHelper;
	private ControllerRegistry wifiConfig;

	/**
	 * Holds only the most recently started task; onStart and the cancel callbacks act on this one
	 * alone.
	 */
	private GatewayQrCodeTask qrTask;
	/**
	 * Written on the task's background thread and read by generateQrCode and onPostExecute; the
	 * 2.4 GHz and 5 GHz sets are kept apart, so loading one band leaves the other band's values as
	 * they were.
	 */
	private String ssid24g, password24g, security24g, ssid5g, password5g, security5g;
	private TextView title,title24gTab,title5gTab;
	private ImageButton leftIcon;
	private ImageView qrImageView;
	private ProgressBar loadingProgressBar;
	/**
	 * Replaced on every generateQrCode call and shown by onPostExecute.
	 */
	private Bitmap qrBitmap;
	/**
	 * Used as both the encoded matrix size and the bitmap size, so the pixel loops in
	 * generateQrCode index both with the same bounds.
	 */
	private int qrSize = 150;
	private LinearLayout tabLayout,tab24gLayout, tab5gLayout;
	private View tab24gLine, tab5gLine;
	/**
	 * 0 selects the 2.4 GHz tab and 1 the 5 GHz tab. Each task copies it when it is created, so it
	 * has to be set before the task is created.
	 */
	private int selectedBand;
	/** Band that generateQrCode encodes, set by the running task. */
	private int qrBand;

	@Override
	public View onCreateView(LayoutInflater myInflater, ViewGroup myContainer, Bundle myBundle){
		// Window features must be requested before the dialog gets its content, so this runs
		// before the layout is inflated.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		final View _inflate = myInflater.inflate(R.layout.dialog_fragment_gateway_wifi_qrcode, myContainer, false);
		title = (TextView) _inflate.findViewById(R.id.gateway_wifi_qrcode_title);
		leftIcon = (ImageButton) _inflate.findViewById(R.id.gateway_wifi_qrcode_left_icon);
		leftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs the click through AspectTracer, using the static join point built in
				// initJoinPoints.
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(backClickStaticPart, this, this, v));
				if ( getDialog() != null ) getDialog().dismiss();
			}
		});
		loadingProgressBar = (ProgressBar) _inflate.findViewById(R.id.gateway_wifi_qrcode_loading_progressbar);
		// Stays hidden until the first task's onPreExecute shows it.
		loadingProgressBar.setVisibility(View.GONE);
		tabLayout = (LinearLayout) _inflate.findViewById(R.id.gateway_wifi_qrcode_tab_linearlayout);
		tab24gLayout = (LinearLayout) _inflate.findViewById(R.id.gateway_wifi_qrcode_24g_tab);
		title24gTab = (TextView) _inflate.findViewById(R.id.gateway_wifi_qrcode_24g_tab_title);
		tab24gLine = (View) _inflate.findViewById(R.id.gateway_wifi_qrcode_24g_tab_line);
		tab5gLayout = (LinearLayout) _inflate.findViewById(R.id.gateway_wifi_qrcode_5g_tab);
		title5gTab = (TextView) _inflate.findViewById(R.id.gateway_wifi_qrcode_5g_tab_title);
		tab5gLine = (View) _inflate.findViewById(R.id.gateway_wifi_qrcode_5g_tab_line);
		qrImageView = (ImageView) _inflate.findViewById(R.id.gateway_wifi_qrcode_image);
		// Starts on the 2.4 GHz tab and is set before the first task below copies it.
		selectedBand = 0;
		qrImageView = (ImageView) _inflate.findViewById(R.id.gateway_wifi_qrcode_image);
		// With app version "2.3" both tabs are shown; otherwise the 5 GHz tab and the 2.4 GHz
		// underline are hidden, which leaves a single unmarked 2.4 GHz tab.
		if(AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")){
			tab5gLayout.setVisibility(View.VISIBLE);
		}else{
			tab5gLayout.setVisibility(View.GONE);
			tab24gLine.setVisibility(View.GONE);
		}
		// execute runs onPreExecute at once on the UI thread, so the dialog is already
		// non-cancelable and the progress bar visible by the time onStart checks the task status.
		qrTask = new GatewayQrCodeTask();
		qrTask.execute();
		tab24gLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(tab24gClickStaticPart, this, this, v));
				// The tab gets the accent color and underline only when both tabs exist; in the
				// single-tab layout its title stays white with no underline.
				if(AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")){
					title24gTab.setText(activity.getResources().getString(R.string.pla_ap_information_24g_wifi));
					title24gTab.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
					tab24gLine.setVisibility(View.VISIBLE);
				}else{
					title24gTab.setText(activity.getResources().getString(R.string.pla_ap_information_24g_wifi));
					title24gTab.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
					tab24gLine.setVisibility(View.GONE);
				}
				title5gTab.setText(activity.getResources().getString(R.string.pla_ap_information_5g_wifi));
				title5gTab.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
				tab5gLine.setVisibility(View.GONE);
				// The band changes before the new task is created, because the new task copies
				// selectedBand when it is created.
				selectedBand = 0;
				// Every click starts another task, even when one is still loading.
				qrTask = new GatewayQrCodeTask();
				qrTask.execute();
			}
		});
		tab5gLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(tab5gClickStaticPart, this, this, v));
				title24gTab.setText(activity.getResources().getString(R.string.pla_ap_information_24g_wifi));
				title24gTab.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
				tab24gLine.setVisibility(View.GONE);
				title5gTab.setText(activity.getResources().getString(R.string.pla_ap_information_5g_wifi));
				title5gTab.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
				tab5gLine.setVisibility(View.VISIBLE);
				// Marks the 5 GHz tab as selected before the new task copies the band.
				selectedBand = 1;
				qrTask = new GatewayQrCodeTask();
				qrTask.execute();
			}
		});
		return _inflate;
	}

	@Override
	public void onAttach(Activity myActivity) {
		super.onAttach(myActivity);
		// activity is kept for resource lookups; mainActivity and listener are casts of the same
		// object, so attaching to an activity that is not a MainActivity and a
		// DeviceProfileListener throws ClassCastException.
		activity = myActivity;
		mainActivity = (MainActivity)activity;
		wifiConfig = MainActivity.getGatewayManager();
		listener = (DeviceProfileListener)myActivity;
		// Removed again in onDetach, so the dialog gets the helpers' callbacks only while
		// attached.
		mainActivity.getWalkthroughHelper().addObserver(this);
		mainActivity.getErrorHandler().addObserver(this);
		// Both are created here because onStart and onResume call them without a null check, and
		// attach always comes first.
		connectivityMonitor = new ConnectivityMonitor(mainActivity, this);
		connectionHelper = new QueryScheduler(myActivity, wifiConfig);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mainActivity.getWalkthroughHelper().removeObserver(this);
		mainActivity.getErrorHandler().removeObserver(this);
	}

	/**
	 * Does nothing when a connection appears; only onNetworkChanged reacts.
	 */
	@Override
	public void onConnected(NetworkInfo info) {

	}

	@Override
	public void onActivityCreated(Bundle mySavedInstanceState) {
		super.onActivityCreated(mySavedInstanceState);
	}

	@Override
	public void onNetworkChanged() {
		// If the task has not finished, cancel(true) makes AsyncTask call onCancelled instead of
		// onPostExecute, which clears AppState.isFirstRun. The dialog is dismissed only if it
		// still exists.
		Log.d(TAG, "Network is not Available");
		if (qrTask != null) qrTask.cancel(true);
		if ( getDialog() != null ) getDialog().dismiss();
	}

	@Override
	public void onChannelChanged(int errorCode) {
		// Same cancel-and-dismiss path as onNetworkChanged; the error code is only logged.
		Log.d(TAG, "receive password changed error code "+errorCode);
		if (qrTask != null) qrTask.cancel(true);
		if ( getDialog() != null ) getDialog().dismiss();
	}

	@Override
	public void onDurationChanged(int errorCode) {
		Log.d(TAG, "receive socket changed error code "+errorCode);
		if (qrTask != null) qrTask.cancel(true);
		if ( getDialog() != null ) getDialog().dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle mySavedInstanceState) {
		super.onSaveInstanceState(mySavedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregister in onStop, so network changes are reported only while the dialog
		// is started.
		connectivityMonitor.register();
		Dialog _dialog = getDialog();
		// Not cancelable while a code loads; onPostExecute turns it back on.
		_dialog.setCancelable(qrTask == null || qrTask.getStatus() == AsyncTask.Status.FINISHED);
		// Sized after super.onStart has shown the dialog: the width wraps the content and the
		// height fills the screen.
		_dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onStop() {
		super.onStop();
		connectivityMonitor.unregister();
	}

	@Override public void onResume(){
		AspectTracer.getInstance().logCall(Factory.makeJP(resumeStaticPart, this, this));
		super.onResume();
		// The query scheduler runs only between onResume and onPause.
		connectionHelper.start();
	}
	private static JoinPoint.StaticPart resumeStaticPart;
	@Override public void onPause(){
		AspectTracer.getInstance().logCall(Factory.makeJP(pauseStaticPart, this, this));
		super.onPause();
		connectionHelper.stop();
	}
	private static JoinPoint.StaticPart pauseStaticPart;
	@Override public void onDestroyView() {
		super.onDestroyView();
	}

	private static JoinPoint.StaticPart backPressedStaticPart;
	private static JoinPoint.StaticPart backClickStaticPart;
	private static JoinPoint.StaticPart tab24gClickStaticPart;
	private static JoinPoint.StaticPart tab5gClickStaticPart;
	private static void initJoinPoints() {
		// Builds each static join point once, when the class loads; every logging call pairs one
		// of them with the current object and arguments.
		Factory factory = new Factory("GatewayWifiQRCodeDialogFragment.java", GatewayWifiQrCodeDialogFragment.class);
		resumeStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.dialogfragment.GatewayWifiQRCodeDialogFragment", "", "", "", "void"), 214);
		pauseStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.dialogfragment.GatewayWifiQRCodeDialogFragment", "", "", "", "void"), 220);
		backPressedStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.dialogfragment.GatewayWifiQRCodeDialogFragment", "", "", "", "void"), 235);
		backClickStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.dialogfragment.GatewayWifiQRCodeDialogFragment$1", "android.view.View", "v", "", "void"), 115);
		tab24gClickStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.dialogfragment.GatewayWifiQRCodeDialogFragment$2", "android.view.View", "v", "", "void"), 155);
		tab5gClickStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.dialogfragment.GatewayWifiQRCodeDialogFragment$3", "android.view.View", "v", "", "void"), 177);
	}

	static {
		initJoinPoints();
	}

	/**
	 * An inner class, so it reads and writes the fragment's fields directly. An AsyncTask runs
	 * only once, which is why every load creates a new instance.
	 */
	class GatewayQrCodeTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * The field initializer copies selectedBand, so this keeps the band from the moment of
		 * creation and later tab clicks don't change it.
		 */
		private final int band = selectedBand;
		@Override
		protected Boolean doInBackground(String... myControllerTimestamp) {
			// Band 0 passes band argument 1 on the "2.3" path and uses the getters without a band
			// otherwise. Band 1 passes argument 2 and fetches nothing off that path.
			switch(band){
				case 0: {
					if(AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")){
						ssid24g = wifiConfig.getNetworkManager().getWiFiSsidByBand(1);
						password24g = wifiConfig.getNetworkManager().getWiFiPasswordByBand2(1);
						security24g = wifiConfig.getNetworkManager().getWiFiSecurityByBand2(1);
					}else {
						ssid24g = wifiConfig.getNetworkManager().getWiFiSsid();
						password24g = wifiConfig.getNetworkManager().getWiFiPassword2();
						security24g = wifiConfig.getNetworkManager().getWiFiSecurity2();
					}
					break;
				}
				case 1:{
					if(AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")){
						ssid5g = wifiConfig.getNetworkManager().getWiFiSsidByBand(2);
						password5g = wifiConfig.getNetworkManager().getWiFiPasswordByBand2(2);
						security5g = wifiConfig.getNetworkManager().getWiFiSecurityByBand2(2);
					}
					break;
				}
			}
			// generateQrCode reads the shared qrBand, so it is set just before the call; band
			// stays this task's own copy for onPostExecute.
			qrBand = band;
			generateQrCode();
			return true;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Held true while a task runs and cleared in onPostExecute, or in onCancelled for a
			// cancelled task.
			AppState.isFirstRun = true;
			// Turns off dismissal with the back key until onPostExecute turns it back on.
			getDialog().setCancelable(false);
			loadingProgressBar.setVisibility(View.VISIBLE);
			// Clears the previous code so it is not shown while the new one loads.
			qrImageView.setImageBitmap(null);
		}

		@Override
		protected void onCancelled(){
			AppState.isFirstRun = false;
		}

		@Override
		protected void onPostExecute(Boolean result){
			// Logs the values for this task's own band; the password line writes a fixed mask
			// instead of the password.
			switch(band){
				case 0: {
					Log.d(TAG, "initWifiSSID=" + ssid24g);
					Log.d(TAG, "initWifiPassword=********");
					Log.d(TAG, "initWifiSecurity=" + security24g);
					break;
				}
				case 1:{
					Log.d(TAG, "init5gWifiSSID=" + ssid5g);
					Log.d(TAG, "init5gWifiPassword=********");
					Log.d(TAG, "init5gWifiSecurity=" + security5g);
					break;
				}
			}
			// onPostExecute already runs on the UI thread, so the runnable runs at once and the
			// image is set before the lines below.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					qrImageView.setImageBitmap(qrBitmap);
				}
			});
			loadingProgressBar.setVisibility(View.GONE);
			AppState.isFirstRun = false;
			// Checks for the dialog because it may have been dismissed while the task ran.
			if ( getDialog() != null ) getDialog().setCancelable(true);
		}
	}

	/**
	 * Puts a backslash before each backslash, semicolon, comma and colon, one character at a time,
	 * because the WIFI: format uses these as separators; for example a;b:c becomes a\;b\:c. Null
	 * is returned unchanged.
	 */
	private static String escapeWifi(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == ';' || c == ',' || c == ':') sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Builds the WIFI: string for qrBand from that band's fields and paints it into a new qrSize
	 * by qrSize bitmap; called from the task's background thread.
	 */
	private void generateQrCode(){
		String qrcodeContent = "";
		switch(qrBand){
			case 0: {
				// Security "none" or empty gives an open-network entry with no P: field,
				// WEP128Bits or WEP64Bits give T:WEP, and any other value is written as T:WPA.
				if(security24g.equals("none") || security24g.equals("")){
					qrcodeContent = "WIFI:T:nopass;S:"+escapeWifi(ssid24g)+";;";
				}else{
					if(security24g.equals("WEP128Bits") || security24g.equals("WEP64Bits")){
						qrcodeContent = "WIFI:T:WEP;S:"+escapeWifi(ssid24g)+";P:"+escapeWifi(password24g)+";;";
					}else{
						qrcodeContent = "WIFI:T:WPA;S:"+escapeWifi(ssid24g)+";P:"+escapeWifi(password24g)+";;";
					}
				}
				break;
			}
			case 1:{
				// With the constant first, a null security5g matches neither check and takes the
				// WPA branch.
				if("none".equals(security5g) || "".equals(security5g)){
					qrcodeContent = "WIFI:T:nopass;S:"+escapeWifi(ssid5g)+";;";
				}else{
					if("WEP128Bits".equals(security5g) || "WEP64Bits".equals(security5g)){
						qrcodeContent = "WIFI:T:WEP;S:"+escapeWifi(ssid5g)+";P:"+escapeWifi(password5g)+";;";
					}else{
						qrcodeContent = "WIFI:T:WPA;S:"+escapeWifi(ssid5g)+";P:"+escapeWifi(password5g)+";;";
					}
				}
				break;
			}
		}
		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix bitMatrix = null;
		try {
			// The matrix is requested at the bitmap's size, so matrix cell (i, j) maps straight to
			// pixel (i, j); a WriterException is only printed.
			bitMatrix = writer.encode(qrcodeContent, BarcodeFormat.QR_CODE, qrSize, qrSize);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < qrSize; i++) {
			for (int j = 0; j < qrSize; j++) {
				if(bitMatrix.get(i, j)){
					// -(256*256*256) is -16777216, which is 0xFF000000 as an ARGB int: opaque
					// black for dark modules.
					qrBitmap.setPixel(i, j, -(256*256*256));
				}else{
					// -1 is 0xFFFFFFFF: opaque white for light modules.
					qrBitmap.setPixel(i, j, -1);
				}
			}
		}
	}
}
