/*
 * Launches GameActivity under Robolectric and plays the WebView's part, since that WebView loads
 * nothing. start runs the lifecycle, game finds the shown WebView, and request builds requests to
 * feed the activity's WebViewClient. Run on its own, the start test intercepts the main page,
 * prints its status, headers and body, then fires onPageFinished and prints the script this
 * causes. GameActivityTest reuses the static helpers.
 */
package com.norrovik.frutinhas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts GameActivity as Android does, from the launcher or from -Dlink, and plays the WebView's
 * part, since Robolectric's WebView loads nothing: mvn -q test -Dtest=Launch [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws IOException {
        // With -Dlink the intent is a VIEW intent, as a tapped link sends; without it, a launcher
        // MAIN intent.
        String link = System.getProperty("link");
        Intent intent = link == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        WebView game = game(start(intent).get());
        String url = shadowOf(game).getLastLoadedUrl();
        WebViewClient client = shadowOf(game).getWebViewClient();
        // Requests the loaded URL as a main-frame GET, just as the WebView would; a null response
        // would throw below.
        WebResourceResponse page = client.shouldInterceptRequest(game, request(url, true, "GET"));
        System.out.println("GET " + url);
        System.out.println(page.getStatusCode() + " " + page.getReasonPhrase() + " "
            + page.getMimeType() + "; charset=" + page.getEncoding());
        page.getResponseHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
        System.out.println();
        // The whole body stream is read and decoded as UTF-8 for printing.
        System.out.println(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        // onPageFinished comes last, so a script queued by a link shows as evaluated.
        client.onPageFinished(game, url);
        System.out.println("evaluated: " + shadowOf(game).getLastEvaluatedJavascript());
    }

    /** Builds GameActivity for the intent and brings it to resumed and visible, with window focus. */
    static ActivityController<GameActivity> start(Intent intent) {
        // setClass makes the intent explicit, so a bare MAIN or VIEW intent still reaches
        // GameActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), GameActivity.class);
        // setup runs create, start, postCreate, resume and visible; window focus is added
        // separately because haptics check for it.
        return Robolectric.buildActivity(GameActivity.class, intent).setup().windowFocusChanged(true);
    }

    /** The WebView that GameActivity shows, or null while the retry button stands instead. */
    static WebView game(GameActivity activity) {
        // Relies on the content root's first child being a container whose first child is either
        // the WebView or the retry button.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return content.getChildAt(0) instanceof WebView ? (WebView) content.getChildAt(0) : null;
    }

    /** A request as the WebView makes it. */
    static WebResourceRequest request(String url, boolean mainFrame, String method) {
        // Redirect and gesture are always false and headers empty, so the client sees only the
        // URL, the frame and the method.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
