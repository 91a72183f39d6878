/*
 * A UPnP control point, as a phone casting to the TV: finds the "DraveNix TV" renderer on the
 * network, sets a URI on it, plays it and reports the transport state it reaches.
 * Usage: TvCast <uri> [title]; start.sh's namespace is where it finds the app's renderer.
 */
package cloud.dravenix.speedcntv.host;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class TvCast {

    public static void main(String[] args) throws Exception {
        String title = args.length > 1 ? args[1] : "Cast";
        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceImpl.Configuration());
        upnp.startup();
        UDADeviceType renderers = new UDADeviceType("MediaRenderer", 1);
        // The search is sent once, and the loop below polls the registry for the answer 100 times
        // at 100 ms, so for about ten seconds at most.
        upnp.getControlPoint().search(new UDADeviceTypeHeader(renderers));
        RemoteDevice renderer = null;
        for (int i = 0; i < 100 && renderer == null; i++) {
            Thread.sleep(100);
            // The first discovered device whose type implements MediaRenderer version 1 is taken.
            renderer = upnp.getRegistry().getRemoteDevices().stream()
                    .filter(device -> device.getType().implementsVersion(renderers)).findFirst().orElse(null);
        }
        if (renderer == null) {
            System.out.println("no renderer found");
            upnp.shutdown();
            System.exit(1);
        }
        System.out.println("found \"" + renderer.getDetails().getFriendlyName() + "\" at " + renderer.getIdentity().getDescriptorURL());
        RemoteService transport = renderer.findService(new UDAServiceId("AVTransport"));
        // DIDL-Lite metadata describing a single video item with the given title, sent along with
        // the URI.
        String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>"
                + title + "</dc:title><upnp:class>object.item.videoItem</upnp:class></item></DIDL-Lite>";
        // args[0] is the URI to cast; the transport gets it and its metadata before Play at normal
        // speed.
        invoke(upnp, transport, "SetAVTransportURI", "CurrentURI", args[0], "CurrentURIMetaData", metadata);
        invoke(upnp, transport, "Play", "Speed", "1");
        // Two seconds give the renderer time to change state before its transport state is asked
        // for and printed.
        Thread.sleep(2000);
        System.out.println("state " + invoke(upnp, transport, "GetTransportInfo").getOutput("CurrentTransportState"));
        upnp.shutdown();
        // Exits with 0 after the cast, and with 1 above when no renderer answered.
        System.exit(0);
    }

    /**
     * Runs one AVTransport action and prints ok or the failure message. Inputs come as name, value
     * pairs, so in the first call entries 0 and 1 are CurrentURI and the URI, and entries 2 and 3
     * are the metadata name and text.
     */
    private static ActionInvocation<RemoteService> invoke(UpnpService upnp, RemoteService service, String action, String... inputs) {
        ActionInvocation<RemoteService> invocation = new ActionInvocation<>(service.getAction(action));
        // Every call addresses transport instance 0.
        invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        for (int i = 0; i < inputs.length; i += 2) {
            invocation.setInput(inputs[i], inputs[i + 1]);
        }
        // ActionCallback.Default runs in the calling thread, so the invocation holds its output or
        // failure when this returns.
        new ActionCallback.Default(invocation, upnp.getControlPoint()).run();
        System.out.println(action + (invocation.getFailure() == null ? ": ok" : ": " + invocation.getFailure().getMessage()));
        return invocation;
    }
}
