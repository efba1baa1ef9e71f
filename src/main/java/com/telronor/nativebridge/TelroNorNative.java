/*
 * Cordova plugin that takes JavaScript actions in execute and hands them to the QR preview, call
 * audio, push and camera setup helpers; it handles launch links, file downloads and the app
 * settings screen itself. Most actions are posted to the UI thread, while download work runs on
 * Cordova's thread pool, and every result goes back through the CallbackContext of that call.
 * Launch URLs come from the starting intent in pluginInitialize and from onNewIntent. The
 * launchVersion and reportedLaunchVersion pair decides whether a URL still has to be pushed to the
 * subscriber from onLaunchUrl. Permission results and lifecycle events are passed on to the
 * helpers.
 */
package com.telronor.nativebridge;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Тонкий диспетчер между JavaScript и узкими native-модулями TelroNor.
 * Сам плагин отвечает только за жизненный цикл, ссылки запуска и
 * загрузки. QR, звонки, push и установка камер реализованы отдельно в
 * com.telronor.nativebridge.
 */
public final class TelroNorNative extends CordovaPlugin {
    /**
     * Request code for the camera permission asked by prepareQR; onRequestPermissionResult checks
     * the helpers' own codes first, so this value has to differ from theirs.
     */
    private static final int CAMERA_REQUEST = 2301;
    /**
     * The four helpers are created in pluginInitialize and are null before it runs.
     */
    private QrPreview qr;
    private CallAudio callAudio;
    private PushController push;
    private CameraSetup cameraSetup;
    /**
     * The single kept-alive subscriber from onLaunchUrl; a new subscription replaces it, and
     * onReset clears it.
     */
    private CallbackContext launchCallback;
    /**
     * Non-null while a camera permission dialog started by prepareQR is pending; while it is set,
     * further prepareQR calls get CAMERA_BUSY.
     */
    private CallbackContext prepareCallback;
    /**
     * Latest accepted launch URL, or null when no intent has matched yet.
     */
    private String launchUrl;
    /**
     * Counts URLs accepted in onNewIntent; the URL from the starting intent keeps version 0.
     */
    private long launchVersion;
    /**
     * Version last delivered to JavaScript, either by publishLaunchUrl or by getLaunchUrl.
     * Example: with no subscriber, one new intent makes launchVersion 1 while this stays 0, so a
     * later onLaunchUrl sees 1 > 0 and publishes.
     */
    private long reportedLaunchVersion;

    @Override
    protected void pluginInitialize() {
        // Фон под камерой берётся из настройки BackgroundColor в config.xml.
        qr = new QrPreview( cordova.getActivity(), webView, preferences.getInteger( "BackgroundColor", Color.WHITE ) );
        // The call, push and camera setup helpers get the plugin itself as well as the Cordova
        // interface.
        callAudio = new CallAudio( cordova, this );
        push = new PushController( cordova, this );
        cameraSetup = new CameraSetup( cordova, this );
        // A push intent is resolved by the push helper; any other intent must pass the appLink
        // filter. No version is bumped here, so the starting URL reaches JavaScript through
        // getLaunchUrl rather than through the onLaunchUrl subscription.
        Intent intent = cordova.getActivity().getIntent();
        launchUrl = PushController.isPushIntent( intent ) ? push.handleIntent( intent )
                                                          : appLink( intent );
    }

    @Override
    public boolean execute( final String action, final JSONArray args,
                            final CallbackContext callbackContext ) throws JSONException {
        // Arguments are read here, on the calling thread, before the work is posted, so a missing
        // or mistyped argument throws JSONException from execute instead of reaching a helper.
        // Known actions return true and answer later; unknown ones return false.
        switch ( action ) {
            case "download":
                final JSONObject request = args.getJSONObject( 0 );
                // Cookie lookup and enqueueing a download run off the UI thread.
                cordova.getThreadPool().execute( () -> download( request, callbackContext ) );
                return true;

            case "getDownloadStatus":
                final long downloadId = args.getLong( 0 );
                // The DownloadManager cursor query also runs on the thread pool.
                cordova.getThreadPool().execute( () -> downloadStatus( downloadId, callbackContext ) );
                return true;
            case "prepareQR":
                // Running prepareQR on the UI thread keeps every read and write of prepareCallback
                // on one thread.
                cordova.getActivity().runOnUiThread( () -> prepareQR( callbackContext ) );
                return true;

            case "showQR":
                cordova.getActivity().runOnUiThread( () -> qr.show( callbackContext ) );
                return true;

            case "scanQR":
                cordova.getActivity().runOnUiThread( () -> qr.scan( callbackContext ) );
                return true;

            case "cancelQR":
                cordova.getActivity().runOnUiThread( () -> {
                    qr.cancel();
                    callbackContext.success();
                } );
                return true;

            case "hideQR":
                cordova.getActivity().runOnUiThread( () -> {
                    qr.hide();
                    callbackContext.success();
                } );
                return true;

            case "setFlashlight":
                final boolean enabled = args.getBoolean( 0 );
                cordova.getActivity().runOnUiThread( () -> qr.setFlashlight( enabled, callbackContext ) );
                return true;


            case "getCallCapabilities":
                cordova.getActivity().runOnUiThread( () -> callAudio.capabilities( callbackContext ) );
                return true;

            case "getCallAudioDevices":
                cordova.getActivity().runOnUiThread( () -> callAudio.devices( callbackContext ) );
                return true;

            case "setCallAudioDevice":
                final String device = args.getString( 0 );
                cordova.getActivity().runOnUiThread( () -> callAudio.select( device, callbackContext ) );
                return true;

            case "prepareCall":
                // optJSONObject yields null when the argument is absent or not an object, and
                // prepare then receives null. This local shadows the plugin's preferences field
                // inside this case.
                final JSONObject preferences = args.optJSONObject( 0 );
                cordova.getActivity().runOnUiThread( () -> callAudio.prepare( preferences, callbackContext ) );
                return true;

            case "beginCall":
                cordova.getActivity().runOnUiThread( () -> callAudio.begin( callbackContext ) );
                return true;

            case "endCall":
                // "local" tells the call helper that the JavaScript side ended the call.
                cordova.getActivity().runOnUiThread( () -> callAudio.end( "local", callbackContext ) );
                return true;

            case "onCallEvent":
                cordova.getActivity().runOnUiThread( () -> callAudio.subscribe( callbackContext ) );
                return true;


            case "setScanRegion":
                // An explicit null is passed on as null; any other non-object value throws from
                // getJSONObject.
                final JSONObject region = args.isNull( 0 ) ? null : args.getJSONObject( 0 );
                cordova.getActivity().runOnUiThread( () -> qr.setScanRegion( region, callbackContext ) );
                return true;

            case "requestPushPermission":
                cordova.getActivity().runOnUiThread( () -> push.requestPermission( callbackContext ) );
                return true;

            case "getPushCapabilities":
                cordova.getActivity().runOnUiThread( () -> push.capabilities( callbackContext ) );
                return true;

            case "registerPush":
                cordova.getActivity().runOnUiThread( () -> push.register( true, callbackContext ) );
                return true;

            case "getPushRegistration":
                cordova.getActivity().runOnUiThread( () -> push.register( false, callbackContext ) );
                return true;

            case "unregisterPush":
                cordova.getActivity().runOnUiThread( () -> push.unregister( callbackContext ) );
                return true;

            case "onPushEvent":
                cordova.getActivity().runOnUiThread( () -> push.subscribe( callbackContext ) );
                return true;

            case "onLaunchUrl":
                // The previous subscriber gets a plain NO_RESULT without keepCallback, which lets
                // Cordova drop it. The new one gets NO_RESULT with keepCallback, which keeps its
                // channel open for later URLs.
                cordova.getActivity().runOnUiThread( () -> {
                    if ( launchCallback != null ) {
                        launchCallback.sendPluginResult( new PluginResult( PluginResult.Status.NO_RESULT ) );
                    }
                    launchCallback = callbackContext;
                    PluginResult subscription = new PluginResult( PluginResult.Status.NO_RESULT );
                    subscription.setKeepCallback( true );
                    callbackContext.sendPluginResult( subscription );
                    // Delivers a URL that arrived before this subscription and has not yet been
                    // reported.
                    if ( launchVersion > reportedLaunchVersion ) {
                        publishLaunchUrl();
                    }
                } );
                return true;

            case "getLaunchUrl":
                cordova.getActivity().runOnUiThread( () -> {
                    // Marking the current version as reported stops a later onLaunchUrl from
                    // sending the same URL again.
                    reportedLaunchVersion = launchVersion;
                    callbackContext.success( linkResult() );
                } );
                return true;

            case "getCameraSetupCapabilities":
                cordova.getActivity().runOnUiThread( () -> cameraSetup.capabilities( callbackContext ) );
                return true;

            case "getCameraSetupState":
                cordova.getActivity().runOnUiThread( () -> cameraSetup.state( callbackContext ) );
                return true;

            case "openCameraSetup":
                // Shape checks run synchronously; a bad request is answered through fail, and true
                // is still returned because the action itself exists.
                if ( args.length() != 1 || !( args.opt( 0 ) instanceof JSONObject ) ) {
                    fail( callbackContext, "CAMERA_REQUEST_INVALID", "Нужны параметры подключения к камере" );
                    return true;
                }
                final JSONObject cameraSetupRequest = args.getJSONObject( 0 );
                cordova.getActivity().runOnUiThread( () -> cameraSetup.open( cameraSetupRequest, callbackContext ) );
                return true;

            case "onCameraSetupEvent":
                cordova.getActivity().runOnUiThread( () -> cameraSetup.subscribe( callbackContext ) );
                return true;

            case "cameraSetupRequest":
                // Expects exactly two arguments, a session id string followed by a request object.
                if ( args.length() != 2 || !( args.opt( 0 ) instanceof String )
                        || !( args.opt( 1 ) instanceof JSONObject ) ) {
                    fail( callbackContext, "CAMERA_REQUEST_INVALID",
                            "Нужны сеанс и параметры запроса к камере" );
                    return true;
                }
                final String sessionId = args.getString( 0 );
                final JSONObject cameraRequest = args.getJSONObject( 1 );
                cordova.getActivity().runOnUiThread(
                        () -> cameraSetup.request( sessionId, cameraRequest, callbackContext ) );
                return true;

            case "closeCameraSetup":
                if ( args.length() != 1 || !( args.opt( 0 ) instanceof String ) ) {
                    fail( callbackContext, "CAMERA_REQUEST_INVALID", "Нужен идентификатор сеанса камеры" );
                    return true;
                }
                final String cameraSessionId = args.getString( 0 );
                cordova.getActivity().runOnUiThread(
                        () -> cameraSetup.close( cameraSessionId, callbackContext ) );
                return true;

            case "openAppSettings":
                cordova.getActivity().runOnUiThread( () -> {
                    // Opens the system details screen for this package; success is sent as soon as
                    // the activity is started, not when the user comes back.
                    Intent settings = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse( "package:" + cordova.getActivity().getPackageName() ) );
                    cordova.getActivity().startActivity( settings );
                    callbackContext.success();
                } );
                return true;

            default:
                return false;
        }
    }

    /**
     * A second call while the permission dialog is still open is rejected rather than queued. If
     * the permission is already held, the QR helper prepares at once.
     */
    private void prepareQR( CallbackContext callbackContext ) {
        if ( prepareCallback != null ) {
            fail( callbackContext, "CAMERA_BUSY", "Запрос доступа к камере уже выполняется" );
            return;
        }
        if ( cordova.hasPermission( Manifest.permission.CAMERA ) ) {
            qr.prepare( callbackContext );
            return;
        }
        // Ответ придёт в onRequestPermissionResult; до него новые запросы отклоняются.
        prepareCallback = callbackContext;
        cordova.requestPermission( this, CAMERA_REQUEST, Manifest.permission.CAMERA );
    }

    @Override
    public void onRequestPermissionResult( int requestCode, String[] permissions, int[] results )
            throws JSONException {
        // 2302–2304: запросы разрешений модулей звонков, push и установки камер.
        if ( requestCode == CallAudio.PERMISSION_REQUEST ) {
            callAudio.permissionResult();
            return;
        }
        if ( requestCode == PushController.PERMISSION_REQUEST ) {
            push.permissionResult();
            return;
        }
        if ( requestCode == CameraSetup.PERMISSION_REQUEST ) {
            cameraSetup.permissionResult();
            return;
        }
        if ( requestCode != CAMERA_REQUEST ) {
            return;
        }
        // With no pending prepareQR, for example after a duplicate result, the result is ignored.
        CallbackContext callbackContext = prepareCallback;
        if ( callbackContext == null ) {
            return;
        }
        // Cleared before answering so a new prepareQR can start from within the response.
        prepareCallback = null;
        // An empty results array, as after an interrupted dialog, counts as a refusal.
        if ( results.length > 0 && results[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
            qr.prepare( callbackContext );
            return;
        }
        JSONObject prepared = new JSONObject();
        prepared.put( "authorized", false );
        // After a refusal, a false rationale flag means the system will not show the dialog again,
        // so "denied" marks a refusal the app can no longer reverse by asking.
        prepared.put( "denied",
                !cordova.getActivity().shouldShowRequestPermissionRationale( Manifest.permission.CAMERA ) );
        prepared.put( "restricted", false );
        callbackContext.success( prepared );
    }

    private void download( JSONObject request, CallbackContext callbackContext ) {
        try {
            // A missing url becomes an empty string, which has no scheme and fails the check
            // below.
            Uri uri = Uri.parse( request.optString( "url", "" ) );
            String scheme = uri.getScheme();
            // Accepts only http or https with a host and without user info, so a link such as
            // user:pass@host is refused.
            if ( !( "https".equalsIgnoreCase( scheme ) || "http".equalsIgnoreCase( scheme ) )
                    || uri.getHost() == null || uri.getUserInfo() != null ) {
                fail( callbackContext, "INVALID_DOWNLOAD_URL", "Для скачивания нужна ссылка HTTP или HTTPS" );
                return;
            }

            String mimeType = request.optString( "mimeType", "" );
            String fileName = downloadName( request.optString( "fileName", "" ), mimeType );
            // Files land in the public Downloads folder under a TelroNor subfolder, with a
            // notification that stays after completion.
            DownloadManager.Request download = new DownloadManager.Request( uri )
                    .setTitle( fileName )
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED )
                    .setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS, "TelroNor/" + fileName );
            // With no MIME type given, DownloadManager is left to work it out.
            if ( !mimeType.isEmpty() ) {
                download.setMimeType( mimeType );
            }

            // Системный DownloadManager не видит cookie WebView, поэтому, если
            // заголовок Cookie не передан явно, переносим cookie для этого URL.
            JSONObject headers = request.optJSONObject( "headers" );
            boolean explicitCookie = false;
            if ( headers != null ) {
                Iterator<String> keys = headers.keys();
                while ( keys.hasNext() ) {
                    String name = keys.next();
                    String value = headers.getString( name );
                    // Header names must consist of HTTP token characters, and values may not hold
                    // CR or LF, which would otherwise start a new header line.
                    if ( !name.matches( "[!#$%&'*+.^_`|~0-9A-Za-z-]+" )
                            || value.contains( "\r" ) || value.contains( "\n" ) ) {
                        fail( callbackContext, "INVALID_DOWNLOAD_HEADERS", "Некорректные заголовки скачивания" );
                        return;
                    }
                    // Any casing of Cookie counts as explicit and turns off the WebView cookie
                    // copy below.
                    explicitCookie |= "Cookie".equalsIgnoreCase( name );
                    download.addRequestHeader( name, value );
                }
            }
            if ( !explicitCookie ) {
                String cookie = CookieManager.getInstance().getCookie( uri.toString() );
                if ( cookie != null && !cookie.isEmpty() ) {
                    download.addRequestHeader( "Cookie", cookie );
                }
            }

            DownloadManager manager =
                    (DownloadManager)cordova.getActivity().getSystemService( Context.DOWNLOAD_SERVICE );
            if ( manager == null ) {
                fail( callbackContext, "DOWNLOAD_UNAVAILABLE", "Системная служба скачивания недоступна" );
                return;
            }
            // The returned id is the one getDownloadStatus expects.
            long id = manager.enqueue( download );
            JSONObject response = new JSONObject();
            response.put( "id", id );
            response.put( "fileName", fileName );
            callbackContext.success( response );
        } catch ( Exception e ) {
            fail( callbackContext, "DOWNLOAD_FAILED", "Не удалось начать скачивание файла" );
        }
    }

    private String downloadName( String requested, String mimeType ) {
        // Path separators, reserved characters and control characters become underscores before
        // trimming, for example "a/b:c.pdf" becomes "a_b_c.pdf".
        String name = requested
                .replaceAll( "[\\\\/:*?\"<>|\\p{Cntrl}]", "_" )
                .trim();
        // The 70-character limit includes the extension, so a long name can lose it before the
        // suffix is added.
        if ( name.length() > 70 ) {
            name = name.substring( 0, 70 );
        }
        // An empty name, and "." or "..", cannot be used as a file name in the TelroNor folder.
        // They are replaced by a millisecond timestamp plus an extension from the MIME type, or
        // ".bin".
        if ( name.isEmpty() || name.equals( "." ) || name.equals( ".." ) ) {
            // An empty or unknown MIME type gives a null extension and therefore ".bin".
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType( mimeType );
            name = "TelroNor_"
                    + new SimpleDateFormat( "yyyyMMdd_HHmmss_SSS", Locale.US ).format( new Date() )
                    + ( extension == null ? ".bin" : "." + extension );
        }
        // Случайный суффикс не даёт повторной загрузке перезаписать уже сохранённый файл.
        int dot = name.lastIndexOf( '.' );
        // Eight hex characters from a random UUID are placed before the last dot: "a_b_c.pdf"
        // becomes "a_b_c_xxxxxxxx.pdf". A name with no dot, or one starting with a dot like
        // ".hidden", gets the suffix at the end instead.
        String suffix = "_" + UUID.randomUUID().toString().substring( 0, 8 );
        return dot > 0 ? name.substring( 0, dot ) + suffix + name.substring( dot ) : name + suffix;
    }

    private void downloadStatus( long id, CallbackContext callbackContext ) {
        DownloadManager manager =
                (DownloadManager)cordova.getActivity().getSystemService( Context.DOWNLOAD_SERVICE );
        // Non-positive ids are answered as not found without a query.
        if ( manager == null || id <= 0 ) {
            fail( callbackContext, "DOWNLOAD_NOT_FOUND", "Скачивание не найдено" );
            return;
        }
        // try-with-resources closes the cursor on every path and skips closing when query returns
        // null.
        try ( Cursor cursor = manager.query( new DownloadManager.Query().setFilterById( id ) ) ) {
            if ( cursor == null || !cursor.moveToFirst() ) {
                fail( callbackContext, "DOWNLOAD_NOT_FOUND", "Скачивание не найдено" );
                return;
            }
            int status = cursor.getInt( cursor.getColumnIndexOrThrow( DownloadManager.COLUMN_STATUS ) );
            String value;
            // Any status this switch does not list is reported as "pending".
            switch ( status ) {
                case DownloadManager.STATUS_PAUSED:
                    value = "paused";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    value = "running";
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    value = "successful";
                    break;
                case DownloadManager.STATUS_FAILED:
                    value = "failed";
                    break;
                case DownloadManager.STATUS_PENDING:
                default:
                    value = "pending";
                    break;
            }
            JSONObject response = new JSONObject();
            response.put( "id", id );
            response.put( "status", value );
            // "reason" is DownloadManager's raw reason code, and "total" stays -1 while the size
            // is unknown.
            response.put( "reason",
                    cursor.getInt( cursor.getColumnIndexOrThrow( DownloadManager.COLUMN_REASON ) ) );
            response.put( "downloaded",
                    cursor.getLong( cursor.getColumnIndexOrThrow( DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR ) ) );
            response.put( "total",
                    cursor.getLong( cursor.getColumnIndexOrThrow( DownloadManager.COLUMN_TOTAL_SIZE_BYTES ) ) );
            callbackContext.success( response );
        } catch ( Exception e ) {
            fail( callbackContext, "DOWNLOAD_STATUS_FAILED", "Не удалось проверить скачивание" );
        }
    }

    /**
     * Accepts only VIEW intents over http or https to one fixed host, compared without case, whose
     * path is exactly "/my" or "/my/". The whole URI, query included, is returned; "/my/x" and
     * every other path give null.
     */
    private String appLink( Intent intent ) {
        Uri data = intent == null ? null : intent.getData();
        if ( data == null || !Intent.ACTION_VIEW.equals( intent.getAction() ) ) {
            return null;
        }
        if ( !"deeplink.example".equalsIgnoreCase( data.getHost() )
                || !( "https".equalsIgnoreCase( data.getScheme() )
                || "http".equalsIgnoreCase( data.getScheme() ) ) ) {
            return null;
        }
        String path = data.getPath();
        return "/my".equals( path ) || "/my/".equals( path ) ? data.toString() : null;
    }

    /**
     * A missing URL is sent as JSON null, so the "url" key is always present.
     */
    private JSONObject linkResult() {
        JSONObject result = new JSONObject();
        try {
            result.put( "url", launchUrl == null ? JSONObject.NULL : launchUrl );
        } catch ( JSONException e ) {
            // Ключ не null, поэтому put здесь не бросает исключение
        }
        return result;
    }

    @Override
    public void onNewIntent( Intent intent ) {
        // Uses the same push-or-link choice as pluginInitialize; an intent that matches neither
        // leaves the URL and version unchanged.
        String url = PushController.isPushIntent( intent )
                ? push.handleIntent( intent ) : appLink( intent );
        if ( url == null ) {
            return;
        }
        launchUrl = url;
        // The version is bumped even with no subscriber, so the URL stays pending until
        // onLaunchUrl.
        launchVersion++;
        publishLaunchUrl();
    }

    private void publishLaunchUrl() {
        // Without a subscriber nothing is marked as reported, so the URL can still be delivered
        // later.
        if ( launchCallback != null ) {
            PluginResult subscription = new PluginResult( PluginResult.Status.OK, linkResult() );
            subscription.setKeepCallback( true );
            launchCallback.sendPluginResult( subscription );
            reportedLaunchVersion = launchVersion;
        }
    }

    @Override
    public void onPause( boolean multitasking ) {
        // Leaving the foreground stops QR scanning and pauses call audio on the UI thread.
        cordova.getActivity().runOnUiThread( () -> {
            qr.cancel();
            callAudio.pause();
        } );
    }

    @Override
    public void onResume( boolean multitasking ) {
        cordova.getActivity().runOnUiThread( () -> callAudio.resume() );
    }

    @Override
    public void onReset() {
        // После перезагрузки страницы старый callback недействителен;
        // новая страница подпишется заново.
        launchCallback = null;
        cordova.getActivity().runOnUiThread( () -> {
            qr.cancel();
            callAudio.reset();
            push.reset();
            cameraSetup.reset();
        } );
    }

    @Override
    public void onDestroy() {
        cordova.getActivity().runOnUiThread( () -> {
            qr.destroy();
            callAudio.destroy();
            push.destroy();
            cameraSetup.destroy();
        } );
    }

    /**
     * Package-visible and static so the helpers can report errors in the same {code, message}
     * shape. A null callback is silently ignored.
     */
    static void fail( CallbackContext callbackContext, String code, String message ) {
        if ( callbackContext == null ) {
            return;
        }
        JSONObject error = new JSONObject();
        try {
            error.put( "code", code );
            error.put( "message", message );
        } catch ( JSONException e ) {
            // Пустая ошибка корректнее падения при уже неуспешном сценарии
        }
        callbackContext.error( error );
    }
}
