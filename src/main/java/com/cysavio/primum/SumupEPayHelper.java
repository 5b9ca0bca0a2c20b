/*
 * Starts a payment by opening a URL in an external payment app and keeps the outcome in static
 * fields, so the state is shared by every instance and by the static callback. The expected order
 * is startTransaction, which marks the helper as processing; onSumupResponse, which stores the
 * query of the returned URI and marks a transaction as available; then getTransactionResult, which
 * hands over the result once and clears the flags.
 */
package com.cysavio.primum;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

public class SumupEPayHelper {
	private final static String TAG = "primum.SumupEPayHelper";
	private final static String SUMUP_PAYMENT_PACKAGE = "com.sumup.payment";
	// Return values for startTransaction
	private final static int TRANSACTION_ERROR_NONE = 0;
	/**
	 * Codes 0 to 4 are the only values startTransaction returns.
	 */
	private final static int TRANSACTION_ERROR_BUSY = 1;
	private final static int TRANSACTION_ERROR_BAD_ARGUMENTS = 2;
	private final static int TRANSACTION_ERROR_NO_SUMUP_APP = 3;
	private final static int TRANSACTION_ERROR_EXCEPTION = 4;

	private static boolean hasTransaction, isProcessing;
	private static String transactionResult = "";
	private static double transactionAmount;

	/**
	 * Because the fields are static, creating an instance clears any transaction already in
	 * progress.
	 */
	public SumupEPayHelper() {
		reset();
	}

    public int startTransaction(
		Context ctx,
		String url,
		String affiliateKey,
		String applicationId,
		double amount,
		String currency
	) {
		Log.d(TAG, "startTransaction called");

		// Refuses while a request is open or an unread result is waiting.
		if (isProcessing || hasTransaction) {
			return TRANSACTION_ERROR_BUSY;
		}

		// Empty strings and amounts of zero or less are rejected; applicationId is not checked.
		if ("".equals(url) || "".equals(affiliateKey) ||
				 amount <= 0 || "".equals(currency)) {
			return TRANSACTION_ERROR_BAD_ARGUMENTS;
		}

		if (!isSumUpAppInstalled(ctx, url)) {
			return TRANSACTION_ERROR_NO_SUMUP_APP;
		}

		String urlParams = "?affiliate-key=" + affiliateKey +
			"&app-id=" + applicationId + 
			"&amount=" + String.format("%.2f", amount).replaceAll(",", ".") +
			"&currency=" + currency +
			"&callback=" + "primumsumup://result";

		String transactionUrl = url + urlParams;

		try {
			ctx.startActivity(new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse(transactionUrl)
			));
		} catch (Exception e) {
			Log.e(TAG, "Error on startTransaction " + e.getMessage());
			return TRANSACTION_ERROR_EXCEPTION;
		}
		
        // Set only after the activity has started, so a failed launch leaves the helper idle.
        isProcessing = true;
        transactionAmount = amount;

		return TRANSACTION_ERROR_NONE;
	}

	/**
	 * Called with the callback URI; a null URI stores an empty result but still marks a
	 * transaction as available.
	 */
	public static void onSumupResponse(Uri responseUri) {
		Log.d(TAG, "onSumupResponse called");

		transactionResult = responseUri != null ? responseUri.getQuery() : "";
        hasTransaction = true;
        isProcessing = false;
			
		Log.d(TAG, "Transaction Result: " + transactionResult);
	}

	public boolean isProcessing() {
		return isProcessing;
	}
	
	public boolean hasTransaction() {
		return hasTransaction;
	}

	/**
	 * Returns the stored result once and clears it along with both flags.
	 */
	public String getTransactionResult() {
		String result = transactionResult;
		transactionResult = "";
        hasTransaction = false;
        isProcessing = false;
		return result;
	}

	public double getTransactionAmount() {
		return transactionAmount;
	}

	public void reset() {
        hasTransaction = false;
        isProcessing = false;
        transactionResult = "";
        transactionAmount = 0;
	}

	/**
	 * Uses the package name string as the intent action with the given URL as data, and counts any
	 * activity that resolves it as the app being present.
	 */
	private boolean isSumUpAppInstalled(Context ctx, String url) {
		Intent checkIntent = new Intent (
			SUMUP_PAYMENT_PACKAGE,
			Uri.parse(url));
        ResolveInfo activities = ctx.getPackageManager().resolveActivity(checkIntent, 0);
		return activities != null;
	}
}
