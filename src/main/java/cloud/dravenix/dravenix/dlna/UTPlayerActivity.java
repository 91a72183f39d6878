/*
 * Shows one media item at a time on the TV and reports its progress back to the renderer.
 * UTMediaPlayer starts it with the URI, type, title and volume. open builds a MediaPlayer for
 * video and audio, or loads a bitmap for images. Commands arrive as package-local broadcasts
 * handled by mReceiver. UTPlayerFsm decides when play and pause really act. Each state reached,
 * the duration and a once-a-second position go to the static sListener, and onDestroy releases the
 * MediaPlayer.
 */
package cloud.dravenix.dravenix.dlna;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.dravenix.dravenix.dlna.UTPlayerFsm.UTPlayerEvent;
import cloud.dravenix.dravenix.dlna.UTPlayerFsm.UTPlayerState;
import cloud.dravenix.speedcntv.R;

import java.io.InputStream;
import java.net.URL;

/**
 * The player screen: plays video and audio with the platform's media player, or shows an image.
 * UTDlnaAction broadcasts drive it, UTPlayerFsm tracks its state, and UTMediaListener hears what
 * it reaches.
 */
public class UTPlayerActivity extends Activity implements SurfaceHolder.Callback {
    private static final String LOGTAG = UTPlayerActivity.class.getName();

    /**
     * Static because the system creates the activity, not the player; UTMediaPlayer sets it before
     * each start, and every callback here assumes it is set.
     */
    static UTMediaListener sListener;

    private final UTPlayerFsm mFsm = new UTPlayerFsm();
    /**
     * Created with the activity on the main thread, so posted work runs there; onDestroy clears
     * what it holds.
     */
    private final Handler mHandler = new Handler();
    private MediaPlayer mPlayer;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurface;
    private ImageView mImage;
    private TextView mTitle;
    /**
     * Kept apart from the MediaPlayer so that a volume sent while none exists applies to the next
     * one.
     */
    private float mVolume = 1f;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UTDlnaAction.PLAY.equals(action)) {
                play(UTPlayerEvent.UTPE_INTENT_RECV_DLNA_ACTION_PLAY);
            } else if (UTDlnaAction.PAUSE.equals(action)) {
                pause(UTPlayerEvent.UTPE_INTENT_RECV_DLNA_ACTION_PAUSE);
            } else if (UTDlnaAction.STOP.equals(action)) {
                mFsm.onEvent(UTPlayerEvent.UTPE_INTENT_RECV_DLNA_ACTION_STOP);
                finish();
            } else if (UTDlnaAction.SEEK.equals(action) && mPlayer != null) {
                // Seeks are ignored for images, which have no MediaPlayer. The position is
                // reported at once, so a seek while paused shows up in position queries before any
                // tick.
                int position = intent.getIntExtra("position", 0);
                mPlayer.seekTo(position);
                sListener.positionChanged(position);
            } else if (UTDlnaAction.SET_VOLUME.equals(action)) {
                mVolume = intent.getFloatExtra("volume", mVolume);
                if (mPlayer != null) {
                    mPlayer.setVolume(mVolume, mVolume);
                }
            }
        }
    };

    private final Runnable mPositionTick = new Runnable() {
        @Override
        public void run() {
            // Reports only while Playing, but always reschedules itself 1000 ms later until
            // onDestroy removes it.
            if (mPlayer != null && mFsm.getCurrentState() == UTPlayerState.UTPS_STATE_PLAYING) {
                sListener.positionChanged(mPlayer.getCurrentPosition());
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mSurface = (SurfaceView) findViewById(R.id.player_surface);
        mImage = (ImageView) findViewById(R.id.player_image);
        mTitle = (TextView) findViewById(R.id.player_title);
        mSurface.getHolder().addCallback(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UTDlnaAction.PLAY);
        filter.addAction(UTDlnaAction.PAUSE);
        filter.addAction(UTDlnaAction.STOP);
        filter.addAction(UTDlnaAction.SEEK);
        filter.addAction(UTDlnaAction.SET_VOLUME);
        // From API 33 a runtime receiver must declare whether it is exported; not exported keeps
        // out other apps' broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        mHandler.post(mPositionTick);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest media rather than the one the screen was
        // created with.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // A screen on top receives new media here through SINGLE_TOP, so any earlier MediaPlayer
        // is released first.
        release();
        Uri uri = intent.getData();
        mVolume = intent.getFloatExtra("volume", mVolume);
        mTitle.setText(intent.getStringExtra("title"));
        // Images skip the MediaPlayer and the FSM, and mPlayer stays null.
        if ("image".equals(intent.getStringExtra("type"))) {
            mSurface.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);
            showImage(uri);
            return;
        }
        mImage.setVisibility(View.GONE);
        mSurface.setVisibility(View.VISIBLE);
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ready is recorded first, so the play event finds the FSM in Ready and starts the
                // media.
                mFsm.onEvent(UTPlayerEvent.UTPE_MP_STATE_LISTENED_READY);
                sListener.durationChanged(mp.getDuration());
                play(UTPlayerEvent.UTPE_MP_IS_PLAYING_LISTENED_PLAYING);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mFsm.onEvent(UTPlayerEvent.UTPE_MP_STATE_LISTENED_ENDED);
                sListener.endOfMedia();
                finish();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener; the renderer hears stop instead of endOfMedia.
                Log.e(LOGTAG, "media player error " + what + "/" + extra);
                mFsm.onEvent(UTPlayerEvent.UTPE_MP_STATE_LISTENED_IDLE);
                sListener.stop();
                finish();
                return true;
            }
        });
        try {
            mPlayer.setDataSource(this, uri);
            // Without a surface yet, the display is attached later in surfaceCreated.
            if (mSurfaceHolder != null) {
                mPlayer.setDisplay(mSurfaceHolder);
            }
            mPlayer.setVolume(mVolume, mVolume);
            mPlayer.prepareAsync();
            mFsm.onEvent(UTPlayerEvent.UTPE_MP_STATE_LISTENED_BUFFERING);
        } catch (Exception e) {
            // A bad URI or data source stops the renderer and closes the screen.
            Log.e(LOGTAG, "cannot open " + uri, e);
            sListener.stop();
            finish();
        }
    }

    private void showImage(final Uri uri) {
        // The stream is read off the main thread, where network access is not allowed, and the
        // result is posted back to it; URL.openStream also takes file: URIs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e(LOGTAG, "cannot load " + uri, e);
                }
                final Bitmap image = bitmap;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // decodeStream yields null for data it cannot decode, so a failed load and
                        // an unreadable image both stop the renderer.
                        if (image == null) {
                            sListener.stop();
                            finish();
                            return;
                        }
                        mImage.setImageBitmap(image);
                        sListener.start();
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the media from Ready or Paused; in any other state the event is only recorded.
     */
    private void play(UTPlayerEvent event) {
        // Taken before the event, so a play that finds the media already Playing neither starts it
        // nor reports it twice.
        UTPlayerState before = mFsm.getCurrentState();
        if (mPlayer != null && mFsm.onEvent(event) == UTPlayerState.UTPS_STATE_PLAYING
                && before != UTPlayerState.UTPS_STATE_PLAYING) {
            mPlayer.start();
            sListener.start();
        }
    }

    private void pause(UTPlayerEvent event) {
        // The PAUSE broadcast that sListener.pause sends back arrives here again and is skipped
        // unless the FSM still reads Playing.
        if (mPlayer != null && mFsm.getCurrentState() == UTPlayerState.UTPS_STATE_PLAYING) {
            mPlayer.pause();
            mFsm.onEvent(event);
            sListener.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFsm.onEvent(UTPlayerEvent.UTPE_ACTIVITY_ON_START_OR_RESUME);
    }

    @Override
    protected void onPause() {
        // Leaving the screen pauses the media and reports it like a pause command.
        pause(UTPlayerEvent.UTPE_ACTIVITY_ON_PAUSE_OR_STOP);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the position tick and any posted work before the views go away.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
        release();
        super.onDestroy();
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            // Recorded only when a player existed, so an image screen leaves the FSM alone.
            mFsm.onEvent(UTPlayerEvent.UTPE_INTENT_RECV_DLNA_ACTION_STOP);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mPlayer != null) {
            // Detached so that the MediaPlayer stops drawing into a surface that is gone.
            mPlayer.setDisplay(null);
        }
    }
}
