/*
 * Action strings for intents within the DLNA renderer. Each is prefixed with this package's
 * dlna.action path, and VIDEO_PLAY nests a further level.
 */
package cloud.dravenix.dravenix.dlna;

public class UTDlnaAction {
    public static final String DMR = "cloud.dravenix.dravenix.dlna.action.dmr";
    public static final String PLAY = "cloud.dravenix.dravenix.dlna.action.play";
    public static final String STOP = "cloud.dravenix.dravenix.dlna.action.stop";
    public static final String PAUSE = "cloud.dravenix.dravenix.dlna.action.pause";
    public static final String SEEK = "cloud.dravenix.dravenix.dlna.action.seek";
    public static final String SET_VOLUME = "cloud.dravenix.dravenix.dlna.action.setvolume";
    public static final String VIDEO_PLAY = "cloud.dravenix.dravenix.dlna.action.video.play";
}
