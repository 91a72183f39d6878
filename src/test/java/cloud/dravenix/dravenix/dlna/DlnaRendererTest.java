/*
 * Robolectric tests that act as a UPnP control point against the renderer registered when the main
 * screen launches. Each test finds the local device, invokes actions by service and action name
 * with InstanceID 0, and checks outputs, error codes and the player screen. The screen reacts
 * through broadcasts and the main looper, so checks on its state poll with host.runUntil instead
 * of asserting right after an action.
 */
package cloud.dravenix.dravenix.dlna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import cloud.dravenix.speedcntv.R;
import cloud.dravenix.speedcntv.TvTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.controlpoint.ActionCallback;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A control point drives MainActivity's renderer through jUPnP's action invocation.
 */
public class DlnaRendererTest extends TvTestBase {
    /**
     * A video item titled Trailer; that title is expected on the player screen.
     */
    private static final String DIDL = "<DIDL-Lite><item><dc:title>Trailer</dc:title>"
            + "<upnp:class>object.item.videoItem.movie</upnp:class></item></DIDL-Lite>";

    private AndroidUpnpService upnp;
    private LocalDevice renderer;

    @Before
    public void findRenderer() {
        launchMain();
        upnp = host.upnp();
        // The renderer registers asynchronously after launch, so the test waits, then takes the
        // first local device.
        assertTrue(host.runUntil(() -> !upnp.getRegistry().getLocalDevices().isEmpty()));
        renderer = upnp.getRegistry().getLocalDevices().iterator().next();
    }

    /** Invokes the action and answers its failure's error code, 0 on success. */
    private ActionInvocation<?> invoke(String service, String action, Object... inputs) {
        LocalService<?> localService = renderer.findService(new UDAServiceId(service));
        ActionInvocation<?> invocation = new ActionInvocation<>(localService.getAction(action));
        // Every action gets InstanceID 0, the player's only instance, then the extra inputs as
        // name and value pairs: ("Channel", "Master") sets one input.
        invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        for (int i = 0; i < inputs.length; i += 2) {
            invocation.setInput((String) inputs[i], inputs[i + 1]);
        }
        // Runs the invocation directly; success or failure is read from the invocation afterwards.
        new ActionCallback.Default(invocation, upnp.getRegistry().getUpnpService().getControlPoint()).run();
        return invocation;
    }

    private int errorCode(ActionInvocation<?> invocation) {
        // 0 when the action succeeded, otherwise the UPnP error code it failed with.
        return invocation.getFailure() == null ? 0 : invocation.getFailure().getErrorCode();
    }

    private String transportState() {
        return invoke("AVTransport", "GetTransportInfo").getOutput("CurrentTransportState").toString();
    }

    private UTPlayerActivity player() {
        // null while another screen is on top, so polling conditions can test for the screen's
        // arrival.
        return host.top() instanceof UTPlayerActivity ? (UTPlayerActivity) host.top() : null;
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // The MediaPlayer is private; reflection reaches it so that Robolectric's shadow can
        // report its state.
        Field field = UTPlayerActivity.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player());
    }

    private boolean paused() {
        try {
            return shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.PAUSED;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void rendererPlaysPausesSeeksAndStopsAVideo() throws Exception {
        assertEquals("DraveNix TV", renderer.getDetails().getFriendlyName());
        assertEquals("urn:schemas-upnp-org:device:MediaRenderer:1", renderer.getType().toString());

        String uri = "http://media.example/trailer.mp4";
        assertEquals(0, errorCode(invoke("AVTransport", "SetAVTransportURI", "CurrentURI", uri, "CurrentURIMetaData", DIDL)));
        assertEquals("STOPPED", transportState());
        assertEquals(0, errorCode(invoke("AVTransport", "Play", "Speed", "1")));
        // PLAYING comes only after the screen prepares and starts the media, so it is polled.
        assertTrue(host.runUntil(() -> player() != null && "PLAYING".equals(transportState())));
        assertEquals(uri, player().getIntent().getData().toString());
        assertEquals("Trailer", ((TextView) player().findViewById(R.id.player_title)).getText().toString());
        assertTrue(shadowOf(mediaPlayer()).isReallyPlaying());
        // The PLAYING row of getCurrentTransportActions.
        assertEquals("Stop,Pause,Seek", invoke("AVTransport", "GetCurrentTransportActions").getOutput("Actions").toString());
        assertEquals(uri, invoke("AVTransport", "GetMediaInfo").getOutput("CurrentURI").toString());

        invoke("AVTransport", "Pause");
        assertTrue(host.runUntil(() -> "PAUSED_PLAYBACK".equals(transportState()) && paused()));

        // Seeking while paused: the screen reports the target at once, so the position reads 10 s
        // without playback.
        assertEquals(0, errorCode(invoke("AVTransport", "Seek", "Unit", "REL_TIME", "Target", "00:00:10")));
        assertTrue(host.runUntil(() -> "00:00:10".equals(invoke("AVTransport", "GetPositionInfo").getOutput("RelTime").toString())));
        // The shadow's raw position is 10000 ms, the 00:00:10 target.
        assertEquals(10000, shadowOf(mediaPlayer()).getCurrentPositionRaw());

        // Held before Stop, since player() turns null once the screen is no longer on top.
        UTPlayerActivity screen = player();
        invoke("AVTransport", "Stop");
        assertTrue(host.runUntil(screen::isDestroyed));
        assertEquals("STOPPED", transportState());
    }

    @Test
    public void volumeIsScaledForThePlayerAndMuteReadsZero() throws Exception {
        invoke("AVTransport", "SetAVTransportURI", "CurrentURI", "http://media.example/song.mp3", "CurrentURIMetaData", "");
        invoke("AVTransport", "Play", "Speed", "1");
        assertTrue(host.runUntil(() -> "PLAYING".equals(transportState())));

        // 75 reaches the media player as 0.75 and reads back as 75.
        assertEquals(0, errorCode(invoke("RenderingControl", "SetVolume", "Channel", "Master",
                "DesiredVolume", new UnsignedIntegerTwoBytes(75))));
        assertTrue(host.runUntil(() -> {
            try {
                return shadowOf(mediaPlayer()).getLeftVolume() == 0.75f;
            } catch (Exception e) {
                return false;
            }
        }));
        assertEquals("75", invoke("RenderingControl", "GetVolume", "Channel", "Master").getOutput("CurrentVolume").toString());

        invoke("RenderingControl", "SetMute", "Channel", "Master", "DesiredMute", true);
        // Muting keeps the level but makes the reported volume 0.
        assertEquals("1", invoke("RenderingControl", "GetMute", "Channel", "Master").getOutput("CurrentMute").toString());
        assertEquals("0", invoke("RenderingControl", "GetVolume", "Channel", "Master").getOutput("CurrentVolume").toString());
    }

    @Test
    public void onlyTheMasterChannelIsAccepted() {
        // Any channel other than Master fails with 600.
        assertEquals(600, errorCode(invoke("RenderingControl", "GetVolume", "Channel", "LF")));
        assertEquals(600, errorCode(invoke("RenderingControl", "SetMute", "Channel", "LF", "DesiredMute", true)));
    }

    @Test
    public void onlyHttpAndFileUrisAreTaken() {
        // An rtsp scheme, a space and an upper-case scheme all fail with 402. None reaches the
        // player, so the state stays at its initial NO_MEDIA_PRESENT.
        assertEquals(402, errorCode(invoke("AVTransport", "SetAVTransportURI", "CurrentURI", "rtsp://media.example/live", "CurrentURIMetaData", "")));
        assertEquals(402, errorCode(invoke("AVTransport", "SetAVTransportURI", "CurrentURI", "http://bad uri", "CurrentURIMetaData", "")));
        assertEquals(402, errorCode(invoke("AVTransport", "SetAVTransportURI", "CurrentURI", "HTTP://media.example/a.mp4", "CurrentURIMetaData", "")));
        assertEquals("NO_MEDIA_PRESENT", transportState());
    }

    @Test
    public void onlyRelativeTimeSeeksAreSupported() {
        invoke("AVTransport", "SetAVTransportURI", "CurrentURI", "http://media.example/a.mp4", "CurrentURIMetaData", "");
        // Absolute-time units and fractional seconds both fail with 710.
        assertEquals(710, errorCode(invoke("AVTransport", "Seek", "Unit", "ABS_TIME", "Target", "00:00:10")));
        assertEquals(710, errorCode(invoke("AVTransport", "Seek", "Unit", "REL_TIME", "Target", "00:00:10.5")));
    }

    @Test
    public void imageMetadataShowsAnImageWithItsTitle() throws Exception {
        // A real 8x8 PNG in a temp file, opened through its file: URI by the screen's image
        // loader.
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String didl = "<DIDL-Lite><item><dc:title>Holiday</dc:title><upnp:class>object.item.imageItem.photo</upnp:class></item></DIDL-Lite>";
        invoke("AVTransport", "SetAVTransportURI", "CurrentURI", picture.toURI().toString(), "CurrentURIMetaData", didl);
        invoke("AVTransport", "Play", "Speed", "1");
        // For an image, PLAYING is reported once the bitmap is decoded and shown.
        assertTrue(host.runUntil(() -> "PLAYING".equals(transportState())));
        assertEquals(View.VISIBLE, player().findViewById(R.id.player_image).getVisibility());
        assertEquals("Holiday", ((TextView) player().findViewById(R.id.player_title)).getText().toString());
    }
}
