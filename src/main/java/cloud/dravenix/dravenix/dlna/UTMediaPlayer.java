/*
 * Keeps the renderer's single instance state and turns AVTransport and RenderingControl calls into
 * broadcasts to the player screen. setURI, play, pause, stop, seek and the volume setters update
 * the fields, record the matching variables in the two LastChange objects and run the fire
 * runnable so subscribers receive them. play opens UTPlayerActivity with this object as its static
 * listener. The screen then calls back durationChanged, positionChanged, start, pause, stop and
 * endOfMedia, which move mState. Field reads and writes go through synchronized methods, so
 * service threads and the screen's main thread see one state.
 */
package cloud.dravenix.dravenix.dlna;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URI;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * The renderer's one player: holds the media, transport state, position and volume that the
 * services report, sends the commands to the player screen as UTDlnaAction intents, and hears the
 * state the screen reaches through UTMediaListener. Each change goes into the LastChange and is
 * fired to subscribed control points.
 */
public class UTMediaPlayer implements UTMediaListener {
    /**
     * Instance 0 is the only one this player has; every evented value is recorded under it.
     */
    private final UnsignedIntegerFourBytes mInstanceId = new UnsignedIntegerFourBytes(0);
    private final Context mContext;
    private final boolean mShowPlayer;
    private final LastChange mAvTransportLastChange;
    private final LastChange mRenderingLastChange;
    private final Runnable mFireLastChange;

    /**
     * NO_MEDIA_PRESENT until the first setURI; no transition below ever sets it again.
     */
    private TransportState mState = TransportState.NO_MEDIA_PRESENT;
    private URI mUri;
    private String mType = "video";
    private String mTitle = "";
    private String mMetadata = "";
    private int mDurationMs;
    private int mPositionMs;
    /**
     * The volume factor handed to the screen, 1 meaning full; mute is kept apart so that unmuting
     * brings the level back.
     */
    private float mVolume = 1f;
    private boolean mMute;

    UTMediaPlayer(Context context, boolean showPlayer, LastChange avTransportLastChange,
                  LastChange renderingLastChange, Runnable fireLastChange) {
        mContext = context;
        mShowPlayer = showPlayer;
        mAvTransportLastChange = avTransportLastChange;
        mRenderingLastChange = renderingLastChange;
        mFireLastChange = fireLastChange;
    }

    public UnsignedIntegerFourBytes getInstanceId() {
        return mInstanceId;
    }

    public synchronized void setURI(URI uri, String type, String title, String metadata) {
        // A screen already playing or paused is told to stop before the new media replaces it.
        if (mState == TransportState.PLAYING || mState == TransportState.PAUSED_PLAYBACK) {
            send(UTDlnaAction.STOP);
        }
        mUri = uri;
        mType = type;
        mTitle = title;
        mMetadata = metadata == null ? "" : metadata;
        // Duration and position belonged to the old media, so they read 0 until the screen reports
        // again.
        mDurationMs = 0;
        mPositionMs = 0;
        // These values are only recorded here; the single fire inside transportStateChanged below
        // sends them together with the STOPPED state.
        mAvTransportLastChange.setEventedValue(mInstanceId,
                new AVTransportVariable.AVTransportURI(uri),
                new AVTransportVariable.AVTransportURIMetaData(mMetadata),
                new AVTransportVariable.CurrentTrackURI(uri),
                new AVTransportVariable.CurrentTrackMetaData(mMetadata));
        transportStateChanged(TransportState.STOPPED);
    }

    /**
     * Resumes a paused screen, or opens the screen on the media.
     */
    public synchronized void play() {
        if (mUri == null) {
            return;
        }
        if (mState == TransportState.PAUSED_PLAYBACK) {
            send(UTDlnaAction.PLAY);
            return;
        }
        if (mState == TransportState.PLAYING) {
            return;
        }
        // From STOPPED or TRANSITIONING the state reads TRANSITIONING until the screen reports
        // start; when the screen is not shown it stays there.
        transportStateChanged(TransportState.TRANSITIONING);
        if (mShowPlayer) {
            // Set before the screen starts so that its callbacks reach this player. NEW_TASK lets
            // a non-Activity context start it. SINGLE_TOP hands a screen already on top the new
            // intent instead of stacking another. The volume extra comes from getVolume, so a
            // muted player opens the screen at 0.
            UTPlayerActivity.sListener = this;
            Intent intent = new Intent(mContext, UTPlayerActivity.class)
                    .setAction(UTDlnaAction.DMR)
                    .setData(Uri.parse(mUri.toString()))
                    .putExtra("type", mType)
                    .putExtra("title", mTitle)
                    .putExtra("volume", getVolume())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
        }
    }

    /**
     * Both the service's command and the screen's report: the screen ignores a pause it has
     * already made.
     */
    @Override
    public synchronized void pause() {
        send(UTDlnaAction.PAUSE);
        // Only PLAYING moves to PAUSED_PLAYBACK; a pause in any other state just forwards the
        // broadcast.
        if (mState == TransportState.PLAYING) {
            transportStateChanged(TransportState.PAUSED_PLAYBACK);
        }
    }

    /**
     * Both the service's command and the screen's report, like pause.
     */
    @Override
    public synchronized void stop() {
        send(UTDlnaAction.STOP);
        // With no media set the state stays NO_MEDIA_PRESENT; otherwise it becomes STOPPED and is
        // fired again even if it already was.
        if (mUri != null) {
            transportStateChanged(TransportState.STOPPED);
        }
    }

    /**
     * Only a broadcast; mPositionMs changes when the screen reports the new position through
     * positionChanged.
     */
    public void seek(int milliseconds) {
        mContext.sendBroadcast(action(UTDlnaAction.SEEK).putExtra("position", milliseconds));
    }

    public synchronized float getVolume() {
        // Muted reads 0 whatever mVolume holds, so the screen is silenced without losing the
        // level.
        return mMute ? 0 : mVolume;
    }

    public synchronized void setVolume(float volume) {
        mVolume = volume;
        // The evented volume is the factor times 100, truncated: 0.75 becomes 75.
        mRenderingLastChange.setEventedValue(mInstanceId, new RenderingControlVariable.Volume(
                new ChannelVolume(Channel.Master, (int) (volume * 100))));
        volumeChanged();
    }

    public synchronized void setMute(boolean mute) {
        mMute = mute;
        mRenderingLastChange.setEventedValue(mInstanceId,
                new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
        volumeChanged();
    }

    private void volumeChanged() {
        // The screen gets the effective volume, so mute and volume changes reach it through the
        // same extra.
        mContext.sendBroadcast(action(UTDlnaAction.SET_VOLUME).putExtra("volume", getVolume()));
        mFireLastChange.run();
    }

    public synchronized MediaInfo getCurrentMediaInfo() {
        // The track count is 1 once a URI is set, otherwise 0 with an empty URI.
        return new MediaInfo(mUri == null ? "" : mUri.toString(), mMetadata,
                new UnsignedIntegerFourBytes(mUri == null ? 0 : 1), time(mDurationMs), StorageMedium.NETWORK);
    }

    public synchronized TransportInfo getCurrentTransportInfo() {
        return new TransportInfo(mState);
    }

    public synchronized PositionInfo getCurrentPositionInfo() {
        // Relative and absolute time both carry the last reported position.
        return new PositionInfo(mUri == null ? 0 : 1, time(mDurationMs), mMetadata,
                mUri == null ? "" : mUri.toString(), time(mPositionMs), time(mPositionMs),
                Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * The actions offered in each state; NO_MEDIA_PRESENT and any other state offer none.
     */
    public synchronized TransportAction[] getCurrentTransportActions() {
        switch (mState) {
            case PLAYING:
                return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
            case PAUSED_PLAYBACK:
                return new TransportAction[]{TransportAction.Stop, TransportAction.Play, TransportAction.Seek};
            case STOPPED:
                return new TransportAction[]{TransportAction.Play};
            case TRANSITIONING:
                return new TransportAction[]{TransportAction.Stop};
            default:
                return new TransportAction[0];
        }
    }

    private Intent action(String action) {
        // Limiting the broadcast to this app's package keeps it inside the app, where the screen's
        // receiver listens.
        return new Intent(action).setPackage(mContext.getPackageName());
    }

    private void send(String action) {
        mContext.sendBroadcast(action(action));
    }

    private static String time(int milliseconds) {
        // Integer division keeps whole seconds: 10500 ms gives 10.
        return UTGeneralUtil.format(milliseconds / 1000);
    }

    private synchronized void transportStateChanged(TransportState state) {
        // mState is set first because getCurrentTransportActions reads it to compute the actions
        // evented alongside it.
        mState = state;
        mAvTransportLastChange.setEventedValue(mInstanceId,
                new AVTransportVariable.TransportState(state),
                new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions()));
        mFireLastChange.run();
    }

    // The screen's reports.

    @Override
    public synchronized void durationChanged(int milliseconds) {
        mDurationMs = milliseconds;
        // Recorded both as media and as track duration, since the renderer plays one track.
        mAvTransportLastChange.setEventedValue(mInstanceId,
                new AVTransportVariable.CurrentMediaDuration(time(milliseconds)),
                new AVTransportVariable.CurrentTrackDuration(time(milliseconds)));
        mFireLastChange.run();
    }

    @Override
    public synchronized void positionChanged(int milliseconds) {
        // Stored without firing an event; it is only read through getCurrentPositionInfo.
        mPositionMs = milliseconds;
    }

    @Override
    public void start() {
        // The screen calls this both for a video it starts or resumes and for an image it has
        // shown.
        transportStateChanged(TransportState.PLAYING);
    }

    @Override
    public synchronized void endOfMedia() {
        // The position goes back to 0 so that finished media reads from the start.
        mPositionMs = 0;
        transportStateChanged(TransportState.STOPPED);
    }
}
