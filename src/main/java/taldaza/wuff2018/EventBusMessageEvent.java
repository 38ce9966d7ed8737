/*
 * Wraps a status string posted over EventBus for subscribers to match.
 */
package taldaza.wuff2018;

public class EventBusMessageEvent {

    public final String message;

    public EventBusMessageEvent(String info) {
        this.message = info;
    }
}
