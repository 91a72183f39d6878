/*
 * Callbacks raised on playback events, with positions and durations in milliseconds.
 */
package cloud.dravenix.dravenix.dlna;

public interface UTMediaListener {
    void durationChanged(int milliseconds);

    void endOfMedia();

    void start();

    void stop();

    void positionChanged(int milliseconds);

    void pause();
}
