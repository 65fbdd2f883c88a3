package com.renritec.foodcoupons.rest.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;

import java.io.IOException;
import java.util.List;

/**
 * A ViewGroup that wraps a single SurfaceView. It picks a supported preview size near its own size
 * and centres the surface at that aspect ratio instead of stretching it.
 */
public final class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	private final String tag = "CameraPreview";
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private Camera camera;
	private Camera.Size previewSize;
	private List<Camera.Size> supportedSizes;
	private Context context;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera.PreviewCallback previewCallback, Camera camera,
			Camera.AutoFocusCallback autoFocusCallback) {

		super(context);
		AppLog.log(tag, "CameraPreview constructor initialized.");
		this.context = context;
		this.camera = camera;
		this.previewCallback = previewCallback;
		this.autoFocusCallback = autoFocusCallback;
		surfaceView = new SurfaceView(context);
		addView(surfaceView);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are required for camera preview before API 11; later versions ignore the
		// setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public final void setCamera(Camera camera) {
		AppLog.log(tag, "setCamera()");
		this.camera = camera;
		if (this.camera != null) {
			// The size list is read once per camera. The layout request makes onMeasure choose
			// previewSize from it.
			supportedSizes = this.camera.getParameters().getSupportedPreviewSizes();
			requestLayout();
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		AppLog.log(tag, " onMeasure()");
		// We purposely disregard child measurements because act as a
		// wrapper to a SurfaceView that centers the camera preview instead
		// of stretching it.
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		// previewSize stays unset until setCamera has supplied sizes.
		if (supportedSizes != null) {
			List<Camera.Size> sizes = supportedSizes;
			AppLog.log(tag, " getOptimalPreviewSize()");

			final double ASPECT_TOLERANCE = 0.1;
			// For example, a 1080x1920 view gives a target ratio of 0.5625.
			double targetRatio = (double) width / height;
			if (sizes == null) {
				previewSize = null;
			} else {
				Camera.Size optimalSize = null;
				double minDiff = Double.MAX_VALUE;

				// Try to find an size match aspect ratio and size
				for (Camera.Size size : sizes) {
					double ratio = (double) size.width / size.height;
					// Sizes whose ratio differs from the view's by more than 0.1 are skipped.
					// Among the rest, the height closest to the view's wins, and the earlier size
					// wins ties.
					if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
						continue;
					if (Math.abs(size.height - height) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - height);
					}
				}

				// Cannot find the one match the aspect ratio, ignore
				// the
				// requirement
				if (optimalSize == null) {
					// Fallback: take the nearest height whatever the ratio. The result is null
					// only when the list is empty.
					minDiff = Double.MAX_VALUE;
					for (Camera.Size size : sizes) {
						if (Math.abs(size.height - height) < minDiff) {
							optimalSize = size;
							minDiff = Math.abs(size.height - height);
						}
					}
				}

				previewSize = optimalSize;
			}
		}

	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		// Re-lays out only when the bounds changed.
		if (changed && getChildCount() > 0) {
			AppLog.log(tag, " onLayout()");
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			int previewWidth = width;
			int previewHeight = height;
			if (previewSize != null) {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
			}

			// Center the child surfaceView within the parent
			if (width * previewHeight > height * previewWidth) {
				final int scaledChildWidth = previewWidth * height / previewHeight;
				child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
			} else {
				final int scaledChildHeight = previewHeight * width / previewWidth;
				child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
			}
		}
	}

	public final void hideSurfaceView() {
		AppLog.log(tag, " hideSurfaceView()");
		surfaceView.setVisibility(View.INVISIBLE);
	}

	public final void showSurfaceView() {
		AppLog.log(tag, " showSurfaceView()");
		surfaceView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		AppLog.log(tag, " surfaceCreated()");
		// The Surface has been created, tell the camera where to draw.
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			} else {
				ToastUtils.showToast(R.string.camera_not_init_msg, context, true);
			}
		} catch (IOException exception) {
			AppLog.error(tag, "IOException caused by setPreviewDisplay()", exception);
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		AppLog.log(tag, " surfaceDestroyed()");
		// Surface will be destroyed when we return, so stop the preview.
		if (camera != null) {
			camera.cancelAutoFocus();
			camera.stopPreview();
		}

	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		AppLog.log(tag, " surfaceChanged() : mcamera = " + camera);
		// Now that the size is known, set up the camera parameters and begin
		// the preview.

		if (holder.getSurface() == null) {
			// Without a surface there is nothing to draw the preview on.
			return;
		}

		try {
			if (camera != null) {
				AppLog.log(tag, " mcamera != null");
				// Rotates the displayed preview by 90 degrees clockwise.
				camera.setDisplayOrientation(90);
				Camera.Parameters parameters = camera.getParameters();
				// Uses the size chosen in onMeasure.
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				requestLayout();

				camera.setParameters(parameters);

				// Important: Call startPreview() to start updating the preview
				// surface. Preview must be started before you can take a
				// picture.
				camera.setPreviewCallback(previewCallback);
				camera.startPreview();
				camera.autoFocus(autoFocusCallback);
			}

		} catch (Exception exception) {
			// Any failure here, including rejected parameters, is only logged and the preview
			// stays stopped.
			AppLog.error(tag, "Error in surfaceChanged " + exception);
		}

	}
}
