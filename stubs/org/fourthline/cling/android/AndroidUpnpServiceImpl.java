/*
 * Stand-in for Cling's Android UPnP service (org.fourthline.cling.android), which no registry
 * serves: an Android Service that runs jUPnP's UpnpServiceImpl, with a Jetty HTTP server, while it
 * lives and hands out a binder that is an AndroidUpnpService.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

public class AndroidUpnpServiceImpl extends Service {
    protected UpnpService upnpService;
    protected final Binder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is built straight from Configuration with jUPnP's default router, unlike
        // Cling, whose service takes its configuration from an overridable createConfiguration()
        // and uses an Android router that follows the device's network connectivity.
        upnpService = new UpnpServiceImpl(new Configuration());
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

    /**
     * jUPnP's configuration for the JVM, which it refuses on Android unless told not to check the
     * runtime, with the stream client's configuration and the HTTP server that it leaves to OSGi.
     */
    public static class Configuration extends DefaultUpnpServiceConfiguration {
        public Configuration() {
            super(false);
        }

        @Override
        public StreamClient createStreamClient() {
            return JettyTransportConfiguration.INSTANCE.createStreamClient(getSyncProtocolExecutorService(),
                    new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(
                    new JettyContainer(), networkAddressFactory.getStreamListenPort()));
        }
    }

    /**
     * One Jetty server for the servlet of a stream server, listening where it is told.
     */
    static class JettyContainer implements ServletContainerAdapter {
        private final Server server = new Server();

        @Override
        public void setExecutorService(ExecutorService executorService) {
        }

        @Override
        public int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            return connector.getLocalPort();
        }

        @Override
        public void registerServlet(String contextPath, Servlet servlet) {
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            if (contextPath != null && !contextPath.isEmpty()) {
                handler.setContextPath(contextPath);
            }
            ServletHolder holder = new ServletHolder(servlet);
            holder.setAsyncSupported(true);
            handler.addServlet(holder, "/*");
            server.setHandler(handler);
        }

        @Override
        public void startIfNotRunning() {
            try {
                if (!server.isStarted() && !server.isStarting()) {
                    server.start();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void stopIfRunning() {
            try {
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The binder offers only getRegistry(), unlike Cling's, which also hands out the UPnP service,
     * its configuration and its control point.
     */
    protected class LocalBinder extends Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }
    }
}
