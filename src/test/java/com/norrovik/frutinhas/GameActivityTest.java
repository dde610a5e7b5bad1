/*
 * Drives GameActivity under Robolectric and checks it through the shadow of the WebView it shows.
 * Each test starts the activity with Launch.start and finds the WebView with Launch.game. It then
 * calls the WebViewClient hooks or the AndroidGame bridge directly, and asserts on the last loaded
 * URL, the last evaluated script, haptics, started activities or intercepted responses. No page
 * ever loads, so finishPage stands in for the page finishing. choose delivers a share chooser's
 * result through the IntentSender the activity attached.
 */
package com.norrovik.frutinhas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.service.chooser.ChooserResult;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Base URL the activity loads; requests under it are answered from the packaged assets.
     */
    private static final String GAME = "https://appassets.androidplatform.net/";
    /**
     * A duel link with id 0427 that the activity opens. The variants in
     * duelLinksOpenOnceWhenResumedAndLoaded show which changes make it ignore a link.
     */
    private static final String DUEL = "https://play.example/duelo/0427/";
    /**
     * Expected script for DUEL: the id is passed as a quoted string, and the optional call does
     * nothing if the page lacks the hook.
     */
    private static final String OPEN_DUEL = "window.FrutinhasAndroidOpenDuel?.(\"0427\")";

    /**
     * Launcher-style start; Launch.start also brings the activity to resumed with window focus,
     * which haptics require.
     */
    private static ActivityController<GameActivity> launch() {
        return Launch.start(new Intent(Intent.ACTION_MAIN));
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Robolectric records the client the activity set, so tests call its callbacks directly in
     * place of a real page load.
     */
    private static WebViewClient client(WebView game) {
        return shadowOf(game).getWebViewClient();
    }

    /**
     * Only the latest script is kept, so null means nothing has been evaluated on this WebView
     * yet.
     */
    private static String evaluated(WebView game) {
        return shadowOf(game).getLastEvaluatedJavascript();
    }

    /**
     * The activity holds scripts such as the duel call until this callback arrives.
     */
    private static void finishPage(WebView game) {
        client(game).onPageFinished(game, GAME);
    }

    private static WebResourceResponse intercept(WebView game, String url, boolean mainFrame, String method) {
        return client(game).shouldInterceptRequest(game, Launch.request(url, mainFrame, method));
    }

    /**
     * Only for URLs expected to get a response, since a null response, meaning go to the network,
     * would throw here.
     */
    private static int status(WebView game, String url) {
        return intercept(game, url, false, "GET").getStatusCode();
    }

    /** Calls the AndroidGame bridge as the page does: only methods marked @JavascriptInterface. */
    private static Object bridge(WebView game, String name, Object... args) throws Exception {
        Object bridge = shadowOf(game).getJavascriptInterface("AndroidGame");
        // getMethods also lists inherited public methods; requiring the annotation limits tests to
        // what the page itself can call, and the first match by name wins, so overloads are not
        // told apart.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                // Needed when the bridge's class is not public, since reflective calls then fail
                // even on its public methods.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void launchLoadsTheGameOnTheGameBackground() {
        GameActivity activity = launch().get();
        WebView game = Launch.game(activity);
        int background = activity.getColor(R.color.game_background);
        assertEquals(GAME, shadowOf(game).getLastLoadedUrl());
        assertEquals(background, shadowOf(game).getBackgroundColor());
        // The decor view must carry the same color as the WebView, both taken from
        // R.color.game_background.
        assertEquals(background, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void servesTheGamePageFromTheAssets() {
        WebView game = Launch.game(launch().get());
        // Both the origin root and index.html must yield the page with nosniff and a CSP whose
        // default is the app's own origin.
        for (String url : new String[] {GAME, GAME + "index.html"}) {
            WebResourceResponse page = intercept(game, url, true, "GET");
            assertEquals(200, page.getStatusCode());
            assertEquals("text/html", page.getMimeType());
            assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
            assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        }
    }

    @Test
    public void keepsTheMainFrameOnTheGamePage() {
        WebView game = Launch.game(launch().get());
        // True means the client took over the load: only a main-frame load of the game URL stays
        // in the WebView, while another host, or the game URL in a subframe, is blocked.
        assertFalse(client(game).shouldOverrideUrlLoading(game, Launch.request(GAME, true, "GET")));
        assertTrue(client(game).shouldOverrideUrlLoading(game, Launch.request("https://example.com/", true, "GET")));
        assertTrue(client(game).shouldOverrideUrlLoading(game, Launch.request(GAME, false, "GET")));
    }

    @Test
    public void opensADuelLinkOnceThePageHasFinished() {
        WebView game = Launch.game(Launch.start(link(DUEL)).get());
        // The duel link came with the launch intent, yet nothing runs before the page reports
        // finished.
        assertNull(evaluated(game));
        finishPage(game);
        assertEquals(OPEN_DUEL, evaluated(game));
    }

    @Test
    public void retriesAfterTheRendererDied() {
        GameActivity activity = launch().get();
        WebView dead = Launch.game(activity);
        // Returning true tells the WebView the crash was handled; the dead view must be destroyed
        // and a retry button put in its place.
        assertTrue(client(dead).onRenderProcessGone(dead, null));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The button takes the WebView's slot in the content container, which is why Launch.game
        // returns null meanwhile.
        Button retry = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.retry), retry.getText().toString());
        // The click must build a fresh WebView that loads the game URL again.
        assertTrue(retry.performClick());
        WebView game = Launch.game(activity);
        assertTrue(game != dead);
        assertEquals(GAME, shadowOf(game).getLastLoadedUrl());
    }

    @Test
    public void backAsksThePageAndFinishesUnlessItHandledIt() throws Exception {
        GameActivity activity = launch().get();
        WebView game = Launch.game(activity);
        // Back is sent to the page only after the page enables its handler through the bridge.
        bridge(game, "setBackHandlerEnabled", true);
        activity.onBackPressed();
        assertEquals("window.FrutinhasAndroidBack?.() === true", evaluated(game));
        // The callback receives the script's result as JSON text, so "true" means the page
        // consumed back and the activity stays.
        shadowOf(game).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Any other answer, here "false", finishes the activity.
        shadowOf(game).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soloSavesAreReadBackAlsoByANewActivity() throws Exception {
        WebView game = Launch.game(launch().get());
        assertEquals(true, bridge(game, "writeSoloSave", "tropical", "{\"level\":3}"));
        assertEquals("{\"level\":3}", bridge(game, "readSoloSave", "tropical"));
        // A second activity reads the same save, so saves outlive both the WebView and the
        // activity instance.
        assertEquals("{\"level\":3}", bridge(Launch.game(launch().get()), "readSoloSave", "tropical"));
    }

    @Test
    public void hapticsTickOnATapAndConfirmOnAHold() throws Exception {
        WebView game = Launch.game(launch().get());
        // false stands for a tap and gives CLOCK_TICK; true stands for a hold and gives CONFIRM.
        bridge(game, "haptic", false);
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(game).lastHapticFeedbackPerformed());
        bridge(game, "haptic", true);
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(game).lastHapticFeedbackPerformed());
    }

    @Test
    public void internetNeedsAValidatedNetwork() throws Exception {
        GameActivity activity = launch().get();
        WebView game = Launch.game(activity);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // The shadow keeps this object itself, so capabilities added or removed later are seen
        // without setting it again.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // INTERNET alone reads false; VALIDATED must be added too, and removing INTERNET makes it
        // false again, so both are required.
        assertEquals(false, bridge(game, "hasInternetConnection"));
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals(true, bridge(game, "hasInternetConnection"));
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertEquals(false, bridge(game, "hasInternetConnection"));
    }

    @Test
    public void sharesALinkAndReportsTheChoice() throws Exception {
        GameActivity activity = launch().get();
        WebView game = Launch.game(activity);
        // The last argument is a share id, echoed back in the result script.
        bridge(game, "shareLink", "Joga comigo", DUEL, 7);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // Message and link are joined by a newline into EXTRA_TEXT of the wrapped send intent.
        assertEquals("Joga comigo\n" + DUEL, send.getStringExtra(Intent.EXTRA_TEXT));
        choose(chooser, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("app", "Share")));
        // A chosen component reports 1 for share id 7.
        assertEquals("window.FrutinhasAndroidShareResult?.(7,1)", evaluated(game));
    }

    @Test
    public void assetPathsAreCheckedAndTyped() throws Exception {
        WebView game = Launch.game(launch().get());
        // All are refused: a missing file, a dot-dot segment, a doubled slash and a
        // percent-encoded name, each with the path as the failure message.
        for (String path : new String[] {"missing.js", "x/../index.html", "/index.html", "index%20.html"}) {
            assertEquals(path, 404, status(game, GAME + path));
        }
        assertEquals("UTF-8", intercept(game, GAME, false, "GET").getEncoding());
        // A POST to the asset origin gets 403, not 404, so the method is checked before the path.
        assertEquals(403, intercept(game, GAME, false, "POST").getStatusCode());
        // mimeType is private and static, hence reflection and a null receiver; names without a
        // known extension fall back to octet-stream.
        Method mimeType = GameActivity.class.getDeclaredMethod("mimeType", String.class);
        mimeType.setAccessible(true);
        assertEquals("application/javascript", mimeType.invoke(null, "js/game.js"));
        assertEquals("image/webp", mimeType.invoke(null, "sprites.webp"));
        assertEquals("application/octet-stream", mimeType.invoke(null, "LICENSE"));
    }

    @Test
    public void onlyHttpsToThePeerHostReachesTheNetwork() {
        WebView game = Launch.game(launch().get());
        // A null response lets the WebView fetch for real; only a plain https GET to this exact
        // host with no explicit port gets it.
        assertNull(intercept(game, "https://0.peerjs.com/peerjs/id", false, "GET"));
        // An explicit default port, plain http, another host and the parent domain all get 403.
        for (String url : new String[] {"https://0.peerjs.com:443/peerjs/id", "http://0.peerjs.com/peerjs/id",
            "https://example.com/", "https://peerjs.com/"}) {
            assertEquals(url, 403, status(game, url));
        }
        // Even the allowed host is refused when loaded as the main frame.
        assertEquals(403, intercept(game, "https://0.peerjs.com/", true, "GET").getStatusCode());
    }

    @Test
    public void duelLinksOpenOnceWhenResumedAndLoaded() throws Exception {
        ActivityController<GameActivity> controller = launch();
        WebView game = Launch.game(controller.get());
        // Each link differs from DUEL in host, port, scheme, id or path and is dropped, so
        // finishing the page runs nothing.
        for (String url : new String[] {"https://play.example.org/duelo/0427/", "https://play.example:443/duelo/0427/",
            "ftp://play.example/duelo/0427/", "https://play.example/duelo/0428/", DUEL + "x"}) {
            controller.newIntent(link(url));
        }
        finishPage(game);
        assertNull(evaluated(game));
        // While paused, nothing runs even after the page finishes; on resume only the latest
        // accepted link, id 0001, is opened.
        controller.pause().newIntent(link(DUEL)).newIntent(link("http://play.example/duelo/0001"));
        finishPage(game);
        assertNull(evaluated(game));
        controller.resume();
        assertEquals("window.FrutinhasAndroidOpenDuel?.(\"0001\")", evaluated(game));
        bridge(game, "setBackHandlerEnabled", true);
        controller.get().onBackPressed();
        // A later onPageFinished does not replay the duel, leaving the back query as the last
        // script.
        finishPage(game);
        assertEquals("window.FrutinhasAndroidBack?.() === true", evaluated(game));

        // After a recreate, the launch link still opens once in the new activity.
        controller = Launch.start(link(DUEL)).recreate();
        game = Launch.game(controller.get());
        finishPage(game);
        assertEquals(OPEN_DUEL, evaluated(game));
        // A second recreate does not open it again, so a handled link is used up.
        game = Launch.game(controller.recreate().get());
        finishPage(game);
        assertNull(evaluated(game));
    }

    @Test
    public void savesRefuseUnknownEditionsNonObjectsAndOversizedJson() throws Exception {
        WebView game = Launch.game(launch().get());
        // An unknown edition is refused on write and reads null.
        assertEquals(false, bridge(game, "writeSoloSave", "winter", "{}"));
        assertNull(bridge(game, "readSoloSave", "winter"));
        // classic takes only a JSON object of at most 262144 chars, so an array, broken JSON and
        // 262145 chars fail; plush takes an empty string and reads it back empty.
        assertEquals(false, bridge(game, "writeSoloSave", "classic", "[1]"));
        assertEquals(false, bridge(game, "writeSoloSave", "classic", "{"));
        assertEquals(false, bridge(game, "writeSoloSave", "classic", save(262_145)));
        assertEquals(true, bridge(game, "writeSoloSave", "classic", save(262_144)));
        assertEquals(true, bridge(game, "writeSoloSave", "plush", ""));
        assertEquals("", bridge(game, "readSoloSave", "plush"));
    }

    /**
     * Builds a JSON object of exactly length chars: the eight fixed chars of {"a":""} plus length
     * minus 8 x's, so 262144 gives 262136 x's.
     */
    private static String save(int length) {
        return "{\"a\":\"" + "x".repeat(length - 8) + "\"}";
    }

    @Test
    public void sharesRefuseBadInputAndReportOnlyTheLatestShare() throws Exception {
        ActivityController<GameActivity> controller = launch();
        WebView game = Launch.game(controller.get());
        // Refused in order: a null message, a 301-char message, a link 150 chars longer than DUEL,
        // plain http, a wrong host and a null link.
        String[][] refused = {{null, DUEL}, {"x".repeat(301), DUEL}, {"", DUEL + "x".repeat(150)},
            {"", "http://play.example/duelo/0427/"}, {"", "https://example.com/duelo/0427/"}, {"", null}};
        for (int id = 0; id < refused.length; id++) {
            bridge(game, "shareLink", refused[id][0], refused[id][1], id);
            // Each refusal reports -1 at once under its own id.
            assertEquals("window.FrutinhasAndroidShareResult?.(" + id + ",-1)", evaluated(game));
        }
        // No chooser was started for any refused share.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        bridge(game, "shareLink", "", DUEL, 10);
        Intent first = shadowOf(controller.get()).getNextStartedActivity();
        bridge(game, "shareLink", "", DUEL, 11);
        Intent second = shadowOf(controller.get()).getNextStartedActivity();
        // A newer share makes the first chooser's sender unusable, so only the latest share can
        // report.
        assertThrows(IntentSender.SendIntentException.class, () -> choose(first, new Intent()));
        choose(second, new Intent());
        // An empty result, nothing chosen, reports 0.
        assertEquals("window.FrutinhasAndroidShareResult?.(11,0)", evaluated(game));
        bridge(game, "shareLink", "", DUEL, 12);
        // A copy action reported through ChooserResult counts as shared and gives 1.
        choose(shadowOf(controller.get()).getNextStartedActivity(), new Intent().putExtra(Intent.EXTRA_CHOOSER_RESULT,
            new ChooserResult(ChooserResult.CHOOSER_RESULT_COPY, null, false)));
        assertEquals("window.FrutinhasAndroidShareResult?.(12,1)", evaluated(game));
    }

    @Test
    public void backDropsPressesWhileWaitingAndIsPlainWhenOff() throws Exception {
        GameActivity activity = launch().get();
        WebView game = Launch.game(activity);
        bridge(game, "setBackHandlerEnabled", true);
        activity.onBackPressed();
        ValueCallback<String> answer = shadowOf(game).getLastEvaluatedJavascriptCallback();
        // While a back query is pending, another press evaluates nothing new.
        activity.onBackPressed();
        assertSame(answer, shadowOf(game).getLastEvaluatedJavascriptCallback());
        answer.onReceiveValue("true");
        // Once the page has answered, a press sends a fresh query.
        activity.onBackPressed();
        ValueCallback<String> next = shadowOf(game).getLastEvaluatedJavascriptCallback();
        assertNotSame(answer, next);
        bridge(game, "setBackHandlerEnabled", false);
        // With the handler off, back finishes at once without asking the page, even though the
        // last query was never answered.
        activity.onBackPressed();
        assertSame(next, shadowOf(game).getLastEvaluatedJavascriptCallback());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hapticsNeedWindowFocus() throws Exception {
        WebView game = Launch.game(launch().windowFocusChanged(false).get());
        bridge(game, "haptic", false);
        // Without window focus the bridge performs no haptic.
        assertEquals(-1, shadowOf(game).lastHapticFeedbackPerformed());
    }

    /**
     * Plays the chooser's part: it sends the result through the sender the activity put in the
     * chooser intent. It then idles the main looper, so the receiver has evaluated its script
     * before the test asserts.
     */
    private static void choose(Intent chooser, Intent result) throws Exception {
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
        sender.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
