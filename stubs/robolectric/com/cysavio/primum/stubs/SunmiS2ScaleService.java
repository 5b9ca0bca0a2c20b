package com.cysavio.primum.stubs;

import android.os.RemoteException;

import com.cysavio.sunmis2service.ISunmiS2Callback;
import com.cysavio.sunmis2service.ISunmiS2Service;

/**
 * Stand-in for the Sunmi S2 scale service, another app on the terminal. A run or test places a
 * gross weight (grams) with place(); zero() takes the current gross as the zero point, tare()
 * takes the weight above it as the tare, digitalTare sets the tare. While getData is active, each
 * change reports net, tare and status (0 stable, 1 over capacity) to the callback, until
 * cancelGetData.
 */
public class SunmiS2ScaleService extends ISunmiS2Service.Stub {

    public static final int CAPACITY = 15000;

    public int[] acceleration = {0, 0, 1000};
    public int sealState = 1;
    public int restarts;
    private int gross;
    private int zeroPoint;
    private int tareWeight;
    private ISunmiS2Callback callback;

    public void place(int grams) throws RemoteException {
        gross = grams;
        report();
    }

    private void report() throws RemoteException {
        if (callback != null)
            callback.onData(gross - zeroPoint - tareWeight, tareWeight, gross > CAPACITY ? 1 : 0);
    }

    @Override
    public void getData(ISunmiS2Callback callback) throws RemoteException {
        this.callback = callback;
        report();
    }

    @Override
    public void zero() throws RemoteException {
        zeroPoint = gross;
        tareWeight = 0;
        report();
    }

    @Override
    public void tare() throws RemoteException {
        tareWeight = gross - zeroPoint;
        report();
    }

    @Override
    public void digitalTare(int tare) throws RemoteException {
        tareWeight = tare;
        report();
    }

    @Override
    public void cancelGetData() {
        callback = null;
    }

    @Override
    public int[] readAcceleData() {
        return acceleration;
    }

    @Override
    public int readSealState() {
        return sealState;
    }

    @Override
    public void restart() {
        restarts++;
        zeroPoint = 0;
        tareWeight = 0;
    }
}
