/*
 * Stand-in for the phone's cameras (android.hardware.Camera, a Robolectric shadow; a test class
 * uses it with @Config(shadows = CameraStandIn.class)): the phone has a back and a front camera,
 * and show() holds a printed QR code in front of the lens the QR scanner is watching. The window
 * gives the scanner's preview its surface, the code is drawn into one camera preview frame (NV21,
 * at the preview size the scanner chose) and the frame goes to the preview callback the scanner
 * registered, so the scanner's own decoder reads it.
 */
package com.telvetor.standin;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    private static Camera watching;    // the camera whose preview a callback is waiting on

    @RealObject private Camera camera;

    /** The phone's two cameras: 0 faces back, 1 faces front. */
    public static void fit() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        watching = null;
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        watching = callback == null ? null : camera;
    }

    /** Shows the QR code of this text to the camera the scanner in the activity's window uses. */
    public static void show(Activity activity, String text) throws Exception {
        SurfaceView preview = find(activity.getWindow().getDecorView());
        if (preview == null) throw new AssertionError("no camera preview on screen");
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        Surface surface = Shadow.newInstanceOf(Surface.class);
        SurfaceHolder window = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(window);
            callback.surfaceChanged(window, PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());
        }
        if (watching == null) throw new AssertionError("the scanner is not watching the camera");
        Camera.Size size = watching.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) * 2 / 5;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);          // white paper
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128); // no colour
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        ((ShadowCamera) Shadow.extract(watching)).invokePreviewCallback(frame);
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
