package cloud.dravenix.speedcntv.util.eventbus;

/**
 * An EventBus message carrying its data, such as the name of what happened.
 */
public class Event<T> {
    private final T data;

    public Event(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
