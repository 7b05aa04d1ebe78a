/*
 * Declares one callback interface for each Asterisk manager event type that JStartAsterisk
 * dispatches. Each interface extends the empty Listener marker, so listeners of every kind can
 * share one multimap keyed by interface class.
 */
package com.obroro.asterisk.events;

import org.asteriskjava.manager.event.DisconnectEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.MessageWaitingEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.VarSetEvent;

public interface IAsterisk {
    
    /**
     * Marker only: it lets different listener kinds be stored together, and each is cast back to
     * its concrete interface when an event fires.
     */
    public static interface Listener {
        
    }
    
    public static interface OnVarSetListener extends Listener {

        void onVarSet(VarSetEvent event);

    }

    public static interface OnDisconnectListener extends Listener {

        void onDisconnect(DisconnectEvent event);

    }

    public static interface OnNewChannelListener extends Listener {

        void onNewChannel(NewChannelEvent event);

    }
    
    public static interface OnMessageWaitingListener extends Listener {

        void onMessageWaiting(MessageWaitingEvent event);

    }
    
    public static interface OnHangUpListener extends Listener {

        void onHangup(HangupEvent event);

    }
}
