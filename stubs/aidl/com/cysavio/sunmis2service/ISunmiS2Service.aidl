// Contract of the Sunmi S2 scale service (another app on the terminal), with the members
// SunmiS2ScaleHelper calls.
package com.cysavio.sunmis2service;

import com.cysavio.sunmis2service.ISunmiS2Callback;

interface ISunmiS2Service {
    void getData(ISunmiS2Callback callback);
    void zero();
    void tare();
    void digitalTare(int tare);
    void cancelGetData();
    int[] readAcceleData();
    int readSealState();
    void restart();
}
