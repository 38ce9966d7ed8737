/*
 * Carries a command name and an event server id to EventBus subscribers such as MainActivity.
 */
package taldaza.wuff2018;

public class EventBusCustomCommandEvent {

    public final String command;
    public final int servid;

    public EventBusCustomCommandEvent(String command, int servid) {
        this.command = command;
        this.servid = servid;
    }
}
