/*
 * Checks DGKitActivity's in-app purchases against PlayStoreStandIn, which Engine.bindStore binds
 * to the billing intent with a two-item catalogue before each launch. Prices and ownership come
 * straight from the store, and a purchase runs as an intent sender request with code 123 whose
 * activity result decides what the engine hears.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class InAppPurchaseTest
{
	private PlayStoreStandIn store;

	@Before public void bindStore()
	{
		// Must run before launch, because the game binds billing as it starts.
		store = Engine.bindStore(Map.of("coins", "0,99 €", "castle", "4,99 €"));
	}

	@Test public void priceComesFromTheStoreCatalogue()
	{
		DGKitActivity game = Engine.launch().get();
		assertEquals("0,99 €", game.iapGetPrice("coins"));
		// An item missing from the catalogue has no price.
		assertNull(game.iapGetPrice("dragon"));
	}

	@Test public void ownedOnlyWhenTheStoreSaysSo()
	{
		DGKitActivity game = Engine.launch().get();
		assertFalse(game.iapIsPurchased("coins"));
		store.markOwned("coins");
		assertTrue(game.iapIsPurchased("coins"));
	}

	@Test public void boughtItemIsReportedAndConsumedWhenConsumable() throws Exception
	{
		DGKitActivity game = Engine.launch().get();
		Engine.received(game);
		// The consumable item is consumed after its result, so it no longer shows as owned, while
		// the non-consumable one stays owned; both are reported complete to the engine.
		assertTrue(game.iapPurchase(true, "coins"));
		assertEquals(123, shadowOf(game).getLastIntentSenderRequest().requestCode);
		game.onActivityResult(123, Activity.RESULT_OK, sold("coins"));
		assertFalse(game.iapIsPurchased("coins"));

		game.iapPurchase(false, "castle");
		game.onActivityResult(123, Activity.RESULT_OK, sold("castle"));
		assertTrue(game.iapIsPurchased("castle"));
		assertEquals(List.of("NativeOnIAPPurchaseComplete coins true", "NativeOnIAPPurchaseComplete castle true"), Engine.received(game));
	}

	/** The store's buy screen: the item is now owned, and its purchase data is the answer. */
	private Intent sold(String sku) throws Exception
	{
		store.markOwned(sku);
		// Purchases are listed at API version 3 with no continuation token; the newest, last in
		// the list, is the data the buy screen returns.
		List<String> purchases = store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		return new Intent().putExtra("INAPP_PURCHASE_DATA", purchases.get(purchases.size() - 1));
	}

	@Test public void alreadyOwnedIsConsumedOnceAndAskedAgainElseError() throws Exception
	{
		DGKitActivity game = Engine.launch().get();
		Engine.received(game);
		game.iapPurchase(true, "coins");
		ShadowActivity.IntentSenderRequest first = shadowOf(game).getLastIntentSenderRequest();
		store.markOwned("coins");
		// Result code 7 while the store holds the item: the game consumes it once and starts a new
		// buy request without telling the engine; after that, a second 7 and a cancel each report
		// ERROR false.
		game.onActivityResult(123, 7, null);
		assertFalse(game.iapIsPurchased("coins"));
		assertNotSame(first, shadowOf(game).getLastIntentSenderRequest());
		assertEquals(List.of(), Engine.received(game));

		game.onActivityResult(123, 7, null);
		game.onActivityResult(123, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("NativeOnIAPPurchaseComplete ERROR false", "NativeOnIAPPurchaseComplete ERROR false"), Engine.received(game));
	}

	@Test public void withoutAStoreNothingIsSold()
	{
		// With the billing action unbindable there is no store, so there is no price, no ownership
		// and no purchase.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Engine.BILLING);
		DGKitActivity game = Engine.launch().get();
		assertNull(game.iapGetPrice("coins"));
		assertFalse(game.iapIsPurchased("coins"));
		assertFalse(game.iapPurchase(true, "coins"));
	}
}
