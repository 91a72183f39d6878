/*
 * Handles UPnP AVTransport actions for one player instance by passing them to a UTMediaPlayer.
 * setAVTransportURI checks the URI and its scheme. It then reads a media type and a title out of
 * the DIDL metadata with plain substring searches before handing everything to the player. Media,
 * transport and position info, and the allowed transport actions, all come straight from the
 * player. Seek accepts only relative time, converted to milliseconds. Device capabilities and
 * transport settings are fixed values.
 */
package cloud.dravenix.dravenix.dlna;

import android.util.Log;

import java.net.URI;
import java.util.logging.Logger;

import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;

/**
 * AVTransport service implementation.
 */
public class UTAvTransportService extends AbstractAVTransportService {
    private static final String LOGTAG = UTAvTransportService.class.getName();

    private final Logger log = Logger.getLogger(LOGTAG);
    private final UTMediaPlayer mPlayer;

    protected UTAvTransportService(LastChange lastChange, UTMediaPlayer player) {
        super(lastChange);

        this.mPlayer = player;
    }

    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId,
                                  String currentURI, String currentURIMetaData)
            throws AVTransportException {
        // new URI throws on null as well as on bad syntax, and both cases become INVALID_ARGS.
        URI uri = null;

        // UT: validate url
        try {
            uri = new URI(currentURI);
        } catch (Exception e) {
            Log.e(LOGTAG, "url is null or malformed:" + currentURI);
            throw new AVTransportException(ErrorCode.INVALID_ARGS,
                    "CurrentURI can not be null or malformed");
        }
        // Return with an error code if the resource indicates a non-supported
        // transport protocol
        if (!currentURI.startsWith("http:") && !currentURI.startsWith("file:")) {
            Log.e(LOGTAG, "not http or file uri:" + currentURI);
            throw new AVTransportException(ErrorCode.INVALID_ARGS,
                    "Only HTTP and file: resource identifiers are supported");
        }

        String type = "video";
        String title = "";

        // The type stays "video" when the metadata is empty or names no known class. The checks
        // run in order, so metadata containing both the video and audio classes counts as video.
        if (currentURIMetaData != null && currentURIMetaData.length() > 0) {
            if (currentURIMetaData.contains("object.item.videoItem")) {
                type = "video";
            } else if (currentURIMetaData.contains("object.item.imageItem")) {
                type = "image";
            } else if (currentURIMetaData.contains("object.item.audioItem")) {
                type = "audio";
            }

            int titleStart = currentURIMetaData.indexOf("<dc:title>");
            if (titleStart >= 0) {
                // 10 is the length of "<dc:title>". For "<dc:title>Song</dc:title>" this yields
                // "Song", with any XML entities left undecoded.
                titleStart += 10;
                int titleEnd = currentURIMetaData.indexOf("</dc:title>", titleStart);
                // If the closing tag is missing, indexOf returns -1 and the title stays empty.
                // Back-to-back tags give an empty title.
                if (titleEnd >= titleStart) {
                    title = currentURIMetaData.substring(titleStart, titleEnd);
                }
            }
        }

        mPlayer.setURI(uri, type, title, currentURIMetaData);
    }

    @Override
    public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        return mPlayer.getCurrentMediaInfo();
    }

    @Override
    public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        return mPlayer.getCurrentTransportInfo();
    }

    @Override
    public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        return mPlayer.getCurrentPositionInfo();
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        // Only network storage is advertised, matching the http: and file: URIs accepted above.
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        // Play mode is always reported as NORMAL.
        return new TransportSettings(PlayMode.NORMAL);
    }

    @Override
    public void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        mPlayer.stop();
    }

    @Override
    public void play(UnsignedIntegerFourBytes instanceId, String speed)
            throws AVTransportException {
        // The requested speed is ignored, so playback always runs at the player's normal rate.
        mPlayer.play();

    }

    @Override
    public void pause(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        mPlayer.pause();
    }

    @Override
    public void record(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        log.info("### TODO: Not implemented: Record");
    }

    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String unit,
                     String target) throws AVTransportException {
        try {
            // Throws IllegalArgumentException if unit is not supported
            SeekMode seekMode = SeekMode.valueOrExceptionOf(unit);

            if (seekMode.equals(SeekMode.REL_TIME)) {
                // Throws IllegalArgumentException if target is malformed
                int reltime = UTGeneralUtil.getRealTime(target) * 1000; // ms
                mPlayer.seek(reltime);
            } else {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException ex) {
            throw new AVTransportException(
                    AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, "Unsupported seek mode: " + unit);
        }
    }

    @Override
    public void next(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        log.info("### TODO: Not implemented: Next");
    }

    @Override
    public void previous(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        log.info("### TODO: Not implemented: Previous");
    }

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId,
                                      String nextURI, String nextURIMetaData)
            throws AVTransportException {
        log.info("### TODO: Not implemented: SetNextAVTransportURI");
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes instanceId,
                            String newPlayMode) throws AVTransportException {
        log.info("### TODO: Not implemented: SetPlayMode");
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId,
                                     String newRecordQualityMode) throws AVTransportException {
        log.info("### TODO: Not implemented: SetRecordQualityMode");
    }

    @Override
    protected TransportAction[] getCurrentTransportActions(
            UnsignedIntegerFourBytes instanceId) throws Exception {
        // Each call asks the player, so the allowed actions follow its current state.
        return mPlayer.getCurrentTransportActions();
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[]{mPlayer.getInstanceId()};
    }
}
