/*
 * Receives each event from the Asterisk manager connection and forwards the five supported kinds
 * to the matching fire method of the IConnectAsterisk it was built with. Any other event type is
 * ignored silently. JStartAsterisk creates this adapter in connect, passing itself, so events flow
 * from the library into this class and then out to the registered listeners.
 */
package com.obroro.asterisk.events;

import com.obroro.asterisk.started.IConnectAsterisk;

import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.event.DisconnectEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.MessageWaitingEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.VarSetEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JAsteriskEvents implements ManagerEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(JAsteriskEvents.class);
    /**
     * Target of every forwarded event; in the shown code it is the JStartAsterisk that created
     * this adapter.
     */
    private IConnectAsterisk start;

    public JAsteriskEvents(IConnectAsterisk start) {
        this.start = start;

    }

    @Override
    public void onManagerEvent(ManagerEvent event) {
        // Matches on the simple class name, so the casts below hold only because each name
        // identifies the exact event class; a subclass has another simple name and reaches no
        // case.
        switch (event.getClass().getSimpleName()) {
            case "HangupEvent":
                start.fireMessageHangUpEvent((HangupEvent) event);
                break;
            case "MessageWaitingEvent":
                start.fireMessageMessageWaitingEvent((MessageWaitingEvent) event);
                break;
            case "NewChannelEvent":
                start.fireMessageNewChannelEvent((NewChannelEvent) event);
                break;
            case "DisconnectEvent":
                start.fireMessageDisconnectEvent((DisconnectEvent) event);
                break;
            case "VarSetEvent":
                start.fireMessageMessageVarSetEvent((VarSetEvent) event);
                break;
        }
    }

}
