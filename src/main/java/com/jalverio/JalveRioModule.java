package com.jalverio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.torproject.jni.TorService;

@ReactModule(name = JalveRioModule.NAME)
public class JalveRioModule extends ReactContextBaseJavaModule {
  /**
   * This field is shared by all instances and set by runTor once it has bound the service, by the
   * STATUS and ERROR receivers and by onServiceDisconnected. runTor starts nothing while it is
   * "STARTING" or "ON".
   */
  public static String TOR_STATUS = "OFF";
  /**
   * Content type of the JSON body that makeRequest builds for "post" requests.
   */
  public static final MediaType JSON
          = MediaType.get("application/json; charset=utf-8");
  public static final String NAME = "JalveRio";

  /**
   * Set in onServiceConnected and polled by the waiting thread; being static, it is shared by all
   * module instances.
   */
  public static TorService torService = null;
  public JalveRioModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Returns true once TOR_STATUS is "ON". Until then it polls every 500 ms and throws once i passes
   * 5. Starting from 0, that is six waits, about 3 s. Each level re-wraps the nested exception.
   */
  public boolean innerCheckConnection(byte i) throws NotStartTorException {
    try{
      if(TOR_STATUS.equals("ON")){
        return true;
      }
      if(i>5){
        throw new Exception("Can't run tor");
      }
      Log.i("ReactNativeJS", "Tor status"+TOR_STATUS);
      Thread.sleep(500);
      return innerCheckConnection((byte) (i+1));
    } catch (Exception e) {
      throw new NotStartTorException(e.toString());
    }
  }

  /**
   * Resolves at once with whatever TOR_STATUS holds, which is "OFF", "STARTING" or any string a
   * broadcast carried; it never waits or rejects.
   */
  @ReactMethod
  public void checkConnection(Promise promise) {
    promise.resolve(TOR_STATUS);
  }
  /**
   * Returns nothing to JS, so callers learn the outcome by polling checkConnection.
   */
  @ReactMethod
  public void reactRunTor() {
    try{
      runTor();
    }catch(Exception ex){
      // Thrown to the bridge, this would crash the app; TOR_STATUS stays as it was.
      Log.e("ReactNativeJS", "runTor Error "+ex.toString());
    }
  }
  /**
   * The Toast call sits outside the try, so a failure there propagates as it is rather than
   * wrapped in NotStartTorException.
   */
  public void runTor() throws NotStartTorException {
      // TOR_STATUS is set to "STARTING" below once the service is bound, so repeat calls made
      // before the first broadcast arrives stop here.
      if(TOR_STATUS.equals("STARTING") || TOR_STATUS.equals("ON") ){
        return;
      }
      Toast.makeText(getCurrentActivity(), "Запускаем тор", Toast.LENGTH_SHORT).show();

      try{
        // A failed load raises UnsatisfiedLinkError, which is an Error, so neither this catch nor
        // the Exception catches in the callers handle it.
        System.loadLibrary("tor");
        // Each call that passes the guard registers new receivers. Both receivers copy the same
        // STATUS extra into TOR_STATUS, and that is how it later becomes "ON".
        getCurrentActivity().registerReceiver(new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            TOR_STATUS = intent.getStringExtra("org.torproject.android.intent.extra.STATUS");
            Log.e("ReactNativeJS", "Tor status "+TOR_STATUS);
          }
        }, new IntentFilter("org.torproject.android.intent.action.STATUS"));
        getCurrentActivity().registerReceiver(new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            TOR_STATUS = intent.getStringExtra("org.torproject.android.intent.extra.STATUS");
            Log.e("ReactNativeJS", "Error Tor status "+ TOR_STATUS);
          }
        }, new IntentFilter("org.torproject.android.intent.action.ERROR"));
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callbacks
        // arrive later, after runTor has returned.
        getCurrentActivity().bindService(new Intent(getCurrentActivity(), TorService.class),
                new ServiceConnection() {
                  public void onServiceConnected(ComponentName className, IBinder service) {
                    // This callback runs on the main thread, so the wait below runs on a thread
                    // of its own.
                    torService = ((TorService.LocalBinder) service).getService();
                    // wait until the Tor control connection is available
                    new Thread(() -> {
                      // The loop ends once the control connection exists and changes no shared
                      // state; an interrupt is printed and the loop continues.
                      while(torService.getTorControlConnection() == null){
                        try {
                          Thread.sleep(500);
                        } catch (InterruptedException e) {
                          e.printStackTrace();
                        }
                      }
                    }).start();
                  }
                  public void onServiceDisconnected(ComponentName className) {
                    Log.e("ReactNativeJS", "Tor status ");
                    // Any value other than "STARTING" or "ON" lets the next runTor call pass the
                    // guard and register and bind again.
                    TOR_STATUS = "dsf";
                  }
                }, Context.BIND_AUTO_CREATE);
        TOR_STATUS = "STARTING";


      }catch(Exception ex){
        Log.i("ReactNativeJS","runTor Error");
        // The wrapped message is the original exception's toString.
        throw new NotStartTorException(ex.toString());
      }
  }

  /**
   * A GET through the cached Tor client. The HTTP status is not checked, so any body, including an
   * error page, is encoded and resolved.
   */
  @ReactMethod
  public void loadImage(String url, Promise promise) {
    try {
      OkHttpClient client = getClient(true);
      Request.Builder builder = new Request.Builder();
      builder.addHeader("Content-Type", "application/json");
      builder.addHeader("Accept", "application/json");
      Request request = builder.url(url).build();
      Response response = client.newCall(request).execute();
      // Base64.DEFAULT wraps the output with line breaks.
      promise.resolve(Base64.encodeToString(response.body().bytes(), Base64.DEFAULT));
    } catch (Exception ex) {
      // The promise is rejected; thrown to the bridge, the exception would crash the app.
      promise.reject(ex.toString());
    }
  }
  /**
   * Each call builds a new client and a new Cache over the same directory. Any exception from
   * runTor or the builder becomes NotStartTorException with a fixed message, which makeRequest
   * reports as tor_not_working.
   */
  private OkHttpClient getClient(Boolean useCache) throws NotStartTorException {
    try{
      runTor();
      InetSocketAddress proxyAddr = new InetSocketAddress("127.0.0.1", 9050);
      Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddr);
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      if (useCache) {
        // The cache lives under java.io.tmpdir in "my.cache", capped at 10 * 1024 * 1024 =
        // 10,485,760 bytes.
        File cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "my.cache");
        Cache cache = new Cache(cacheDirectory, 10 * 1024 * 1024);
        builder.cache(cache);
      }

      // Only the connect timeout is raised, to 180 s; read and write timeouts keep OkHttp's
      // defaults.
      return builder.connectTimeout(180, TimeUnit.SECONDS).proxy(proxy).build();
    } catch(Exception ex){
      throw new NotStartTorException("Не удалось загрузить");
    }

  }

  /**
   * Turns every exception into a JSON string instead of throwing. The catches are checked in
   * order, so the specific types come before the generic Exception.
   */
  private String makeRequest(String url, String method, HashMap<String,Object> data, HashMap<String,Object> headers) {
    String realUrl = url;
    try {
      OkHttpClient client = getClient(true);
      Request.Builder builder = new Request.Builder();
      // For non-POST methods, data becomes a URL-encoded query string in HashMap order, e.g. {a=1,
      // b=2} gives "a=1&b=2". A null value throws and ends in the generic reply.
      if (!isPost(method)) {
        String params = "";
        for (Map.Entry<String, Object> entry : data.entrySet()) {
          if (!params.isEmpty()) {
            params = params + "&";
          }
          params = params + String.format("%s=%s", URLEncoder.encode(entry.getKey(), "UTF-8"),
                  URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }
        // With no '?' (or one at index 0), a '?' is prefixed, so empty data leaves a trailing "?".
        // Otherwise '&' joins the params to the URL's own.
        if (url.indexOf("?") <= 0 ) {
          params = "?" + params;
        } else if (!params.isEmpty()) {
          params = "&" + params;
        }
        realUrl = url + params;
      }

      // The match is exact, so "POST" takes the query-string path instead. JSONObject turns the
      // map into the body, e.g. {a=1} becomes {"a":1}.
      if (isPost(method)) {
        RequestBody body = RequestBody.create(new JSONObject(data).toString(), JSON);
        builder.post(body);
      }

      // A header with a null value throws and ends in the unknown_error reply.
      for (Map.Entry<String, Object> entry : headers.entrySet()) {
        builder.addHeader(entry.getKey(), entry.getValue().toString());
      }

      Request request = builder.url(realUrl).build();


      // The body string is returned whatever the HTTP status, so error pages reach JS as if they
      // were data.
      Response response = client.newCall(request).execute();
      return response.body().string();
    } catch (UnknownHostException ex) {

      // Each failure branch shows a toast and returns, for example,
      // {"success":"false","error":"unknown_host","message":…,"data":"[]"}. Here success and data
      // are the strings "false" and "[]", not a boolean and an array.
      Toast.makeText(getCurrentActivity(), "UnknownHostException", Toast.LENGTH_SHORT).show();
      Log.i("ReactNativeJS", "Error");
      Log.i("ReactNativeJS", ex.toString());
      HashMap<String, String> test = new HashMap<>();
      test.put("success", "false");
      test.put("error", Constants.UNKNOWN_HOST);
      test.put("message", "Неудалось найти адрес");
      test.put("data", "[]");
      JSONObject object = new JSONObject(test);
      return object.toString();
    } catch (IllegalStateException ex) {

      Toast.makeText(getCurrentActivity(), "IllegalStateException", Toast.LENGTH_SHORT).show();
      Log.i("ReactNativeJS", "Error");
      Log.i("ReactNativeJS", ex.toString());
      HashMap<String, String> test = new HashMap<>();
      test.put("success", "false");
      test.put("error", Constants.JSON_ERROR);
      test.put("message", "Тип ответа не JSON");
      test.put("data", "[]");
      JSONObject object = new JSONObject(test);
      return object.toString();
    } catch (NotStartTorException | SocketException ex) {
      Toast.makeText(getCurrentActivity(), "SocketException", Toast.LENGTH_SHORT).show();
      Log.i("ReactNativeJS", "Error");
      Log.i("ReactNativeJS", ex.toString());
      HashMap<String, String> test = new HashMap<>();
      test.put("success", "false");
      test.put("error", Constants.ERROR_TOR_NOT_WORKING);
      test.put("message", "Сервер не отвечает");
      test.put("data", "[]");
      JSONObject object = new JSONObject(test);
      return object.toString();
    } catch(SocketTimeoutException ex) {
      Toast.makeText(getCurrentActivity(), "SocketTimeoutException", Toast.LENGTH_SHORT).show();
      Log.i("ReactNativeJS", "Error");
      Log.i("ReactNativeJS", ex.toString());
      HashMap<String, String> test = new HashMap<>();
      test.put("success", "false");
      test.put("error", Constants.ERROR_SERVER_NOT_RESPONSE);
      test.put("message", "Сервер не отвечает");
      test.put("data", "[]");
      JSONObject object = new JSONObject(test);
      return object.toString();
    } catch(Exception ex) {
      Toast.makeText(getCurrentActivity(), "Exception"+ex.toString(), Toast.LENGTH_SHORT).show();
      Log.i("ReactNativeJS", "Error");
      Log.i("ReactNativeJS", ex.toString());
      HashMap<String, String> test = new HashMap<>();
      test.put("success", "false");
      test.put("error", Constants.UNKNOWN_ERROR);
      test.put("message", ex.toString());
      test.put("data", "[]");
      JSONObject object = new JSONObject(test);
      Log.e("ReactNativeJS", "Java "+ex.toString());
      return object.toString();
    }
  }

  private boolean isDemoApi(String url) {
    return url.contains(".loc");
  }

  /**
   * The result always goes to the callback as a string and never as a rejection. This catch
   * handles failures outside makeRequest's own try, such as a null map.
   */
  @ReactMethod
  public void request(String url, String method, ReadableMap data, ReadableMap headers, Callback callback) {
    try {
      String responseData = makeRequest(url, method, data.toHashMap(), headers.toHashMap());
      callback.invoke(responseData);
    } catch (Exception ex) {
      Log.i("ReactNativeJS", "Error");
      Log.i("ReactNativeJS", ex.toString());
      HashMap<String, String> test = new HashMap<>();
      test.put("success", "false");
      test.put("error", Constants.UNKNOWN_ERROR);
      test.put("message", "Неизвестная ошибка");
      test.put("data", "[]");
      JSONObject object = new JSONObject(test);
      Log.e("ReactNativeJS", "Java "+ex.toString());
      callback.invoke(object.toString());
    }
  }
  /**
   * A null method throws inside makeRequest's try and ends in its unknown_error reply.
   */
  private boolean isPost(String method) {
    return method.equals("post");
  }
  /**
   * This is the name JS uses to reach the module.
   */
  @Override
  public String getName() {
    return NAME;
  }
}
