/*
 * Stand-in for Cling's Android UPnP service (org.fourthline.cling.android), which no registry
 * serves: an Android Service that runs jUPnP's UpnpServiceImpl while it lives and hands out a
 * binder that is an AndroidUpnpService.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.StreamClient;

public class AndroidUpnpServiceImpl extends Service {
    protected UpnpService upnpService;
    protected final Binder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // jUPnP refuses its JVM configuration on Android unless told not to check the runtime, and
        // leaves the stream client's configuration to be set by OSGi.
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(false) {
            @Override
            public StreamClient createStreamClient() {
                return JettyTransportConfiguration.INSTANCE.createStreamClient(getSyncProtocolExecutorService(),
                        new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
            }
        });
        upnpService.startup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class LocalBinder extends Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }
    }
}
