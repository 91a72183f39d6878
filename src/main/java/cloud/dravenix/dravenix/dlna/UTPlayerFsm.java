/*
 * Tracks a media player's playback state as a finite state machine driven by the UTPlayerEvent
 * values passed in by callers. onEvent asks the current state object for its successor, stores it
 * in mCurrentState, logs the transition and returns the new UTPlayerState value. Each state is a
 * single inner-class instance created once in the constructor, and all of them read the outer
 * instance's fields, so a transition is just a reference swap. Landing in the error state throws a
 * RuntimeException after the swap, so the machine stays in Error until a listened-idle event
 * arrives.
 */
package cloud.dravenix.dravenix.dlna;

import android.util.Log;

public class UTPlayerFsm {
	
	/**
	 * Tag for both the transition log and the error log; getName gives the fully qualified class
	 * name.
	 */
	private static final String LOGTAG = UTPlayerFsm.class.getName();
	
	public enum UTPlayerState 
	{ 
		/*
		 * Init  -->  Idle  -->  Buffering  -->  Ready  -->  Playing
		 *                            ^            |           |
		 *                            ----------- Paused <-----|
		 *                                                     |
		 *                                            Ended  <--
		 */
		UTPS_STATE_IDLE, UTPS_STATE_BUFFERING, UTPS_STATE_READY, 
        UTPS_STATE_ENDED, UTPS_STATE_PLAYING, UTPS_STATE_PAUSED, UTPS_STATE_ERROR
    };
    
    /**
     * Eleven events in three name groups (MP_*, INTENT_RECV_DLNA_ACTION_*, ACTIVITY_*); every
     * state's switch below names each of them, except Ended, which sends the four it omits to Idle
     * through its default.
     */
    public enum UTPlayerEvent 
    { 
    	UTPE_MP_STATE_LISTENED_IDLE, UTPE_MP_STATE_LISTENED_BUFFERING, UTPE_MP_STATE_LISTENED_READY, 
    	UTPE_MP_STATE_LISTENED_ENDED, UTPE_MP_IS_PLAYING_LISTENED_PLAYING, UTPE_MP_IS_PLAYING_LISTENED_NOT_PLAYING, 
    	UTPE_INTENT_RECV_DLNA_ACTION_PLAY, UTPE_INTENT_RECV_DLNA_ACTION_PAUSE, UTPE_INTENT_RECV_DLNA_ACTION_STOP,
    	UTPE_ACTIVITY_ON_START_OR_RESUME, UTPE_ACTIVITY_ON_PAUSE_OR_STOP
    };
    
    /**
     * Each subclass keeps its enum tag in mState, and its onEvent returns one of the outer state
     * fields or itself, never a new instance.
     */
    private abstract class UTPlayerStateAbstract
    {
    	protected UTPlayerState mState = null;
    	
    	protected UTPlayerStateAbstract(UTPlayerState state)
    	{
    		this.mState = state;
    	}
    	
    	/**
    	 * Must return a non-null state, because transferState calls getStateString on the result
    	 * right away.
    	 */
    	public abstract UTPlayerStateAbstract onEvent(UTPlayerEvent event);
    	
    	public abstract String getStateString();
    	
    	public UTPlayerState getState() 
    	{
    		return this.mState;
    	}
    };
    
    private class UTPlayerStateIdle extends UTPlayerStateAbstract
    {
    	UTPlayerStateIdle(UTPlayerState state)
    	{
    		super(state);
    	}
    	
    	/**
    	 * All eleven events are listed, so for non-null events Idle never leads to Error.
    	 * Player-state events move to the matching state, while play, pause, stop and lifecycle
    	 * events are ignored; for example, a DLNA PLAY before any buffering keeps the machine in
    	 * Idle.
    	 */
    	public UTPlayerStateAbstract onEvent(UTPlayerEvent event)
    	{
    		UTPlayerStateAbstract out = mStateError;
    		
    		switch (event)
    		{
    			case UTPE_MP_STATE_LISTENED_BUFFERING: 
    				out = mStateBuffering; 
    				break;
    			case UTPE_MP_STATE_LISTENED_IDLE: 
    				out = this; 
    				break;
    			case UTPE_MP_STATE_LISTENED_READY: 
    				out = mStateReady; 
    				break;
    			case UTPE_MP_STATE_LISTENED_ENDED: 
    				out = mStateEnded; 
    				break;
    			case UTPE_MP_IS_PLAYING_LISTENED_PLAYING: 
    			case UTPE_MP_IS_PLAYING_LISTENED_NOT_PLAYING: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PLAY: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PAUSE: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_STOP: 
    			case UTPE_ACTIVITY_ON_START_OR_RESUME: 
    			case UTPE_ACTIVITY_ON_PAUSE_OR_STOP: 
    				out = this; 
    				break;
    			default: 
    				out = mStateError; 
    				break;
    		}
    		
    		return out;
    	}
    	
    	public String getStateString()
    	{
    		return "State Idle";
    	}
    };
    
    private class UTPlayerStateError extends UTPlayerStateAbstract
    {
    	UTPlayerStateError(UTPlayerState state)
    	{
    		super(state);
    	}

    	/**
    	 * Only a listened-idle event leaves Error; every other event, null included, returns this,
    	 * so transferState throws again.
    	 */
    	public UTPlayerStateAbstract onEvent(UTPlayerEvent event)
    	{
    		UTPlayerStateAbstract out = this;

    		if (event == UTPlayerEvent.UTPE_MP_STATE_LISTENED_IDLE)
    			out = mStateIdle;
    		
    		return out;
    	}
    	
    	public String getStateString()
    	{
    		return "State Error";
    	}
    };
    
    private class UTPlayerStateBuffering extends UTPlayerStateAbstract
    {
    	UTPlayerStateBuffering(UTPlayerState state)
    	{
    		super(state);
    	}

    	/**
    	 * Buffering receiving UTPE_MP_IS_PLAYING_LISTENED_PLAYING is the one transition into Error
    	 * from any other state, so a playing report must follow a ready report. A DLNA STOP resets
    	 * to Idle, while play and pause commands and lifecycle events leave the machine here until
    	 * the player reports ready.
    	 */
    	public UTPlayerStateAbstract onEvent(UTPlayerEvent event)
    	{
    		UTPlayerStateAbstract out = mStateError;

    		switch (event)
    		{
    			case UTPE_MP_STATE_LISTENED_ENDED: 
    				out = mStateEnded; 
    				break;
    			case UTPE_MP_STATE_LISTENED_IDLE: 
    				out = mStateIdle; 
    				break;
    			case UTPE_MP_STATE_LISTENED_READY: 
    				out = mStateReady; 
    				break;
    			case UTPE_MP_STATE_LISTENED_BUFFERING: 
    			case UTPE_ACTIVITY_ON_START_OR_RESUME: 
    			case UTPE_ACTIVITY_ON_PAUSE_OR_STOP: 
    			case UTPE_MP_IS_PLAYING_LISTENED_NOT_PLAYING: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PLAY: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PAUSE: 
    				out = this; 
    				break;
    			case UTPE_INTENT_RECV_DLNA_ACTION_STOP: 
    				out = mStateIdle; 
    				break;
    			case UTPE_MP_IS_PLAYING_LISTENED_PLAYING: 
    				out = mStateError; 
    				break;
    			default: 
    				out = mStateError; 
    				break;
    		}

    		return out;
    	}
    	
    	public String getStateString()
    	{
    		return "State Buffering";
    	}
    };
    
    private class UTPlayerStateReady extends UTPlayerStateAbstract
    {
    	UTPlayerStateReady(UTPlayerState state)
    	{
    		super(state);
    	}

    	/**
    	 * Commands take effect here: PLAY or a playing report goes to Playing, PAUSE or a
    	 * not-playing report goes to Paused, and STOP goes to Idle.
    	 */
    	public UTPlayerStateAbstract onEvent(UTPlayerEvent event)
    	{
    		UTPlayerStateAbstract out = mStateError;

    		switch (event)
    		{
    			case UTPE_MP_STATE_LISTENED_ENDED: 
    				out = mStateEnded; 
    				break;
    			case UTPE_MP_STATE_LISTENED_IDLE: 
    				out = mStateIdle; 
    				break;
    			case UTPE_MP_STATE_LISTENED_BUFFERING: 
    				out = mStateBuffering; 
    				break;
    			case UTPE_MP_STATE_LISTENED_READY: 
    				out = this; 
    				break;
    			case UTPE_MP_IS_PLAYING_LISTENED_PLAYING: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PLAY: 
    				out = mStatePlaying; 
    				break;
    			case UTPE_MP_IS_PLAYING_LISTENED_NOT_PLAYING: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PAUSE: 
    				out = mStatePaused; 
    				break;
    			case UTPE_INTENT_RECV_DLNA_ACTION_STOP: 
    				out = mStateIdle; 
    				break;
    			case UTPE_ACTIVITY_ON_START_OR_RESUME: 
    			case UTPE_ACTIVITY_ON_PAUSE_OR_STOP: 
    				out = this; 
    				break;
    			default: 
    				out = mStateError; 
    				break;
    		}

    		return out;
    	}
    	
    	public String getStateString()
    	{
    		return "State Ready";
    	}
    };
    
    private class UTPlayerStateEnded extends UTPlayerStateAbstract
    {
    	UTPlayerStateEnded(UTPlayerState state)
    	{
    		super(state);
    	}

    	/**
    	 * Ended never yields Error: every DLNA action returns to Idle, so a PLAY after the end
    	 * must pass through Idle and Buffering again. Only buffering and ready reports skip Idle.
    	 */
    	public UTPlayerStateAbstract onEvent(UTPlayerEvent event)
    	{
    		UTPlayerStateAbstract out = mStateError;

    		switch (event)
    		{
    			case UTPE_MP_STATE_LISTENED_BUFFERING: 
    				out = mStateBuffering; 
    				break;
    			case UTPE_INTENT_RECV_DLNA_ACTION_PLAY: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PAUSE: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_STOP: 
    			case UTPE_MP_STATE_LISTENED_IDLE: 
    				out = mStateIdle; 
    				break;
    			case UTPE_MP_STATE_LISTENED_READY: 
    				out = mStateReady; 
    				break;
    			// Reached by the two is-playing events and the two activity events, which the
    			// cases above omit; for example, UTPE_ACTIVITY_ON_START_OR_RESUME after playback
    			// ends lands in Idle.
    			default: 
    				out = mStateIdle; 
    				break;
    		}

    		return out;
    	}
    	
    	public String getStateString()
    	{
    		return "State Ended";
    	}
    };

    private class UTPlayerStatePlaying extends UTPlayerStateAbstract
    {
    	UTPlayerStatePlaying(UTPlayerState state)
    	{
    		super(state);
    	}

    	/**
    	 * A lifecycle pause or stop is handled like a DLNA PAUSE and moves to Paused, while
    	 * resume, PLAY, a playing report and a ready report keep Playing.
    	 */
    	public UTPlayerStateAbstract onEvent(UTPlayerEvent event)
    	{
    		UTPlayerStateAbstract out = mStateError;

    		switch (event)
    		{
    			case UTPE_ACTIVITY_ON_PAUSE_OR_STOP: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PAUSE: 
    			case UTPE_MP_IS_PLAYING_LISTENED_NOT_PLAYING: 
    				out = mStatePaused; 
    				break;
    			case UTPE_INTENT_RECV_DLNA_ACTION_STOP: 
    			case UTPE_MP_STATE_LISTENED_IDLE: 
    				out = mStateIdle; 
    				break;
    			case UTPE_MP_STATE_LISTENED_ENDED: 
    				out = mStateEnded; 
    				break;
    			case UTPE_MP_STATE_LISTENED_BUFFERING: 
    				out = mStateBuffering; 
    				break;
    			case UTPE_ACTIVITY_ON_START_OR_RESUME: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PLAY: 
    			case UTPE_MP_IS_PLAYING_LISTENED_PLAYING: 
    			case UTPE_MP_STATE_LISTENED_READY: 
    				out = this; 
    				break;
    			default: 
    				out = mStateError; 
    				break;
    		}

    		return out;
    	}
    	
    	public String getStateString()
    	{
    		return "State Playing";
    	}
    };

    private class UTPlayerStatePaused extends UTPlayerStateAbstract
    {
    	UTPlayerStatePaused(UTPlayerState state)
    	{
    		super(state);
    	}

    	/**
    	 * The counterpart of Playing: PLAY or a playing report resumes to Playing, repeated
    	 * pauses, lifecycle events, ready and not-playing reports keep Paused, and buffering and
    	 * ended reports follow the player.
    	 */
    	public UTPlayerStateAbstract onEvent(UTPlayerEvent event)
    	{
    		UTPlayerStateAbstract out = mStateError;

    		switch (event)
    		{
    			case UTPE_INTENT_RECV_DLNA_ACTION_STOP: 
    			case UTPE_MP_STATE_LISTENED_IDLE: 
    				out = mStateIdle; 
    				break;
    			case UTPE_ACTIVITY_ON_START_OR_RESUME: 
    			case UTPE_ACTIVITY_ON_PAUSE_OR_STOP: 
    			case UTPE_INTENT_RECV_DLNA_ACTION_PAUSE: 
    			case UTPE_MP_STATE_LISTENED_READY: 
    			case UTPE_MP_IS_PLAYING_LISTENED_NOT_PLAYING: 
    				out = this; 
    				break;
    			case UTPE_INTENT_RECV_DLNA_ACTION_PLAY: 
    			case UTPE_MP_IS_PLAYING_LISTENED_PLAYING: 
    				out = mStatePlaying; 
    				break;
    			case UTPE_MP_STATE_LISTENED_BUFFERING: 
    				out = mStateBuffering; 
    				break;
    			case UTPE_MP_STATE_LISTENED_ENDED: 
    				out = mStateEnded; 
    				break;
    			default: 
    				out = mStateError; 
    				break;
    		}

    		return out;
    	}
    	
    	public String getStateString()
    	{
    		return "State Paused";
    	}
    };

    /**
     * One shared instance per state; the inner classes read these fields when onEvent runs, so
     * transitions work only after the constructor has assigned them all.
     */
    private UTPlayerStateError mStateError =  null;
    private UTPlayerStateIdle mStateIdle = null;
    private UTPlayerStateBuffering mStateBuffering = null;
    private UTPlayerStateReady mStateReady = null;
    private UTPlayerStatePlaying mStatePlaying = null;
    private UTPlayerStatePaused mStatePaused = null;
    private UTPlayerStateEnded mStateEnded = null;
    /**
     * Starts at Idle and is replaced only inside transferState.
     */
    private UTPlayerStateAbstract mCurrentState = null;
    
    public UTPlayerFsm()
    {
    	this.mStateError = new UTPlayerStateError(UTPlayerState.UTPS_STATE_ERROR);
    	this.mStateIdle = new UTPlayerStateIdle(UTPlayerState.UTPS_STATE_IDLE);
    	this.mStateBuffering = new UTPlayerStateBuffering(UTPlayerState.UTPS_STATE_BUFFERING);
    	this.mStateReady = new UTPlayerStateReady(UTPlayerState.UTPS_STATE_READY);
    	this.mStatePlaying = new UTPlayerStatePlaying(UTPlayerState.UTPS_STATE_PLAYING);
    	this.mStatePaused = new UTPlayerStatePaused(UTPlayerState.UTPS_STATE_PAUSED);
    	this.mStateEnded = new UTPlayerStateEnded(UTPlayerState.UTPS_STATE_ENDED);
    	
    	mCurrentState = mStateIdle;
    }
    
    /**
     * Returns the state after the event; for example, from Ready,
     * UTPE_INTENT_RECV_DLNA_ACTION_PAUSE returns UTPS_STATE_PAUSED. If the event leads to Error,
     * the exception from transferState propagates and nothing is returned. A null event makes the
     * enum switch in any non-error state throw NullPointerException.
     */
    public UTPlayerState onEvent(UTPlayerEvent event)
    {
    	this.transferState(event);
    	
    	return this.mCurrentState.getState();
    }

    /**
     * Assigns mCurrentState before the error check, so after a throw the machine is already in
     * Error and getCurrentState reports UTPS_STATE_ERROR. Nothing here synchronizes the read and
     * write of mCurrentState, so calls from several threads can interleave.
     */
    private void transferState(UTPlayerEvent event)
    {
    	String strBeforeState = this.mCurrentState.getStateString();
    	
    	this.mCurrentState = this.mCurrentState.onEvent(event);
    	
    	String strNewState = this.mCurrentState.getStateString();
    	
    	// Every transition is logged at info level, self-loops included, e.g. "State Ready --->
    	// Evt(UTPE_INTENT_RECV_DLNA_ACTION_PLAY) ---> State Playing".
    	Log.i(LOGTAG, strBeforeState + " ---> Evt(" + event + ") ---> " + strNewState);
    	
    	// A reference comparison is enough because each state exists as exactly one instance.
    	if (this.mCurrentState == this.mStateError)
    	{
    		String errMsg = "########  State Enter ERROR  ########";
    		Log.e(LOGTAG, errMsg); 
    		throw new RuntimeException(errMsg);
    	}
    }
    
    /**
     * Reads the state without firing an event or logging.
     */
    public UTPlayerState getCurrentState()
    {
        return this.currentState().getState();
    }
    
    private UTPlayerStateAbstract currentState()
    {
        return this.mCurrentState;
    }
}
