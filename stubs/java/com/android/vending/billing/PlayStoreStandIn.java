/*
 * Answers billing calls from the catalogue map and an in-memory set of owned item ids, which only
 * markOwned fills and consumePurchase empties; buying never adds to it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the Google Play store behind the in-app billing service; billing is not rebuilt.
 * It prices the items of the catalogue it is made with (item id to price) and answers unpaid:
 * nothing is owned unless a test's own call to markOwned says so.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub
{
	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> catalogue;
	private final Set<String> owned = new LinkedHashSet<String>();

	public PlayStoreStandIn(Context context, Map<String, String> catalogue)
	{
		this.context = context;
		this.catalogue = catalogue;
	}

	public void markOwned(String sku)
	{
		owned.add(sku);
	}

	private static String token(String sku)
	{
		return "token:" + sku;
	}

	@Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (catalogue.containsKey(sku)) details.add(new JSONObject(Map.of("productId", sku, "price", catalogue.get(sku))).toString());
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/**
	 * Unlike Google Play, this answer carries no INAPP_DATA_SIGNATURE_LIST and no continuation
	 * token.
	 */
	@Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> items = new ArrayList<String>(owned);
		ArrayList<String> data = new ArrayList<String>();
		for (String sku : items) data.add(new JSONObject(Map.of("productId", sku, "purchaseToken", token(sku))).toString());
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return answer;
	}

	@Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (String sku : owned)
		{
			if (token(sku).equals(purchaseToken))
			{
				owned.remove(sku);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
