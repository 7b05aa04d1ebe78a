/*
 * Defines the operations on one Asterisk manager connection: setting it up and logging in,
 * registering typed event listeners, dispatching incoming events to them, and running CLI commands
 * such as module reloads, PJSIP registration and channel counts. In JStartAsterisk, connect must
 * be called first, because it creates both the connection and the listener store that every other
 * method uses.
 */
package com.obroro.asterisk.started;

import com.obroro.asterisk.entity.JChannelCount;
import com.obroro.asterisk.entity.JRegistration;
import com.obroro.asterisk.events.IAsterisk;

import java.io.IOException;
import java.util.List;

import org.asteriskjava.AsteriskVersion;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.event.DisconnectEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.MessageWaitingEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.VarSetEvent;

public interface IConnectAsterisk {

    /**
     * Builds the connection for the given manager user and starts a fresh listener store; login
     * then opens the session.
     */
    void connect(String user);

    void login() throws IllegalStateException, IOException, AuthenticationFailedException, TimeoutException;

    AsteriskVersion getVersionAsterisk();

    void disconnect();

    void addMessageWaintingListener(IAsterisk.OnMessageWaitingListener listener);

    void removeMessageWaintingListener(IAsterisk.OnMessageWaitingListener listener);

    void addHangUpListener(IAsterisk.OnHangUpListener listener);

    void removeHangUpListener(IAsterisk.OnHangUpListener listener);

    void addNewChannelListener(IAsterisk.OnNewChannelListener listener);

    void removeNewChannelListener(IAsterisk.OnNewChannelListener listener);

    void addDisconnectListener(IAsterisk.OnDisconnectListener listener);

    void removeDisconnectListener(IAsterisk.OnDisconnectListener listener);

    void addVarSetListener(IAsterisk.OnVarSetListener listener);

    void removeVarSetListener(IAsterisk.OnVarSetListener listener);

    /**
     * JAsteriskEvents calls the fire methods for each matching manager event, and each one invokes
     * every listener registered for that event type.
     */
    void fireMessageMessageWaitingEvent(MessageWaitingEvent event);

    void fireMessageHangUpEvent(HangupEvent event);

    void fireMessageNewChannelEvent(NewChannelEvent event);

    void fireMessageDisconnectEvent(DisconnectEvent event);

    void fireMessageMessageVarSetEvent(VarSetEvent event);

    /**
     * The module name decides the command form; see the implementation for the one special name.
     */
    void reloadModule(String module) throws IOException, TimeoutException;

    void pjsipSendRegister(String username) throws IOException, TimeoutException;

    void pjsipSendUnregister(String username) throws IOException, TimeoutException;

    /**
     * Returns an empty list when the server reports no objects, and throws IOException when the
     * output has no rows where rows are expected.
     */
    List<JRegistration> pjsipShowRegistrations() throws IOException, TimeoutException;

    JChannelCount coreShowChannelsCount() throws IOException, TimeoutException;

    void restart() throws IOException, TimeoutException;

    /**
     * Originates a call to the room extension "to"; failures are logged rather than thrown.
     */
    void makeCallAlarm(String from, String to, String language, Long alarmClockId, String pbxType);
}
