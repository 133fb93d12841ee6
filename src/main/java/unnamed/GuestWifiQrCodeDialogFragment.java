/*
 * Shows a dialog with a QR code for the gateway's guest Wi-Fi network. onCreateView starts a
 * GuestQrCodeTask, which reads the guest network's enabled flag, SSID, password and security type
 * on a background thread. The task then has generateQrCode encode them into qrBitmap, and
 * onPostExecute shows the bitmap. Network, channel and duration callbacks cancel the task and
 * dismiss the dialog. Helper observers, the connectivity monitor and the query scheduler follow
 * the attach/detach, start/stop and resume/pause pairs.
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

public class GuestWifiQrCodeDialogFragment extends BaseDialogFragment
		implements ChannelListener, DurationListener, ConnectivityMonitor.NetworkListener {
	public static final String TAG = GuestWifiQrCodeDialogFragment.class.getSimpleName();

	private MainActivity mainActivity;
	private ControllerRegistry wifiConfig;
	private DeviceProfileListener listener;

	private GuestQrCodeTask qrTask;
	/**
	 * Start out empty, and generateQrCode treats empty security as an open network.
	 */
	private String ssid = "", password = "", security = "";
	private TextView title;
	private ImageButton leftIcon;
	private ImageView qrImageView;
	private ProgressBar loadingProgressBar;
	private Bitmap qrBitmap;
	private int qrSize = 150;
	/**
	 * Read from the gateway and only logged; it does not change the code that is drawn.
	 */
	private boolean wifiEnabled;
	private ConnectivityMonitor connectivityMonitor;
	private QueryScheduler connectionHelper;

	@Override
	public View onCreateView(LayoutInflater myInflater, ViewGroup myContainer, Bundle myBundle){
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		final View _inflate = myInflater.inflate(R.layout.dialog_fragment_guest_wifi_qrcode, myContainer, false);
		loadingProgressBar = (ProgressBar) _inflate.findViewById(R.id.guest_wifi_qrcode_loading_progressbar);
		// Stays hidden until the task's onPreExecute shows it.
		loadingProgressBar.setVisibility(View.GONE);
		title = (TextView) _inflate.findViewById(R.id.guest_wifi_qrcode_title);
		leftIcon = (ImageButton) _inflate.findViewById(R.id.guest_wifi_qrcode_left_icon);
		leftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(backClickStaticPart, this, this, v));
				if ( getDialog() != null ) getDialog().dismiss();
			}
		});
		qrImageView = (ImageView) _inflate.findViewById(R.id.guest_wifi_qrcode_image);
		// execute calls onPreExecute right away on the UI thread, and that needs the progress bar
		// and image view found above.
		qrTask = new GuestQrCodeTask();
		qrTask.execute();
		return _inflate;
	}

	@Override
	public void onAttach(Activity myActivity) {
		super.onAttach(myActivity);
		// The activity must be a MainActivity that also implements DeviceProfileListener, or these
		// casts throw ClassCastException.
		mainActivity = (MainActivity)myActivity;
		wifiConfig = MainActivity.getGatewayManager();
		listener = (DeviceProfileListener)myActivity;
		// Removed again in onDetach, so callbacks arrive only while the dialog is attached.
		mainActivity.getWalkthroughHelper().addObserver(this);
		mainActivity.getErrorHandler().addObserver(this);
		connectivityMonitor = new ConnectivityMonitor(mainActivity, this);
		// Created here because onStart and onResume use them without a null check.
		connectionHelper = new QueryScheduler(myActivity, wifiConfig);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mainActivity.getWalkthroughHelper().removeObserver(this);
		mainActivity.getErrorHandler().removeObserver(this);
	}

	@Override
	public void onConnected(NetworkInfo info) {

	}

	@Override
	public void onActivityCreated(Bundle mySavedInstanceState) {
		super.onActivityCreated(mySavedInstanceState);
	}

	@Override
	public void onNetworkChanged() {
		Log.d(TAG, "Network is not Available");
		// If the task has not finished, cancelling makes AsyncTask call onCancelled instead of
		// onPostExecute, which clears AppState.isFirstRun. The dialog is then dismissed if it
		// still exists.
		if (qrTask != null) qrTask.cancel(true);
		if ( getDialog() != null ) getDialog().dismiss();
	}

	@Override
	public void onChannelChanged(int errorCode) {
		Log.d(TAG, "receive password changed error code "+errorCode);
		// Same cancel-and-dismiss path as onNetworkChanged; the error code is only logged.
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
		connectivityMonitor.register();
		Dialog _dialog = getDialog();
		// The dialog stays cancelable even while the code loads, since the task never turns this
		// off.
		_dialog.setCancelable(true);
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
	private static void initJoinPoints() {
		// Builds each static join point once, at class load, for the AspectTracer logging calls.
		Factory factory = new Factory("GuestWifiQRCodeDialogFragment.java", GuestWifiQrCodeDialogFragment.class);
		resumeStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.dialogfragment.GuestWifiQRCodeDialogFragment", "", "", "", "void"), 165);
		pauseStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.dialogfragment.GuestWifiQRCodeDialogFragment", "", "", "", "void"), 171);
		backPressedStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.dialogfragment.GuestWifiQRCodeDialogFragment", "", "", "", "void"), 186);
		backClickStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.dialogfragment.GuestWifiQRCodeDialogFragment$1", "android.view.View", "v", "", "void"), 119);
	}

	static {
		initJoinPoints();
	}

	class GuestQrCodeTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... myControllerTimestamp) {
			// All four values come from the gateway's wifi manager on the background thread and go
			// into the fragment's fields, which onPostExecute then logs.
			wifiEnabled = wifiConfig.getWifiManager().isGuestWiFiEnabled();
			ssid = wifiConfig.getWifiManager().getGuestWiFiSsid();
			password = wifiConfig.getWifiManager().getGuestWiFiPassword2();
			security = wifiConfig.getWifiManager().getGuestWiFiSecurity2();
			generateQrCode();
			return true;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Held true while the task runs and cleared in onPostExecute, or in onCancelled for a
			// cancelled task.
			AppState.isFirstRun = true;
			loadingProgressBar.setVisibility(View.VISIBLE);
			qrImageView.setImageBitmap(null);
		}

		@Override
		protected void onPostExecute(Boolean result){
			Log.d(TAG, "initWifiEnabled=" + wifiEnabled);
			Log.d(TAG, "initWifiSSID=" + ssid);
			// The password is logged as a fixed mask, never its value.
			Log.d(TAG, "initWifiPassword=********");
			Log.d(TAG, "initWifiSecurity=" + security);
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					qrImageView.setImageBitmap(qrBitmap);
				}
			});
			loadingProgressBar.setVisibility(View.GONE);
			AppState.isFirstRun = false;
		}

		@Override
		protected void onCancelled(Boolean result){
			AppState.isFirstRun = false;
		}
	}

	/**
	 * Backslash is escaped first, so the backslashes added for ; , and : are not doubled. For
	 * example a;b becomes a\;b, whereas escaping the backslash last would give a\\;b. Null is
	 * returned unchanged.
	 */
	private static String escapeQr(String value){
		if (value == null) return value;
		return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace(":", "\\:");
	}

	/**
	 * Builds the WIFI: string from the guest fields and paints it into a new qrSize by qrSize
	 * bitmap; called from the task's background thread.
	 */
	private void generateQrCode(){
		String qrcodeContent = "";

		// Security "none" or empty gives an open-network entry with no P: field, WEP128Bits or
		// WEP64Bits give T:WEP, and any other value is written as T:WPA.
		if(security.equals("none") || security.equals("")){
			qrcodeContent = "WIFI:T:nopass;S:"+escapeQr(ssid)+";;";
		}else{
			if(security.equals("WEP128Bits") || security.equals("WEP64Bits")){
				qrcodeContent = "WIFI:T:WEP;S:"+escapeQr(ssid)+";P:"+escapeQr(password)+";;";
			}else{
				qrcodeContent = "WIFI:T:WPA;S:"+escapeQr(ssid)+";P:"+escapeQr(password)+";;";
			}
		}
		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix bitMatrix = null;
		try {
			// The matrix is requested at the bitmap's size, so matrix cell (i, j) maps straight to
			// pixel (i, j).
			bitMatrix = writer.encode(qrcodeContent, BarcodeFormat.QR_CODE, qrSize, qrSize);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < qrSize; i++) {
			for (int j = 0; j < qrSize; j++) {
				if(bitMatrix.get(i, j)){
					// -(256*256*256) is -16777216, or 0xFF000000: opaque black for dark modules,
					// while -1 below is 0xFFFFFFFF, opaque white.
					qrBitmap.setPixel(i, j, -(256*256*256));
				}else{
					qrBitmap.setPixel(i, j, -1);
				}
			}
		}
	}
}
