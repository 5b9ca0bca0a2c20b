/*
 * Full-screen camera activity that shows a live preview with an A4-shaped crop guide, takes one
 * picture on a button press, and writes the cropped, rotated JPEG to the path in the
 * MediaStore.EXTRA_OUTPUT extra. The inner Preview surface drives the camera: surfaceCreated opens
 * it, surfaceChanged picks picture and preview sizes, sizes the views and draws the guide on the
 * transparent box surface, and surfaceDestroyed releases it. onPictureTaken reads the box fields
 * drawCropBox wrote to map the guide onto picture pixels. It finishes with RESULT_OK after a
 * decoded picture and RESULT_CANCELED on failure.
 */
package com.cysavio.primum;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraPreview extends Activity implements View.OnClickListener, Camera.PictureCallback {
    /**
     * Raw JPEG bytes of the last capture, set before decoding and kept after the activity
     * finishes.
     */
    public static byte[] data;
    private Camera camera;
    private String path;
    private int screenWidth, screenHeight;
    private SurfaceView box;
    private Button button;
    private Context context;
    /**
     * Guide box in view pixels, written by drawCropBox; boxHorizontalPad is its left margin.
     */
    private float boxWidth, boxHeight, boxHorizontalPad;
    private Preview preview;
    private Camera.Size pictureSize, previewSize;

    /**
     * Tolerance for matching a preview size's width/height ratio to the picture's.
     */
    private static final double EPSILON = 0.000001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        context = getApplicationContext();

        //full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //get screen dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        buildLayout();
    }

    @Override
	public void onClick(View v) {
        // The camera calls onPictureTaken on this activity with JPEG data; shutter and raw
        // callbacks are not used.
        camera.takePicture(null, null, this);
	}

    @Override
    public void onPictureTaken(byte[] imageData, Camera camera) {
    	data = imageData;
        preview.stopPreview();
    	Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    	// If decoding fails, nothing is written and the caller gets RESULT_CANCELED.
    	if (bitmap != null){
            try {
                FileOutputStream fos = new FileOutputStream(path);

                // The captured bitmap is landscape, its width lying along the screen's height, so
                // coef converts guide pixels to picture pixels; e.g. a 4000x3000 picture on a
                // 1080-wide screen gives boxHeight 1440 and coef about 2.778, so pad 30.9 becomes
                // startY 86, boxWidth 1018.2 becomes height 2828, and width is 4000.
                float coef = pictureSize.width / boxHeight;
                int startY = Math.round(boxHorizontalPad * coef);  //both are the same
                int height = Math.round(boxWidth * coef);          //params swapped bc of transformation
                int width = Math.round(boxHeight * coef);

                // The crop is cut from the unrotated bitmap and then turned 90 degrees to match
                // the portrait preview.
                Matrix matrix = new Matrix();
                matrix.postRotate(90); //rotate bitmap

                Bitmap.createBitmap(bitmap, 0, startY, width, height, matrix, true)
                        .compress(Bitmap.CompressFormat.JPEG, 100, fos);

                fos.flush();
                fos.close();
            } catch (IOException e) {
                camera.release();
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
    	camera.release();
    	if (bitmap == null) {
    	    setResult(RESULT_CANCELED);
    	    finish();
    	    return;
    	}
    	setResult(RESULT_OK);
    	finish();
    }

    private void buildLayout() {
		box = new SurfaceView(context);
		preview = new Preview(context);
		LinearLayout linear = new LinearLayout(context);
		button = new Button(context);
		FrameLayout frame = new FrameLayout(context);

		linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Looks the button image up by name at runtime; an id of 0 leaves the button without a
		// background.
		int id = getResources().getIdentifier("drawable/scan_doc", null, getPackageName());
		button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		button.setBackgroundResource(id);
		button.setAlpha(160 / 255f);
		button.setOnClickListener(this);

		frame.addView(box);
		frame.addView(preview);
		frame.addView(button);

		linear.addView(frame);
		setContentView(linear);
	}

    /**
     * Camera preview surface; its constructor also takes the box surface's holder, so box must
     * exist first, as buildLayout ensures.
     */
    class Preview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder, boxHolder;

    	public Preview(Context context) {
            super(context);
            holder = getHolder();
			holder.addCallback(this);
			boxHolder = box.getHolder();
			boxHolder.setFormat(PixelFormat.TRANSPARENT);
		}

		private void startPreview() {
			try {
				// After a failed open the camera is null, so this throws and the catch below
				// cancels the activity.
				camera.setPreviewDisplay(holder);
                camera.startPreview();
			} catch(Exception exc) {
                Log.d("primum", "Error starting camera activity: " + exc.getMessage());
                // If starting the preview failed, clean up and hand the caller RESULT_CANCELED.
                if(camera != null) {
                    camera.release();
                    camera = null;
                }
                setResult(RESULT_CANCELED);
                finish();
			}
		}

		private void stopPreview() {
			try {
				camera.stopPreview();
			} catch (Exception ignored) {}   //error can be ignored
		}

		/**
		 * The parameters shadow the activity's fields: screenHeight here is the preview height
		 * passed from surfaceChanged, while the pad uses the real screen width.
		 */
		private void drawCropBox(float screenWidth, float screenHeight) {
			// Draw crop square
			Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			boxPaint.setStyle(Paint.Style.STROKE);
			boxPaint.setColor(Color.argb(150, 0, 255, 0));
			boxPaint.setStrokeWidth(3);

			Canvas canvas = boxHolder.lockCanvas(null);
			if(canvas == null) return;

            // 1.4142857 approximates sqrt(2); in landscape the box fills the width and grows
            // taller, in portrait it fills the given height and is centred horizontally.
            if(screenWidth > screenHeight) {
                boxWidth = screenWidth;
                boxHeight = boxWidth * 1.4142857f;
                boxHorizontalPad = 0;
            } else {
                boxHeight = screenHeight;
                boxWidth = boxHeight / 1.4142857f; // DIN-A4 aspect ratio is 1*sqrt(2) to 1
                boxHorizontalPad = (CameraPreview.this.screenWidth - boxWidth) / 2;
            }

            // Fill the canvas with transparency, otherwise, all past boxes would still be visible
			canvas.drawColor(0x00, PorterDuff.Mode.CLEAR);

            canvas.drawRect(boxHorizontalPad,
                    0,
                    boxWidth + boxHorizontalPad,
                    boxHeight,
                    boxPaint);

            //darken region around box
            boxPaint.setColor(Color.BLACK);
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setAlpha(150);

            // Only the strips left and right of the box are shaded, since the box spans the full
            // height.
            canvas.drawRect(0, 0, boxHorizontalPad, boxHeight, boxPaint);
            canvas.drawRect(boxWidth + boxHorizontalPad, 0, CameraPreview.this.screenWidth, boxHeight, boxPaint);

			boxHolder.unlockCanvasAndPost(canvas);
		}

        private Camera.Size getMaxSize(List<Camera.Size> sizes) {
            return getMaxSize(sizes, -1);
        }

        /**
         * A negative maxHeight disables the height limit. A size replaces the current pick when it
         * is wider or taller, so with 1920x1080 then 1440x1440 the second wins; an empty or fully
         * filtered list yields 0x0.
         */
        private Camera.Size getMaxSize(List<Camera.Size> sizes, int maxHeight) {
            Camera.Size enclosingSize = camera.new Size(0, 0);
            for (Camera.Size size : sizes) {
                if (!(maxHeight < 0) && size.height > maxHeight)
                    continue;
                if (size.width > enclosingSize.width || size.height > enclosingSize.height)
                    enclosingSize = size;
            }
            return enclosingSize;
        }

        /**
         * Keeps only sizes whose ratio is within EPSILON of ratio; returns 0x0 when none match,
         * which surfaceChanged detects through width.
         */
        private Camera.Size getMaxSize(List<Camera.Size> sizes, float ratio) {
            Camera.Size enclosingSize = camera.new Size(0, 0);
            for (Camera.Size size : sizes)
                if (Math.abs(ratio - ((float) size.width / (float) size.height)) < EPSILON
                        && (size.width > enclosingSize.width || size.height > enclosingSize.height))
                    enclosingSize = size;
            return enclosingSize;
        }

        public void surfaceCreated(SurfaceHolder holder ) {
			try {
				camera = Camera.open();
			} catch(Exception exception) {
                Log.e("primum", "Couldn't open the camera");
            }
            startPreview();
        }

        public void surfaceChanged(SurfaceHolder _holder, int format, int w, int h) {
        	if (holder.getSurface() == null || boxHolder.getSurface() == null) {
                //preview surfaces destroyed
                return;
            }
            if (camera == null) {
                // The camera could not be opened or started; the activity is finishing
                return;
            }
            // Sizes and modes are set only while the preview is stopped; it restarts at the end.
            stopPreview();
                Camera.Parameters params = camera.getParameters();

                pictureSize = getMaxSize(params.getSupportedPictureSizes());
                float surfaceRatio = (float) pictureSize.width / (float) pictureSize.height;
                previewSize = getMaxSize(params.getSupportedPreviewSizes(), surfaceRatio);
                if (previewSize.width == 0) {
                    // No preview size has the picture's aspect ratio: take the largest one
                    previewSize = getMaxSize(params.getSupportedPreviewSizes());
                }

                params.setJpegQuality(100);
                params.setPreviewSize(previewSize.width, previewSize.height);
                params.setPictureSize(pictureSize.width, pictureSize.height);
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                camera.setParameters(params);

                int width = screenWidth;
                // The view is as tall as the picture ratio implies at full screen width, e.g. 4:3
                // at 1080 wide gives 1440.
                int height = (int) (surfaceRatio * width);
                setLayoutParams(new FrameLayout.LayoutParams(width, height));
                box.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) button.getLayoutParams();
                // Centres the button horizontally and puts its bottom 5 pixels above the screen's
                // bottom edge.
                buttonParams.setMargins((screenWidth - button.getWidth()) / 2, screenHeight - button.getHeight() - 5, 0, 0);
                button.setLayoutParams(buttonParams);

                drawCropBox(screenWidth, height);
                // Rotates only the on-screen preview; the saved JPEG is turned by the matrix in
                // onPictureTaken.
                camera.setDisplayOrientation(90);
                startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder _holder) {
			stopPreview();
			if (camera != null) {
				camera.release();
			}
			// Cleared so that surfaceChanged's null check skips a released camera.
			camera = null;
        }
    }
}
