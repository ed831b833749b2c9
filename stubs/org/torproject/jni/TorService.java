/*
 * A stand-in for tor-android's TorService. The real one loads libtor.so, an Android build, and runs
 * tor through JNI, which this JVM can't do, and the Tor network can't be reached from here. This one
 * opens a plain SOCKS proxy on port 9050, where the module looks for Tor on 127.0.0.1, and says "ON"
 * as tor-android does.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.freehaven.tor.control.TorControlConnection;

import org.bbottema.javasocksproxyserver.SyncSocksServer;

public class TorService extends Service {
  private final SyncSocksServer socksServer = new SyncSocksServer();
  private TorControlConnection torControlConnection = null;

  public class LocalBinder extends Binder {
    public TorService getService() {
      return TorService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Returns once the port listens.
    socksServer.start(9050);
    // There is no tor here to control, so the connection talks to nothing.
    torControlConnection = new TorControlConnection(new ByteArrayInputStream(new byte[0]),
            new ByteArrayOutputStream());
    sendBroadcast(new Intent("org.torproject.android.intent.action.STATUS")
            .putExtra("org.torproject.android.intent.extra.STATUS", "ON"));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder();
  }

  public TorControlConnection getTorControlConnection() {
    return torControlConnection;
  }

  @Override
  public void onDestroy() {
    socksServer.stop();
    super.onDestroy();
  }
}
