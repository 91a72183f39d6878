/*
 * Posts an Event to EventBus's default bus for its subscribers.
 */
package cloud.dravenix.speedcntv.util.eventbus;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtil {

    public static void sendEvent(Event event) {
        EventBus.getDefault().post(event);
    }
}
