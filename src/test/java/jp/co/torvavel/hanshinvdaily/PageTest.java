/*
 * Exercises HvdActivity's page handling after a launch with an account stored. Tests cover link
 * routing by member status and domain, both through loadPageUrl and through the WebViewClient,
 * including which user agent each page gets. They also cover the title, reload button and history
 * on page events, the back key, the reload button's touch feedback, hvdaily deep links, and a
 * restart that picks up a new purchase from the server.
 */
package jp.co.torvavel.hanshinvdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

/** Page routing, page events, the back key, the reload button and links. */
public class PageTest extends AppTestBase {

    private String userAgent() {
        return activity.webView.getSettings().getUserAgentString();
    }

    @Test
    public void loadPageUrlRoutesByStatusAndDomain() throws Exception {
        storeAccount("reader", "0");
        launch();
        String domain = app.getString(R.string.home_domain);
        // With memberStatus "0", the home URL is swapped for the free home page.
        activity.loadPageUrl(activity.webView, activity.homeUrl);
        assertEquals(activity.freeHomeUrl, loadedUrl());
        // For a member with status "0", a page on the home domain without the free suffix is
        // replaced by the purchase attention page.
        activity.loadPageUrl(activity.webView, domain + "/news.html");
        assertEquals(url(R.string.purchase_attention_url), loadedUrl());
        // news_free.html loads as requested, with no redirect.
        activity.loadPageUrl(activity.webView, domain + "/news_free.html");
        assertEquals(domain + "/news_free.html", loadedUrl());
        // Home-domain pages get the app's suffix appended to the user agent.
        assertEquals(activity.userAgent + activity.userAgentSuffix, userAgent());

        String board = app.getString(R.string.board_domain) + "/1.html";
        activity.loadPageUrl(activity.webView, board);
        assertEquals(board, loadedUrl());
        // Board-domain pages load as given but with the plain user agent, without the suffix.
        assertEquals(activity.userAgent, userAgent());

        // A URL outside both domains is handed to another activity, and the WebView keeps the
        // board page.
        activity.loadPageUrl(activity.webView, "https://example.com/x.html");
        assertEquals(board, loadedUrl());
        assertEquals(Uri.parse("https://example.com/x.html"), shadowOf(activity).getNextStartedActivity().getData());
        // a link that no installed app handles stays on the page
        shadowOf(app).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. Passing here shows that loadPageUrl absorbs that failure.
        activity.loadPageUrl(activity.webView, "unknown://x");
        assertEquals(board, loadedUrl());

        // As a paying member with status "1", routing reverses: the free home leads to the full
        // home and non-free pages load directly.
        activity.purchaseInfo.memberStatus = "1";
        activity.loadPageUrl(activity.webView, activity.freeHomeUrl);
        assertEquals(activity.homeUrl, loadedUrl());
        activity.loadPageUrl(activity.webView, domain + "/news.html");
        assertEquals(domain + "/news.html", loadedUrl());

        // expired: the stored status decides
        activity.purchaseInfo.memberStatus = "-1";
        // Status "-1" routes the bare domain the same way as status "0", to the free home page.
        activity.loadPageUrl(activity.webView, domain);
        assertEquals(activity.freeHomeUrl, loadedUrl());
    }

    @Test
    public void linksAreRoutedByTheWebViewClient() throws Exception {
        storeAccount("reader", "0");
        launch();
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        String domain = app.getString(R.string.home_domain);
        // Home links return true because the activity loads the routed URL itself instead of
        // letting the WebView follow the link.
        assertTrue(client.shouldOverrideUrlLoading(view, domain + "/"));
        assertEquals(activity.freeHomeUrl, loadedUrl());
        client.shouldOverrideUrlLoading(view, domain + "/news.html");
        assertEquals(url(R.string.purchase_attention_url), loadedUrl());
        client.shouldOverrideUrlLoading(view, domain + "/news_free.html");
        assertEquals(domain + "/news_free.html", loadedUrl());

        String board = app.getString(R.string.board_domain) + "/2.html";
        client.shouldOverrideUrlLoading(view, board);
        assertEquals(board, loadedUrl());
        assertEquals(activity.userAgent, userAgent());

        // External links also return true, after an ACTION_VIEW activity is started.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "unknown://x"));
        assertEquals(board, loadedUrl());

        // Setting the status on the shared AppSettings instance is enough for the client to send
        // the free home to the full home with the suffixed user agent.
        AppSettings.instance.memberStatus = "1";
        client.shouldOverrideUrlLoading(view, activity.freeHomeUrl);
        assertEquals(activity.homeUrl, loadedUrl());
        assertEquals(activity.userAgent + activity.userAgentSuffix, userAgent());
    }

    @Test
    public void pageEventsSetTitleButtonAndHistory() throws Exception {
        storeAccount("reader", "0");
        launch();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String live = url(R.string.live_url) + "1.html";
        // While a page loads, the title shows the loading string and the reload button is hidden.
        client.onPageStarted(activity.webView, live, null);
        assertEquals(app.getString(R.string.loading), activity.getTitle().toString());
        assertEquals(View.INVISIBLE, activity.toolbarButton.getVisibility());
        // A finished live page restores the app title and shows the button. A finished free home
        // page hides the button again.
        client.onPageFinished(activity.webView, live);
        assertEquals(app.getString(R.string.app_title), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.toolbarButton.getVisibility());
        client.onPageFinished(activity.webView, activity.freeHomeUrl);
        assertEquals(View.INVISIBLE, activity.toolbarButton.getVisibility());

        // Separate WebViews give each case its own history flags, since the client clears the
        // history of the view passed in.
        WebView complete = new WebView(activity);
        complete.loadUrl(url(R.string.purchase_complete_url));
        // Finishing the purchase-complete page clears that view's history.
        client.onPageFinished(complete, complete.getUrl());
        assertTrue(shadowOf(complete).wasClearHistoryCalled());

        WebView plain = new WebView(activity);
        plain.loadUrl(activity.freeHomeUrl);
        client.onPageFinished(plain, plain.getUrl());
        assertFalse(shadowOf(plain).wasClearHistoryCalled());
        // With expiredNotified set, finishing the free home page clears history and resets the
        // flag, so this happens only once.
        activity.expiredNotified = true;
        client.onPageFinished(plain, plain.getUrl());
        assertTrue(shadowOf(plain).wasClearHistoryCalled());
        assertFalse(activity.expiredNotified);

        // A load error makes the client load the bundled error page from the app's assets.
        client.onReceivedError(activity.webView, -2, "offline", live);
        assertEquals("file:///android_asset/error.html", loadedUrl());
    }

    @Test
    public void backKeyGoesBackWithTheRightUserAgentOrAsksToExit() throws Exception {
        storeAccount("reader", "0");
        launch();
        shadowOf(activity.webView).setCanGoBack(false);
        // With no history, onKeyDown returns false and shows the exit question instead of
        // navigating.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("アプリを終了しますか?", dialogMessage());

        // History ends with the board page followed by the free home. Going back lands on the
        // board page, so the user agent must switch to the plain one.
        shadowOf(activity.webView).pushEntryToHistory(app.getString(R.string.board_domain) + "/1.html");
        shadowOf(activity.webView).pushEntryToHistory(activity.freeHomeUrl);
        shadowOf(activity.webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertEquals(activity.userAgent, userAgent());
    }

    @Test
    public void reloadButtonReloadsAndShowsItsTouch() throws Exception {
        storeAccount("reader", "0");
        launch();
        activity.toolbarButton.performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // Pressing down shows the image at full alpha, 255. Lifting dims it to 128, about half.
        activity.toolbarButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(255, activity.toolbarButton.getImageAlpha());
        activity.toolbarButton.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(128, activity.toolbarButton.getImageAlpha());
    }

    @Test
    public void deepLinksOpenTheirPages() throws Exception {
        storeAccount("reader", "0");
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("hvdaily://topics_free.html")));
        String domain = app.getString(R.string.home_domain);
        assertEquals(domain + "/topics_free.html", loadedUrl());
        assertNull(activity.getIntent().getData());

        // A link delivered to the running activity through onNewIntent is routed the same way.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hvdaily://news_free.html")));
        assertEquals(domain + "/news_free.html", loadedUrl());
    }

    @Test
    public void restartAfterTheIntervalRestoresAgain() throws Exception {
        storeAccount("reader", "0");
        launch();
        assertEquals("0", activity.purchaseInfo.memberStatus);
        // The new purchase ends well in the future, so the restored status should be paying.
        serverPurchase("reader", "GPA.3", "20261201000000", "20990101000000");
        // Pausing, stopping and restarting makes the activity restore purchases again, picking up
        // the server record, switching memberStatus to "1" and loading the full home page.
        controller.pause().stop().restart();
        assertEquals("1", activity.purchaseInfo.memberStatus);
        assertEquals(activity.homeUrl, loadedUrl());
    }
}
