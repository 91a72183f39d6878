/*
 * Builds the UPnP MediaRenderer device that the app announces. The AVTransport and
 * RenderingControl services are read from their annotations. Each gets a LastChange-aware manager
 * whose instance is built around the same UTMediaPlayer and the LastChange object the player
 * writes into. The player's fire runnable pushes both managers' LastChange, and a
 * ConnectionManager advertises the accepted protocols. The device's UDN is derived from the name
 * and the Android ID.
 */
package cloud.dravenix.dravenix.dlna;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

/**
 * The MediaRenderer:1 device: AVTransport and RenderingControl over one shared UTMediaPlayer,
 * and a ConnectionManager that takes what the player plays.
 */
public class UTMediaRenderer {
    /**
     * Sink entries: any video, audio or image MIME type fetched by HTTP GET; the source list
     * passed beside it is empty.
     */
    private static final String SINK_PROTOCOLS =
            "http-get:*:video/*:*,http-get:*:audio/*:*,http-get:*:image/*:*";

    private final LocalDevice mDevice;
    private final UTMediaPlayer mPlayer;

    /**
     * showPlayer: whether Play opens the player screen on the TV.
     */
    @SuppressWarnings("unchecked")
    public UTMediaRenderer(String name, boolean showPlayer, Context context) {
        // Each LastChange is shared by the player, which records values in it, and the service
        // instance built below.
        final LastChange avTransportLastChange = new LastChange(new AVTransportLastChangeParser());
        final LastChange renderingLastChange = new LastChange(new RenderingControlLastChangeParser());
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();

        // binder.read builds the service model from the class's UPnP annotations.
        LocalService<UTAvTransportService> avTransport = binder.read(UTAvTransportService.class);
        final LastChangeAwareServiceManager<UTAvTransportService> avTransportManager =
                new LastChangeAwareServiceManager<UTAvTransportService>(avTransport, new AVTransportLastChangeParser()) {
                    @Override
                    protected UTAvTransportService createServiceInstance() {
                        // mPlayer is read when the manager calls this, not when the manager is
                        // made, which is how it can name a field assigned later in this
                        // constructor.
                        return new UTAvTransportService(avTransportLastChange, mPlayer);
                    }
                };
        avTransport.setManager(avTransportManager);

        LocalService<UTAudioRenderingControl> rendering = binder.read(UTAudioRenderingControl.class);
        final LastChangeAwareServiceManager<UTAudioRenderingControl> renderingManager =
                new LastChangeAwareServiceManager<UTAudioRenderingControl>(rendering, new RenderingControlLastChangeParser()) {
                    @Override
                    protected UTAudioRenderingControl createServiceInstance() {
                        return new UTAudioRenderingControl(renderingLastChange, mPlayer);
                    }
                };
        rendering.setManager(renderingManager);

        LocalService<ConnectionManagerService> connectionManager = binder.read(ConnectionManagerService.class);
        // A plain DefaultServiceManager with no LastChange parser.
        connectionManager.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManager, null) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                return new ConnectionManagerService(new ProtocolInfos(), new ProtocolInfos(SINK_PROTOCOLS));
            }
        });

        // Each player change fires both managers, whichever service's variable changed.
        mPlayer = new UTMediaPlayer(context, showPlayer, avTransportLastChange, renderingLastChange, new Runnable() {
            @Override
            public void run() {
                avTransportManager.fireLastChange();
                renderingManager.fireLastChange();
            }
        });

        try {
            mDevice = new LocalDevice(new DeviceIdentity(udn(name, context)),
                    new UDADeviceType("MediaRenderer", 1),
                    new DeviceDetails(name, new ManufacturerDetails(UTGeneralUtil.MANUFACTURER),
                            new ModelDetails(UTGeneralUtil.DMR_NAME, UTGeneralUtil.DMR_DESC, "1", UTGeneralUtil.DMR_MODEL_URL)),
                    new LocalService[]{avTransport, rendering, connectionManager});
        } catch (ValidationException e) {
            // A device that fails jUPnP validation aborts construction instead of leaving mDevice
            // unset.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same for each start on this TV: from the name and the device's Android ID.
     */
    private static UDN udn(String name, Context context) {
        // The name and the Android ID joined by "|" are hashed by nameUUIDFromBytes, so another
        // name on the same device yields another UDN.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new UDN(UUID.nameUUIDFromBytes((name + "|" + androidId).getBytes(StandardCharsets.UTF_8)));
    }

    public LocalDevice getDevice() {
        return mDevice;
    }
}
