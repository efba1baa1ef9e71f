package com.telronor.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the WebView's engine, which Robolectric lacks: the view is measured and laid out, a loaded URL
 * finishes (the WebViewClient hears onPageFinished), localStorage is kept per origin, and scripts given to
 * evaluateJavascript run in Mozilla Rhino, answering with the JSON encoding of their result.
 */
@Implements(WebView.class)
public class ShadowScriptedWebView extends ShadowWebView {
    // Kept per application, as a WebView keeps it in the app's data; each test has its own.
    private static final Map<Object, Map<String, Map<String, String>>> STORAGE = new WeakHashMap<>();

    @RealObject
    private WebView realWebView;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** The localStorage of an origin such as "file://" or "https://localhost". */
    public static synchronized Map<String, String> localStorage(String origin) {
        return STORAGE.computeIfAbsent(RuntimeEnvironment.getApplication(), key -> new HashMap<>())
                .computeIfAbsent(origin, key -> new HashMap<>());
    }

    private static String origin(String url) {
        Uri uri = Uri.parse(url);
        String origin = uri.getScheme() + "://" + (uri.getHost() == null ? "" : uri.getHost());
        return uri.getPort() == -1 ? origin : origin + ":" + uri.getPort();
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null && url.equals(getUrl())) client.onPageFinished(realWebView, url);
        });
    }

    /** The engine sizes the view as a plain view is sized: to what its parent allows. */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, realWebView, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
    }

    /** ... and laid out as a plain view is. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(PlainView.class, realWebView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface PlainView {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String result = run(script, localStorage(origin(getUrl())));
        if (callback != null) main.post(() -> callback.onReceiveValue(result));
    }

    private static String run(String script, Map<String, String> storage) {
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            context.getWrapFactory().setJavaPrimitiveWrap(false);
            Scriptable scope = context.initStandardObjects();
            ScriptableObject.putProperty(scope, "localStorage", Context.javaToJS(new Storage(storage), scope));
            Object value = context.evaluateString(scope, script, "evaluateJavascript", 1, null);
            Object json = NativeJSON.stringify(context, scope, value, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RuntimeException error) {
            return "null";
        } finally {
            Context.exit();
        }
    }

    /** The Web Storage calls that scripts make, on one origin's map. */
    public static final class Storage {
        private final Map<String, String> items;

        Storage(Map<String, String> items) {
            this.items = items;
        }

        public String getItem(String key) {
            synchronized (ShadowScriptedWebView.class) {
                return items.get(key);
            }
        }

        public void setItem(String key, String value) {
            synchronized (ShadowScriptedWebView.class) {
                items.put(key, value);
            }
        }

        public void removeItem(String key) {
            synchronized (ShadowScriptedWebView.class) {
                items.remove(key);
            }
        }
    }
}
