/*
 * Receives the data URI of the intent that started it, passes it (possibly null) to
 * SumupEPayHelper.onSumupResponse, then finishes at once without showing anything.
 */
package com.cysavio.primum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SumupResponseActivity extends Activity {
	private static final String TAG = "primum.SumupResponseActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get intent and uri data
        Intent intent = getIntent();
        Uri dataUri = intent.getData();

		SumupEPayHelper.onSumupResponse(dataUri);
		finish();
  	}
}
