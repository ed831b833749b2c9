/*
 * Tests JalveRioModule under Robolectric, with TorService bound through the shadow application and
 * a MockWebServer as the HTTP target. Each test gets a fresh activity-backed React context and
 * module from JalveRioPackage. Tor counts as up only after startTor binds, creates the service and
 * drains the main looper so that its status broadcast lands. Requests answer through a callback
 * that stores its string in reply, which request parses as JSON.
 */
package com.jalverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.torproject.jni.TorService;

@RunWith(RobolectricTestRunner.class)
public class JalveRioModuleTest {
  private Application application;
  private JalveRioModule module;
  private ServiceController<TorService> tor;
  private final MockWebServer server = new MockWebServer();
  /**
   * One mock per test, so verify checks every resolve made during that test, including two
   * different values in one test.
   */
  private final Promise promise = mock(Promise.class);
  /**
   * Holds the last string a request callback delivered.
   */
  private String reply;

  @Before
  public void setUp() {
    // These statics outlive module instances, so each test resets them; otherwise a test could
    // start with "ON" or a service bound by the previous one.
    JalveRioModule.TOR_STATUS = "OFF";
    JalveRioModule.torService = null;
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    application = activity.getApplication();
    ReactApplicationContext context = new ReactApplicationContext(application);
    context.onHostResume(activity);
    module = (JalveRioModule) new JalveRioPackage().createNativeModules(context).get(0);
    tor = Robolectric.buildService(TorService.class);
    // Makes bindService for TorService hand this service's binder to the module's connection.
    shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(activity, TorService.class), tor.get().onBind(null));
  }

  @After
  public void tearDown() throws Exception {
    // Stops the proxy without running what the main looper still holds.
    tor.get().onDestroy();
    server.shutdown();
  }

  // Binds and creates the stand-in as BIND_AUTO_CREATE would, then delivers its broadcast.
  private void startTor() throws Exception {
    module.reactRunTor();
    tor.create();
    // The status broadcast sent from onCreate waits on the main looper; idling delivers it to the
    // module, which then reports "ON".
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Queues one "{}" reply and sends a fixed X-Test header. The parse relies on the callback having
   * run before module.request returns; otherwise reply holds an earlier answer or null.
   */
  private JSONObject request(String path, String method, JavaOnlyMap data) throws Exception {
    server.enqueue(new MockResponse().setBody("{}"));
    module.request(server.url(path).toString(), method, data, JavaOnlyMap.of("X-Test", "v"),
            args -> reply = (String) args[0]);
    return new JSONObject(reply);
  }

  @Test
  public void checkConnectionResolvesTheStatus() throws Exception {
    // checkConnection resolves the current status: "OFF" after setUp, "ON" once startTor has run.
    module.checkConnection(promise);
    verify(promise).resolve("OFF");
    startTor();
    module.checkConnection(promise);
    verify(promise).resolve("ON");
  }

  @Test
  public void reactRunTorBindsTorServiceAndFollowsItsBroadcasts() throws Exception {
    module.reactRunTor();
    // Android connects on the main thread before tor has a control connection: that must not block.
    ServiceConnection connection = shadowOf(application).getBoundServiceConnections().get(0);
    // Runs onServiceConnected off the main thread with a five-second limit, so a hang fails with a
    // timeout instead of stalling the run.
    Executors.newSingleThreadExecutor().submit(() -> connection.onServiceConnected(null,
            tor.get().onBind(null))).get(5, TimeUnit.SECONDS);
    // The module keeps the service obtained from the binder in the static torService.
    assertSame(tor.get(), JalveRioModule.torService);
    startTor();
    assertEquals("Запускаем тор", ShadowToast.getTextOfLatestToast());
    assertEquals("ON", JalveRioModule.TOR_STATUS);
    // Both the ERROR and STATUS actions set TOR_STATUS from the STATUS extra, and each needs the
    // looper idled before the value changes.
    application.sendBroadcast(new Intent("org.torproject.android.intent.action.ERROR")
            .putExtra("org.torproject.android.intent.extra.STATUS", "OFF"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("OFF", JalveRioModule.TOR_STATUS);
    application.sendBroadcast(new Intent("org.torproject.android.intent.action.STATUS")
            .putExtra("org.torproject.android.intent.extra.STATUS", "STARTING"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("STARTING", JalveRioModule.TOR_STATUS);
  }

  @Test
  public void innerCheckConnectionIsTrueOnceTorIsOn() throws Exception {
    startTor();
    assertTrue(module.innerCheckConnection((byte) 0));
    // Tor comes on while it polls.
    JalveRioModule.TOR_STATUS = "STARTING";
    // The status flips 700 ms later on another thread, so this passes only if the call keeps
    // checking rather than deciding from its first read.
    CompletableFuture.runAsync(() -> JalveRioModule.TOR_STATUS = "ON",
            CompletableFuture.delayedExecutor(700, TimeUnit.MILLISECONDS));
    assertTrue(module.innerCheckConnection((byte) 0));
  }

  @Test
  public void requestGetSendsDataAsQueryAndHeaders() throws Exception {
    startTor();
    // An empty object means the callback got the server's "{}" body, not an error object, which
    // has keys.
    assertEquals(0, request("/path", "get", JavaOnlyMap.of("a", "1")).length());
    RecordedRequest sent = server.takeRequest();
    assertEquals("GET", sent.getMethod());
    assertEquals("/path?a=1", sent.getPath());
    assertEquals("v", sent.getHeader("X-Test"));
    // Joined to the URL's own query, and encoded.
    request("/path?b=2", "get", JavaOnlyMap.of("a", "1 & c=3"));
    // Example: "1 & c=3" encodes to 1+%26+c%3D3 and follows b=2 after an ampersand, so the value
    // cannot add a parameter c.
    assertEquals("/path?b=2&a=1+%26+c%3D3", server.takeRequest().getPath());
  }

  @Test
  public void requestPostSendsDataAsJson() throws Exception {
    startTor();
    assertEquals(0, request("/path", "post", JavaOnlyMap.of("a", "1")).length());
    RecordedRequest sent = server.takeRequest();
    // The path carries no query: for POST the data goes into the body.
    assertEquals("POST /path HTTP/1.1", sent.getRequestLine());
    assertEquals("application/json; charset=utf-8", sent.getHeader("Content-Type"));
    // The map becomes a JSON object, with the value sent as the string "1".
    assertEquals("1", new JSONObject(sent.getBody().readUtf8()).getString("a"));
    assertEquals("v", sent.getHeader("X-Test"));
  }

  @Test
  public void loadImageResolvesTheBodyInBase64() throws Exception {
    startTor();
    server.enqueue(new MockResponse().setBody("hello"));
    module.loadImage(server.url("/image.png").toString(), promise);
    // The five bytes of "hello" encode to aGVsbG8=, and the trailing newline is part of the string
    // resolved.
    verify(promise).resolve("aGVsbG8=\n");
  }

  @Test
  public void runTorStartsOnceUntilTheServiceDisconnects() throws Exception {
    // Before the first broadcast too.
    module.runTor();
    startTor();
    module.runTor();
    JalveRioModule.TOR_STATUS = "STARTING";
    module.runTor();
    // Across four starts, whether the status is unreported, "ON" or "STARTING", only one toast and
    // one binding occur while the service stays connected.
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
    // Dropping the connection lets the next runTor bind afresh, giving a second toast and
    // connection.
    shadowOf(application).getBoundServiceConnections().get(0).onServiceDisconnected(null);
    module.runTor();
    assertEquals(2, ShadowToast.shownToastCount());
    assertEquals(2, shadowOf(application).getBoundServiceConnections().size());
  }

  @Test
  public void torThatCannotStartIsNotThrownToTheBridge() throws Exception {
    JalveRioModule noActivity = (JalveRioModule) new JalveRioPackage()
            .createNativeModules(new ReactApplicationContext(application)).get(0);
    // Without a resumed activity tor cannot start; reactRunTor must not throw to the bridge, and
    // the status stays "OFF", so innerCheckConnection later gives up with NotStartTorException.
    noActivity.reactRunTor();
    assertEquals("OFF", JalveRioModule.TOR_STATUS);
    // Nothing ever broadcasts "ON".
    assertThrows(NotStartTorException.class, () -> module.innerCheckConnection((byte) 0));
  }

  @Test
  public void requestFailuresAnswerJson() throws Exception {
    startTor();
    // Tor has stopped: nothing listens on 9050.
    tor.destroy();
    // The callback answers error ERROR_TOR_NOT_WORKING with success as the string "false", and the
    // server never sees the request.
    JSONObject answer = request("/path", "get", JavaOnlyMap.of("a", "1"));
    assertEquals(Constants.ERROR_TOR_NOT_WORKING, answer.getString("error"));
    assertEquals("false", answer.getString("success"));
    assertEquals(0, server.getRequestCount());
    // A null data map gives UNKNOWN_ERROR and its message through the callback, not an exception.
    answer = request("/path", "get", null);
    assertEquals(Constants.UNKNOWN_ERROR, answer.getString("error"));
    assertEquals("Неизвестная ошибка", answer.getString("message"));
  }

  @Test
  public void loadImageFailureRejectsWithoutThrowing() throws Exception {
    startTor();
    String url = server.url("/image.png").toString();
    // With the server gone the fetch fails, and loadImage rejects the promise with a message
    // instead of throwing.
    server.shutdown();
    module.loadImage(url, promise);
    verify(promise).reject(anyString());
  }
}
