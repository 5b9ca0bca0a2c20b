/*
 * Presentation dialog that fills a secondary display with a black SurfaceView and exposes that
 * view's Surface to callers. The Surface is captured when the surface is created, returned by
 * getSurface, and released and cleared when it is destroyed, so getSurface gives null before
 * creation and after destruction. setupSurface works only after onCreate has built the view.
 */
package com.cysavio.primum;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * This is the Presentation class that is required for secondary displays.
 */
public class PresentationDisplay extends Presentation implements SurfaceHolder.Callback {
    /**
     * Null until onCreate succeeds; setupSurface then reports false.
     */
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    private Surface mSurface;

    public PresentationDisplay(Context ctx, Display display) {
        super(ctx, display);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            mSurfaceView = new SurfaceView(getContext());
        } catch(Exception e) {
            Log.e("primum", "Presentation display: EXCEPTION CREATING GLSurfaceView:\n" + e.getLocalizedMessage());
            // On failure the dialog gets no content view and receives no surface callbacks.
            return;
        }
        mSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceView.setBackgroundColor(Color.BLACK);

        Log.d("primum", "Presentation display: Presentation dialog with SurfaceView created");
        setContentView(mSurfaceView);
        mSurfaceView.setVisibility(View.VISIBLE);
        // Places the surface above the dialog's window so it is not hidden behind it.
        mSurfaceView.setZOrderOnTop(true);
    }

    // Sets the pixel format of the surface
    public boolean setupSurface(int width, int height) {
        // width and height are not used; only the RGBA_8888 format is applied.
        if(mSurfaceHolder == null) {
            Log.e("primum", "Presentation display: Surface holder is NULL");
            return false;
        }

        mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
        return true;
    }

    public Surface getSurface() { return mSurface; }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("primum", "Presentation display: SURFACE CREATED");
        mSurface = holder.getSurface();
		if(mSurface == null)
	        Log.e("primum", "Presentation display: holder.getSurface() returned NULL");
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("primum", "Presentation display: SURFACE CHANGED");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("primum", "Presentation display: SURFACE DESTROYED");
		mSurface.release();
        mSurface = null;
    }
}
