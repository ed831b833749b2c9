package com.jalverio;

import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.torproject.jni.TorService;

/**
 * Plays the React Native host: the app that registers JalveRioPackage, Android binding TorService,
 * and JS calling the module. Run it with
 * mvn -q test -Dtest=JalveRioExample -Durl=http://localhost:8000/ [-Dmethod=post]
 */
@RunWith(RobolectricTestRunner.class)
public class JalveRioExample {
  @Test
  public void run() throws Exception {
    // The app: an activity, and a React context resumed with it.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
    context.onHostResume(activity);
    JalveRioModule module = (JalveRioModule) new JalveRioPackage().createNativeModules(context).get(0);

    // Android: bindService hands over the service's binder, and BIND_AUTO_CREATE creates it.
    ServiceController<TorService> tor = Robolectric.buildService(TorService.class);
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(activity, TorService.class), tor.get().onBind(null));

    // JS: what each promise and callback receives is printed.
    Promise promise = mock(Promise.class, call -> {
      System.out.println(call.getMethod().getName() + " " + Arrays.toString(call.getArguments()));
      return null;
    });
    module.checkConnection(promise);
    module.reactRunTor();
    tor.create();
    shadowOf(Looper.getMainLooper()).idle();
    module.checkConnection(promise);

    String url = System.getProperty("url", "http://localhost:8000/");
    module.request(url, System.getProperty("method", "get"), JavaOnlyMap.of("name", "JalveRio"),
            JavaOnlyMap.of("X-Example", "1"), args -> System.out.println("request " + args[0]));
    module.loadImage(url, promise);
    tor.destroy();
  }
}
