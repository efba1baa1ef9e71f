package com.telronor.session;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class TelroNorSession extends CordovaPlugin {
  private static final String PREFERENCES = "telronor_session_migration";
  private static final String COMPLETED = "file_origin_auth_v1";
  private static final String LEGACY_URL = "file:///android_asset/telronor-session.html";
  /**
   * Deadline in milliseconds for load, read and write; it is removed before the flag commit, so
   * the commit itself is not timed.
   */
  private static final long TIMEOUT_MS = 10000;
  /**
   * Used for the completeness check in Java, while both scripts list the same three names inline,
   * so the two lists must change together.
   */
  private static final String[] AUTH_KEYS = {"wgtoken", "wgsession", "login"};

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Non-null only while a run is pending, and read and written only on the main looper, since
   * every entry point posts there.
   */
  private Migration current;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callback) {
    // Returning false for other actions lets Cordova report them as unknown, and the work is
    // posted because WebView objects must be used on the UI thread.
    if (!"migrate".equals(action)) return false;
    main.post(() -> begin(callback));
    return true;
  }

  private void begin(CallbackContext callback) {
    if (!isMainOrigin()) {
      callback.error("MIGRATION_ORIGIN_INVALID");
      return;
    }
    // A second call made while one runs is rejected, not queued.
    if (current != null) {
      callback.error("MIGRATION_IN_PROGRESS");
      return;
    }
    SharedPreferences preferences;
    try {
      preferences = cordova.getActivity().getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
      // Once the flag is set, later calls succeed at once with migrated false and touch neither
      // storage.
      if (preferences.getBoolean(COMPLETED, false)) {
        callback.success(result(false));
        return;
      }
    } catch (RuntimeException error) {
      callback.error("MIGRATION_STATE_UNAVAILABLE");
      return;
    }

    Migration migration = new Migration(callback, preferences);
    current = migration;
    // The timer is armed before the WebView is built, so a page that never finishes loading still
    // ends the run.
    main.postDelayed(migration.timeout, TIMEOUT_MS);
    try {
      // Hidden WebView on the old file:// origin, used only to read its localStorage.
      migration.legacy = new WebView(cordova.getActivity());
      WebSettings settings = migration.legacy.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
      settings.setBlockNetworkLoads(true);
      settings.setLoadsImagesAutomatically(false);
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setJavaScriptCanOpenWindowsAutomatically(false);
      settings.setSupportMultipleWindows(false);
      migration.legacy.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          return true;
        }

        // Every subresource request is answered with an empty 403.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
          return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                  Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          // onPageFinished can fire more than once, so reading stops a second evaluation, and the
          // URL check ignores any other page.
          if (current != migration || migration.reading || !LEGACY_URL.equals(url)) return;
          migration.reading = true;
          try {
            readLegacy(migration);
          } catch (RuntimeException error) {
            fail(migration, "LEGACY_STORAGE_UNAVAILABLE");
          }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          // Subresource errors, including the 403s above, are ignored, and only a main-frame
          // failure ends the run.
          if (request.isForMainFrame()) fail(migration, "LEGACY_STORAGE_UNAVAILABLE");
        }
      });
      migration.legacy.loadUrl(LEGACY_URL);
    } catch (RuntimeException error) {
      fail(migration, "LEGACY_STORAGE_UNAVAILABLE");
    }
  }

  private void readLegacy(Migration migration) {
    // Missing keys come back as null, and a localStorage that throws yields ok false.
    migration.legacy.evaluateJavascript("(function(){try{var auth={};['wgtoken','wgsession','login'].forEach(function(key){auth[key]=localStorage.getItem(key);});return JSON.stringify({ok:true,auth:auth});}catch(error){return JSON.stringify({ok:false});}})()", json -> {
      if (current != migration) return;
      try {
        JSONObject response = fromJavascript(json);
        if (!response.optBoolean("ok", false)) {
          fail(migration, "LEGACY_STORAGE_UNAVAILABLE");
          return;
        }
        JSONObject auth = response.getJSONObject("auth");
        // Only a session with every key present and non-empty is carried over.
        boolean complete = true;
        for (String key : AUTH_KEYS) {
          Object value = auth.opt(key);
          // For example, auth {"wgtoken":"a","wgsession":"","login":"b"} gives complete false
          // because wgsession is empty, so writeCurrent receives null and the run only records
          // completion.
          if (!(value instanceof String) || ((String) value).isEmpty()) complete = false;
        }
        // The legacy view is destroyed before the write, so it is gone whatever the write's
        // outcome.
        destroyLegacy(migration);
        writeCurrent(migration, complete ? auth : null);
      } catch (JSONException | RuntimeException error) {
        fail(migration, "LEGACY_STORAGE_UNAVAILABLE");
      }
    });
  }

  private void writeCurrent(Migration migration, JSONObject auth) {
    // Checked again because the main page may have navigated while the legacy read was running.
    if (!isMainOrigin()) {
      fail(migration, "MIGRATION_ORIGIN_INVALID");
      return;
    }
    // Writes the keys unless a session already exists, rolling back on a failed write.
    StringBuilder script = new StringBuilder();
    script.append("(function(auth){")
            .append("var keys=['wgtoken','wgsession','login'];")
            .append("var before={};")
            .append("try{")
            .append("for(var i=0;i<keys.length;i++){var key=keys[i];before[key]=localStorage.getItem(key);if(before[key]!==null&&before[key]!=='')return JSON.stringify({ok:true,migrated:false});}")
            .append("if(!auth)return JSON.stringify({ok:true,migrated:false});")
            .append("try{keys.forEach(function(key){localStorage.setItem(key,auth[key]);});keys.forEach(function(key){if(localStorage.getItem(key)!==auth[key])throw new Error('write');});}catch(error){")
            .append("keys.forEach(function(key){try{if(before[key]===null)localStorage.removeItem(key);else localStorage.setItem(key,before[key]);}catch(ignored){}});")
            .append("return JSON.stringify({ok:false});")
            .append("}")
            .append("return JSON.stringify({ok:true,migrated:true});")
            .append("}catch(error){return JSON.stringify({ok:false});}")
            .append("})(").append(auth == null ? "null" : auth.toString()).append(")");
    webView.getEngine().evaluateJavascript(script.toString(), json -> {
      if (current != migration) return;
      try {
        JSONObject response = fromJavascript(json);
        if (!response.optBoolean("ok", false)) {
          fail(migration, "SESSION_STORAGE_UNAVAILABLE");
          return;
        }
        final boolean migrated = response.optBoolean("migrated", false);
        // The timer is cancelled before the disk commit, so a slow commit cannot turn a finished
        // write into a timeout.
        main.removeCallbacks(migration.timeout);
        cordova.getThreadPool().execute(() -> {
          boolean committed = false;
          try {
            // commit writes synchronously, hence the thread pool, and its boolean result alone
            // decides success.
            committed = migration.preferences.edit().putBoolean(COMPLETED, true).commit();
          } catch (RuntimeException ignored) {}
          boolean finalCommitted = committed;
          main.post(() -> {
            // A reset during the commit drops the result here, even though the flag may already be
            // saved.
            if (current != migration) return;
            if (finalCommitted) {
              current = null;
              migration.callback.success(result(migrated));
            } else {
              fail(migration, "MIGRATION_STATE_UNAVAILABLE");
            }
          });
        });
      } catch (JSONException | RuntimeException error) {
        fail(migration, "SESSION_STORAGE_UNAVAILABLE");
      }
    });
  }

  private boolean isMainOrigin() {
    String url = webView.getUrl();
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    return "https".equals(uri.getScheme()) && "localhost".equals(uri.getHost()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  // evaluateJavascript hands back the JSON-encoded string returned by the script.
  private JSONObject fromJavascript(String json) throws JSONException {
    // A script returning '{"ok":true}' arrives as a JSON string literal; the first parse yields
    // that string and the second yields the object, while a null or non-string result throws.
    Object value = new JSONTokener(json == null ? "null" : json).nextValue();
    if (!(value instanceof String)) throw new JSONException("Invalid storage response");
    return new JSONObject((String) value);
  }

  private JSONObject result(boolean migrated) {
    JSONObject result = new JSONObject();
    try {
      result.put("migrated", migrated);
    } catch (JSONException ignored) {}
    return result;
  }

  private void destroyLegacy(Migration migration) {
    if (migration.legacy != null) {
      migration.legacy.stopLoading();
      migration.legacy.destroy();
      // Clearing the reference makes repeated calls a no-op.
      migration.legacy = null;
    }
  }

  private void fail(Migration migration, String reason) {
    // Only the first failure of a run reaches the callback, and failures after success or
    // cancellation are ignored.
    if (current != migration) return;
    current = null;
    main.removeCallbacks(migration.timeout);
    destroyLegacy(migration);
    migration.callback.error(reason);
  }

  @Override
  public void onReset() {
    // Posted so that current is read on the main thread; onDestroy reuses this path.
    main.post(() -> {
      Migration migration = current;
      if (migration != null) fail(migration, "MIGRATION_CANCELLED");
    });
  }

  @Override
  public void onDestroy() {
    onReset();
  }

  private final class Migration {
    final CallbackContext callback;
    final SharedPreferences preferences;
    /**
     * Bound to this run, so fail ignores it once the run has ended.
     */
    final Runnable timeout = () -> fail(this, "MIGRATION_TIMEOUT");
    WebView legacy;
    /**
     * Set once the legacy read has started.
     */
    boolean reading;

    Migration(CallbackContext callback, SharedPreferences preferences) {
      this.callback = callback;
      this.preferences = preferences;
    }
  }
}
