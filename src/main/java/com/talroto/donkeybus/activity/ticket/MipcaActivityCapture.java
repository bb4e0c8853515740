/*
 * Scans a QR code from the live camera preview and returns its text. onResume opens camera 0 and
 * registers this activity for preview frames. The preview starts once both the camera and the
 * surface exist, whichever of onResume or surfaceCreated comes second. ZXing decodes each frame,
 * and the first success returns the text under "result" with RESULT_OK and finishes. onPause stops
 * and releases the camera, so each resume opens it again.
 */
package com.talroto.donkeybus.activity.ticket;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talroto.donkeybus.R;

/**
 * 扫描二维码：逐帧识别相机预览，识别出后把文字放在"result"里返回
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder surfaceHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open(0);
		camera.setPreviewCallback(this);
		// If the surface outlived the pause, surfaceCreated will not be called again, so it is
		// replayed here to restart the preview.
		if (surfaceHolder != null) {
			surfaceCreated(surfaceHolder);
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The frame callback is cleared before release so that no frame is delivered for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		// Before onResume has opened the camera, only the holder is kept; onResume starts the
		// preview later through the replay above.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("MipcaActivityCapture", "相机预览失败", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// NV21的前width*height字节是亮度
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole preview frame is used, with no crop and no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			// A new reader decodes each frame. On success the activity finishes at once, so only
			// the first text found is returned.
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// 这一帧没有二维码，等下一帧
		}
	}
}
