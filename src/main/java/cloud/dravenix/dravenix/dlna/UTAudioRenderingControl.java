/*
 * Maps UPnP RenderingControl volume and mute calls onto a UTMediaPlayer for the Master channel
 * alone. Any other channel name makes every getter and setter throw ARGUMENT_VALUE_INVALID. Volume
 * travels as 0 to 100 on the UPnP side and is scaled by 100 to and from the player's float volume.
 * A single instance id, taken from the player, is advertised.
 */
package cloud.dravenix.dravenix.dlna;

import android.util.Log;

import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;

public class UTAudioRenderingControl extends AbstractAudioRenderingControl {
    private static final String LOGTAG = UTAudioRenderingControl.class
            .getName();

    private final UTMediaPlayer mPlayer;

    protected UTAudioRenderingControl(LastChange lastChange,
                                      UTMediaPlayer player) {
        super(lastChange);

        this.mPlayer = player;
    }

    protected void checkChannel(String channelName)
            throws RenderingControlException {
        Channel channel = getChannel(channelName);
        if (!channel.equals(Channel.Master)) {
            throw new RenderingControlException(ErrorCode.ARGUMENT_VALUE_INVALID, "Unsupported audio channel: " + channelName);
        }
    }

    @Override
    public boolean getMute(UnsignedIntegerFourBytes instanceId,
                           String channelName) throws RenderingControlException {
        checkChannel(channelName);
        // Mute is reported only when the player's volume is exactly 0, not from the flag that
        // setMute passes to the player.
        return mPlayer.getVolume() == 0;
    }

    @Override
    public void setMute(UnsignedIntegerFourBytes instanceId, String channelName,
                        boolean desiredMute) throws RenderingControlException {
        checkChannel(channelName);
        Log.v(LOGTAG, "Setting backend mute to: " + desiredMute);
        mPlayer.setMute(desiredMute);
    }

    @Override
    public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId,
                                             String channelName) throws RenderingControlException {
        checkChannel(channelName);
        float volume = mPlayer.getVolume();
        // The cast truncates, so a player volume of 0.355 reports 35.
        int intvolume = (int) (volume * 100);
        return new UnsignedIntegerTwoBytes(intvolume);
    }

    @Override
    public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName,
                          UnsignedIntegerTwoBytes desiredVolume)
            throws RenderingControlException {
        checkChannel(channelName);
        // Divides by 100, so a requested 35 reaches the player as 0.35.
        float volume = (float) desiredVolume.getValue().longValue() / 100;
        Log.v(LOGTAG, "Setting backend volume to: " + volume);
        mPlayer.setVolume(volume);
    }

    @Override
    protected Channel[] getCurrentChannels() {
        return new Channel[]{Channel.Master};
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[]{mPlayer.getInstanceId()};
    }
}
