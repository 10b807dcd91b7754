/*
 * Receives the callbacks of the billing connection started in HvdActivity.onCreate. Both callbacks
 * are empty, so no connection outcome is acted on.
 */
package jp.co.torvavel.hanshinvdaily;

/**
 * 課金サービス接続のリスナー
 *
 */
public final class BillingSetupListener implements com.android.billingclient.api.d {
	public void a(final com.android.billingclient.api.f_2 billingResult) {
	}

	public void a() {
	}
}
