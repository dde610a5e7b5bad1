/*
 * Hosts a single-page game in a WebView, serves it from the app's assets under a local https host,
 * and bridges it to Android for saves, haptics, connectivity checks, back handling, sharing and
 * incoming duel links. startGame builds the WebView, and its client serves asset files with a
 * content policy. The client blocks other loads except requests to one signalling host, and marks
 * the game ready when the page finishes. Duel codes from view intents wait in pendingDuelCode
 * until the activity is resumed and the page is ready, and are then passed to page script once.
 * The page calls back through the AndroidGame bridge, which posts its UI work to the main thread.
 * destroyGame tears down the WebView along with its share and back state, and a null or replaced
 * game field turns late callbacks into no-ops.
 */
package com.norrovik.frutinhas;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.chooser.ChooserResult;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameActivity extends Activity {
    private static final String STATE_DUEL_CODE = "pendingDuelCode";
    private static final String LOCAL_HOST = "appassets.androidplatform.net";
    private static final String START_URL = "https://" + LOCAL_HOST + "/";
    /**
     * Matches a path of four digits, each 0 to 7, with an optional trailing slash: /duelo/0427/
     * yields group 1 = "0427", while /duelo/0428 and /duelo/04270 do not match.
     */
    private static final Pattern DUEL_LINK_PATH = Pattern.compile("/duelo/([0-7]{4})/?");
    /**
     * Sent as a header on every asset response. It limits network connections to the local host
     * and to the signalling host's https and secure websocket endpoints, the same host that
     * shouldInterceptRequest lets through.
     */
    private static final String CONTENT_POLICY = "default-src 'self'; style-src 'self' 'unsafe-inline'; "
        + "img-src 'self' blob: data:; media-src 'self' blob:; "
        + "connect-src 'self' https://0.peerjs.com wss://0.peerjs.com; "
        + "frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'";
    private FrameLayout content;
    private WebView game;
    /**
     * True between onResume and onPause, and one of the gates in openPendingDuel.
     */
    private boolean activityResumed;
    /**
     * Set only when the game page finishes loading in the current WebView, and cleared whenever a
     * WebView is built or destroyed.
     */
    private boolean gameReady;
    /**
     * A four-digit code waiting to be opened. It survives recreation through the saved-state
     * bundle and is cleared just before it is sent to the page.
     */
    private String pendingDuelCode;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Only a fresh start reads the launch intent. After recreation the saved code is restored
        // instead, so a link already opened is not opened again from the same intent.
        if (state == null) {
            receiveDuelLink(getIntent());
        } else {
            pendingDuelCode = state.getString(STATE_DUEL_CODE);
        }
        content = new FrameLayout(this);
        content.setBackgroundColor(getColor(R.color.game_background));
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            // Below API 30 the padding is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });
        setContentView(content);
        startGame();
    }

    private void startGame() {
        // Removes the retry button left by a crashed renderer before the new WebView is added.
        content.removeAllViews();
        gameReady = false;

        game = new WebView(this);
        game.setBackgroundColor(getColor(R.color.game_background));
        WebSettings settings = game.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Exposes GameBridge to page script as window.AndroidGame. Its methods are called on a
        // background thread, not the main thread.
        game.addJavascriptInterface(new GameBridge(), "AndroidGame");
        // Remote debugging is turned on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        game.setWebChromeClient(new WebChromeClient());
        game.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Comparing with game ignores late callbacks from a WebView that has been
                // destroyed or replaced.
                if (game == view && isGamePage(Uri.parse(url))) {
                    // Duel links open only once the game page has loaded.
                    gameReady = true;
                    openPendingDuel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only the game page may load in the main frame.
                return !request.isForMainFrame() || !isGamePage(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Local GETs are answered from assets. A non-GET to the local host falls through
                // to the check below and gets a 403.
                if (isLocal(url) && "GET".equals(request.getMethod())) {
                    return serveAsset(url);
                }
                // Returning null further down lets the WebView fetch the request itself, which
                // happens only for https subresources on the signalling host. Everything else,
                // including any main-frame load, gets a 403 with no body.
                if (request.isForMainFrame() || !"https".equals(url.getScheme())
                    || !"0.peerjs.com".equals(url.getEncodedAuthority())) {
                    // The static game must not be able to load a third-party browser page.
                    return responseError(403, "Forbidden");
                }
                return null;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView the crash was handled, so the app process is
                // not killed. The dead WebView is destroyed and a fresh one is built only when the
                // user taps retry.
                destroyGame();
                Button retry = new Button(GameActivity.this);
                retry.setText(R.string.retry);
                retry.setOnClickListener(button -> startGame());
                content.addView(retry, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
                return true;
            }
        });
        content.addView(game, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        game.loadUrl(START_URL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later duel link replaces any link not yet opened.
        receiveDuelLink(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves null when no code is waiting, and null is restored in that case.
        state.putString(STATE_DUEL_CODE, pendingDuelCode);
    }

    private void receiveDuelLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        Uri link = intent.getData();
        // Accepts only http or https links to the duel host. Opaque URIs are rejected before any
        // path is read.
        if (link == null || !link.isHierarchical()
            || !"play.example".equals(link.getEncodedAuthority())
            || (!"https".equals(link.getScheme()) && !"http".equals(link.getScheme()))) {
            return;
        }
        String path = link.getEncodedPath();
        if (path == null) {
            return;
        }
        Matcher duel = DUEL_LINK_PATH.matcher(path);
        if (duel.matches()) {
            // Replaces any earlier waiting code. If the page is not ready or the activity is
            // paused, the code stays pending for onPageFinished or onResume.
            pendingDuelCode = duel.group(1);
            openPendingDuel();
        }
    }

    private void openPendingDuel() {
        if (!activityResumed || !gameReady || game == null || pendingDuelCode == null) {
            return;
        }
        // The code is cleared before the script runs, so each code is sent at most once even if
        // openPendingDuel is called again.
        String code = pendingDuelCode;
        pendingDuelCode = null;
        // quote produces an escaped string literal. The optional call does nothing if the page has
        // not defined the handler.
        game.evaluateJavascript(
            "window.FrutinhasAndroidOpenDuel?.(" + JSONObject.quote(code) + ")",
            null);
    }

    private static boolean isLocal(Uri url) {
        return "https".equals(url.getScheme())
            && LOCAL_HOST.equals(url.getEncodedAuthority());
    }

    private static boolean isGamePage(Uri url) {
        // Both / and /index.html count as the game page, and a query string does not change the
        // path compared.
        return isLocal(url)
            && ("/".equals(url.getPath()) || "/index.html".equals(url.getPath()));
    }

    private WebResourceResponse serveAsset(Uri url) {
        String path = url.getPath();
        if (path == null || !path.startsWith("/")) {
            return responseError(404, "Not Found");
        }
        // Example: /img/apple.png becomes img/apple.png, which splits into img and apple.png. With
        // limit -1 empty segments are kept, so /img/ or /img//a.png yields an empty part that
        // fails the pattern and returns 404, as do . and .. segments.
        String name = "/".equals(path) ? "index.html" : path.substring(1);
        for (String part : name.split("/", -1)) {
            if (!part.matches("[a-zA-Z0-9_@.-]+") || ".".equals(part) || "..".equals(part)) {
                return responseError(404, "Not Found");
            }
        }

        String mime = mimeType(name);
        // Only text types get a UTF-8 encoding, and binary types such as image/png pass null.
        boolean text = mime.startsWith("text/") || mime.equals("application/javascript")
            || mime.equals("application/json");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Security-Policy", CONTENT_POLICY);
        headers.put("X-Content-Type-Options", "nosniff");
        try {
            // The opened asset stream is handed to the WebView to read. A missing asset throws
            // IOException, which becomes a 404.
            return new WebResourceResponse(
                mime,
                text ? "UTF-8" : null,
                200,
                "OK",
                headers,
                getAssets().open(name));
        } catch (IOException ignored) {
            return responseError(404, "Not Found");
        }
    }

    private static String mimeType(String name) {
        // With no dot, lastIndexOf returns -1 and the whole name becomes the extension, which
        // usually falls to the default. For app.min.js only js is used.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "css": return "text/css";
            case "html": return "text/html";
            case "js": return "application/javascript";
            case "json": return "application/json";
            case "mp3": return "audio/mpeg";
            case "png": return "image/png";
            case "svg": return "image/svg+xml";
            case "webp": return "image/webp";
            case "woff2": return "font/woff2";
            default: return "application/octet-stream";
        }
    }

    private static WebResourceResponse responseError(int status, String reason) {
        return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            status,
            reason,
            Collections.emptyMap(),
            null);
    }

    /**
     * Routes the back key to the page only while the game has enabled its back handler.
     */
    @Override
    public void onBackPressed() {
        if (backEnabled) {
            handleBack();
        } else {
            super.onBackPressed();
        }
    }

    private boolean backEnabled;
    private boolean backPending;
    private BroadcastReceiver shareReceiver;
    private PendingIntent shareCallback;
    private Runnable unregisterBack;

    /**
     * unregisterBack doubles as the registered flag. Enabling twice registers once, and disabling
     * runs the stored unregister action and drops it.
     */
    private void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
        // Intercept back only while the game asks for it.
        if (!enabled && unregisterBack != null) {
            unregisterBack.run();
            unregisterBack = null;
        } else if (enabled && unregisterBack == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ provides a gesture callback; older versions keep the key fallback.
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            // The method reference is kept in callback so that the same instance can be
            // unregistered later.
            OnBackInvokedCallback callback = this::handleBack;
            dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback);
            unregisterBack = () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }

    private void handleBack() {
        // Ignores repeated presses while the page is still answering an earlier one.
        if (backPending) {
            return;
        }
        WebView current = game;
        if (current == null) {
            finishAfterTransition();
            return;
        }

        backPending = true;
        // The result is JSON text, so it is the string true only when the page handler returned
        // exactly true; false, undefined or a missing handler finishes the activity. The check
        // against the captured WebView skips finishing if the game was destroyed or rebuilt in the
        // meantime.
        current.evaluateJavascript(
            "window.FrutinhasAndroidBack?.() === true",
            result -> {
                backPending = false;
                if (game == current && !"true".equals(result)) {
                    finishAfterTransition();
                }
            });
    }

    @Override
    protected void onPause() {
        // Cleared before the WebView pauses, so no duel opens while the activity is paused.
        activityResumed = false;
        if (game != null) {
            game.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        if (game != null) {
            game.onResume();
        }
        // Opens a link that arrived during launch or while the activity was paused, provided the
        // page has loaded.
        openPendingDuel();
    }

    @Override
    protected void onDestroy() {
        destroyGame();
        super.onDestroy();
    }

    /**
     * Order matters: share and back state are dropped while game is still set. Setting game to
     * null then makes bridge calls, pending share results and back replies from the old WebView do
     * nothing.
     */
    private void destroyGame() {
        if (game == null) {
            return;
        }
        gameReady = false;
        clearShareCallback();
        setBackEnabled(false);
        backPending = false;
        content.removeView(game);
        game.destroy();
        game = null;
    }

    private final class GameBridge {
        /**
         * Saves are keyed by edition name in private app preferences.
         */
        private final SharedPreferences soloSaves =
            getSharedPreferences("solo-saves", MODE_PRIVATE);

        /**
         * Computed once, when the bridge is built.
         */
        private final boolean useLongPressHaptics = needsLongPressHaptics();

        private boolean isSaveEdition(String edition) {
            if (edition == null) {
                return false;
            }
            switch (edition) {
                case "orchard":
                case "classic":
                case "tropical":
                case "sweets":
                case "plush":
                    return true;
                default:
                    return false;
            }
        }

        @JavascriptInterface
        public String readSoloSave(String edition) {
            return isSaveEdition(edition) ? soloSaves.getString(edition, null) : null;
        }

        @JavascriptInterface
        public boolean writeSoloSave(String edition, String json) {
            // The limit is 262,144 characters (256 × 1024). An empty string is stored as is
            // without parsing. Anything else must parse as a JSON object, not an array or a bare
            // value.
            if (!isSaveEdition(edition) || json == null || json.length() > 262_144) {
                return false;
            }
            if (!json.isEmpty()) {
                try {
                    new JSONObject(json);
                } catch (JSONException invalid) {
                    return false;
                }
            }
            // commit writes synchronously and reports whether the write succeeded, and that result
            // goes back to the page.
            return soloSaves.edit().putString(edition, json).commit();
        }

        @JavascriptInterface
        public void haptic(boolean hold) {
            runOnUiThread(() -> {
                // Skipped when the game is gone or the window lacks focus.
                if (game == null || !game.hasWindowFocus()) {
                    return;
                }
                // Long press is used when click effects are unsupported,
                // or for a hold below API 30.
                int effect = HapticFeedbackConstants.LONG_PRESS;
                // Without the fallback, a tap gives CLOCK_TICK, and a hold gives CONFIRM on API 30
                // and above. With the fallback, taps and holds both give LONG_PRESS.
                if (!useLongPressHaptics) {
                    if (hold) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            effect = HapticFeedbackConstants.CONFIRM;
                        }
                    } else {
                        effect = HapticFeedbackConstants.CLOCK_TICK;
                    }
                }
                game.performHapticFeedback(effect);
            });
        }

        @JavascriptInterface
        public boolean hasInternetConnection() {
            // The active network counts only if it offers internet and the system has validated
            // that access, so a network without working access reports false.
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            Network network = manager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }

        @JavascriptInterface
        public void setBackHandlerEnabled(boolean enabled) {
            // Posted to the main thread, where the back dispatcher and fields are used, and
            // dropped if the game is gone.
            runOnUiThread(() -> {
                if (game != null) {
                    setBackEnabled(enabled);
                }
            });
        }

        @JavascriptInterface
        public void shareLink(String text, String url, int id) {
            // The page-supplied id is echoed back in the later result callback so the page can
            // match it.
            runOnUiThread(() -> openShare(text, url, id));
        }
    }

    private void clearShareCallback() {
        if (shareCallback != null) {
            // Cancelling the PendingIntent means a late chooser callback for the old share cannot
            // be sent. Unregistering stops its receiver.
            shareCallback.cancel();
            shareCallback = null;
        }
        if (shareReceiver != null) {
            unregisterReceiver(shareReceiver);
            shareReceiver = null;
        }
    }

    private void reportShare(WebView owner, int id, int result) {
        // Drops results meant for a WebView that was destroyed or replaced.
        if (owner != null && owner == game) {
            owner.evaluateJavascript(
                "window.FrutinhasAndroidShareResult?.(" + id + "," + result + ")",
                null);
        }
    }

    private void openShare(String text, String rawUrl, int id) {
        WebView owner = game;
        if (owner == null) {
            return;
        }
        Uri link = rawUrl == null ? null : Uri.parse(rawUrl);
        // Rejections report -1 at once: no window focus, missing text or text over 300 characters,
        // a link over 150 characters, or a link that is not https to the duel host.
        if (!owner.hasWindowFocus() || text == null || text.length() > 300
            || link == null || rawUrl.length() > 150 || !"https".equals(link.getScheme())
            || !"play.example".equals(link.getEncodedAuthority())) {
            reportShare(owner, id, -1);
            return;
        }

        // Only one share is outstanding at a time. Starting a new one cancels the previous
        // callback, so the earlier share never reports.
        clearShareCallback();
        // A random action for each share keeps a stale broadcast from matching the new receiver.
        String action = getPackageName() + ".SHARE_RESULT." + UUID.randomUUID();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // Both checks drop broadcasts for a share that has already been replaced or
                // cleared.
                if (shareReceiver != this || !action.equals(result.getAction())) {
                    return;
                }
                // 1 when a share target was chosen, 0 otherwise.
                int shareResult = result.hasExtra(Intent.EXTRA_CHOSEN_COMPONENT) ? 1 : 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    // Copying the link also counts as a share.
                    ChooserResult chooserResult = result.getParcelableExtra(
                        Intent.EXTRA_CHOOSER_RESULT, ChooserResult.class);
                    if (chooserResult != null) {
                        shareResult = chooserResult.getType()
                            == ChooserResult.CHOOSER_RESULT_SELECTED_COMPONENT
                            || chooserResult.getType()
                                == ChooserResult.CHOOSER_RESULT_COPY
                            ? 1
                            : 0;
                    }
                }
                // Clears before reporting, so the one-shot callback and receiver are released
                // once.
                clearShareCallback();
                reportShare(owner, id, shareResult);
            }
        };
        IntentFilter resultFilter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, resultFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, resultFilter);
        }
        shareReceiver = receiver;
        // One-shot, so the callback fires at most once. It is mutable from API 31 because the
        // chooser adds its result extras to the intent.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        shareCallback = PendingIntent.getBroadcast(
            this,
            0,
            new Intent(action).setPackage(getPackageName()),
            flags);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // Text and link are sent as one plain-text message on separate lines.
        send.putExtra(Intent.EXTRA_TEXT, text + "\n" + rawUrl);
        try {
            startActivity(
                Intent.createChooser(send, null, shareCallback.getIntentSender()));
        } catch (ActivityNotFoundException | SecurityException noShareTarget) {
            // If no chooser can start, the callback is released and -1 is reported.
            clearShareCallback();
            reportShare(owner, id, -1);
        }
    }

    private boolean needsLongPressHaptics() {
        // areEffectsSupported exists only from API 30, so older devices never take the fallback;
        // haptic then uses LONG_PRESS for holds and CLOCK_TICK for taps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        Vibrator vibrator = getSystemService(Vibrator.class);
        // Only an explicit NO triggers the fallback, and an UNKNOWN answer keeps the click-style
        // effects.
        return vibrator != null
            && vibrator.hasVibrator()
            && vibrator.areEffectsSupported(VibrationEffect.EFFECT_CLICK)[0]
                == Vibrator.VIBRATION_EFFECT_SUPPORT_NO;
    }
}
