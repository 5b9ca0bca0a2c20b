// Contract of the Sunmi S2 scale service (another app on the terminal): weight readings.
package com.cysavio.sunmis2service;

interface ISunmiS2Callback {
    void onData(int net, int tare, int status);
}
