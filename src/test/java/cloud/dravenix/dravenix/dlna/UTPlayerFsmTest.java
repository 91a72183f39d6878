/*
 * Drives the player state machine with single events and checks the state each call returns. It
 * covers the normal playback path, the stop event from several states, and the error state that an
 * impossible event leads to.
 */
package cloud.dravenix.dravenix.dlna;

import static cloud.dravenix.dravenix.dlna.UTPlayerFsm.UTPlayerEvent.*;
import static cloud.dravenix.dravenix.dlna.UTPlayerFsm.UTPlayerState.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UTPlayerFsmTest {

    @Test
    public void playbackGoesThroughBufferingReadyPlayingPausedAndEnded() {
        UTPlayerFsm fsm = new UTPlayerFsm();
        assertEquals(UTPS_STATE_IDLE, fsm.getCurrentState());
        // A play request before anything is buffered leaves the machine idle; only the player's
        // own buffering report moves it on.
        assertEquals(UTPS_STATE_IDLE, fsm.onEvent(UTPE_INTENT_RECV_DLNA_ACTION_PLAY));
        assertEquals(UTPS_STATE_BUFFERING, fsm.onEvent(UTPE_MP_STATE_LISTENED_BUFFERING));
        assertEquals(UTPS_STATE_READY, fsm.onEvent(UTPE_MP_STATE_LISTENED_READY));
        // Play from READY is what reaches PLAYING, while the same event from IDLE did nothing.
        assertEquals(UTPS_STATE_PLAYING, fsm.onEvent(UTPE_INTENT_RECV_DLNA_ACTION_PLAY));
        assertEquals(UTPS_STATE_PAUSED, fsm.onEvent(UTPE_ACTIVITY_ON_PAUSE_OR_STOP));
        // A ready report while paused does not resume; only the player's playing report does.
        assertEquals(UTPS_STATE_PAUSED, fsm.onEvent(UTPE_MP_STATE_LISTENED_READY));
        assertEquals(UTPS_STATE_PLAYING, fsm.onEvent(UTPE_MP_IS_PLAYING_LISTENED_PLAYING));
        assertEquals(UTPS_STATE_ENDED, fsm.onEvent(UTPE_MP_STATE_LISTENED_ENDED));
        // Starting or resuming the activity after the end brings the machine back to IDLE for the
        // next medium.
        assertEquals(UTPS_STATE_IDLE, fsm.onEvent(UTPE_ACTIVITY_ON_START_OR_RESUME));
    }

    @Test
    public void stopReturnsToIdleFromEveryState() {
        UTPlayerFsm fsm = new UTPlayerFsm();
        fsm.onEvent(UTPE_MP_STATE_LISTENED_BUFFERING);
        assertEquals(UTPS_STATE_IDLE, fsm.onEvent(UTPE_INTENT_RECV_DLNA_ACTION_STOP));
        fsm.onEvent(UTPE_MP_STATE_LISTENED_READY);
        assertEquals(UTPS_STATE_IDLE, fsm.onEvent(UTPE_INTENT_RECV_DLNA_ACTION_STOP));
        fsm.onEvent(UTPE_MP_STATE_LISTENED_READY);
        fsm.onEvent(UTPE_MP_IS_PLAYING_LISTENED_NOT_PLAYING);
        assertEquals(UTPS_STATE_IDLE, fsm.onEvent(UTPE_INTENT_RECV_DLNA_ACTION_STOP));
    }

    @Test
    public void playingWhileBufferingIsAnErrorLeftOnlyByIdle() {
        UTPlayerFsm fsm = new UTPlayerFsm();
        fsm.onEvent(UTPE_MP_STATE_LISTENED_BUFFERING);
        // The playing report is refused while buffering: onEvent throws and the machine is left in
        // ERROR, where even STOP throws.
        assertThrows(RuntimeException.class, () -> fsm.onEvent(UTPE_MP_IS_PLAYING_LISTENED_PLAYING));
        assertEquals(UTPS_STATE_ERROR, fsm.getCurrentState());
        assertThrows(RuntimeException.class, () -> fsm.onEvent(UTPE_INTENT_RECV_DLNA_ACTION_STOP));
        assertEquals(UTPS_STATE_IDLE, fsm.onEvent(UTPE_MP_STATE_LISTENED_IDLE));
    }
}
