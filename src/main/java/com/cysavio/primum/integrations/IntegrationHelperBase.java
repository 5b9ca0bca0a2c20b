/*
 * Defines what every helper supplies to the controller: its integration code, a result callback, a
 * readiness check and disposal.
 */
package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;

public abstract class IntegrationHelperBase {

    protected int deviceState;

    public abstract boolean hasData();
    public abstract int getIntegrationCode();
    public abstract void dispose(Context context);

    public abstract void onData(int requestCode, int resultCode, Intent data);
}
