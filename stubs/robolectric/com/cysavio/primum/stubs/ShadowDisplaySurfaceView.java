package com.cysavio.primum.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display surface behind a SurfaceView (hardware that Robolectric's own shadow
 * leaves out: its holder has no surface and gives no canvas). This holder gives a Surface and a
 * canvas drawing into a bitmap of the view's size, and when the view is attached to its window it
 * tells its callbacks that the surface was created and has its size, as the display would.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView realSurfaceView;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface();

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(Bitmap.createBitmap(Math.max(realSurfaceView.getWidth(), 1),
                    Math.max(realSurfaceView.getHeight(), 1), Bitmap.Config.ARGB_8888));
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, realSurfaceView.getWidth(), realSurfaceView.getHeight());
    }
}
