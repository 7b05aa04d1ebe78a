/*
 * Implements IConnectAsterisk over an Asterisk Java ManagerConnection to a server on localhost.
 * connect builds the connection, hooks up a JAsteriskEvents adapter that calls back into the fire
 * methods, and creates the listener multimap that the add, remove and fire methods share; login
 * then opens the session. The command methods send CLI text through sendCommand, which adds a
 * random action id and a ten-second timeout, and two of them parse the plain-text output by
 * splitting it into lines and runs of spaces. makeCallAlarm sends an originate action instead and
 * logs its failures rather than throwing them.
 */
package com.obroro.asterisk.started;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.obroro.asterisk.entity.JChannelCount;
import com.obroro.asterisk.entity.JRegistration;
import com.obroro.asterisk.events.IAsterisk;
import com.obroro.asterisk.events.JAsteriskEvents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.asteriskjava.AsteriskVersion;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.event.DisconnectEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.MessageWaitingEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.VarSetEvent;
import org.asteriskjava.manager.response.ManagerResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JStartAsterisk implements IConnectAsterisk {

    /**
     * Null until connect runs; every other method dereferences it.
     */
    private ManagerConnection mConnectAst;
    private JAsteriskEvents events;
    /**
     * Keys are the listener interfaces. LinkedListMultimap keeps insertion order, so listeners
     * fire in the order they were added, and the same listener may be stored twice.
     */
    private ListMultimap<Class<? extends IAsterisk.Listener>, IAsterisk.Listener> listeners;
    private static final Logger LOGGER = LoggerFactory.getLogger(JStartAsterisk.class);

    @Override
    public void connect(String user) {

	// The host is always localhost and the password is fixed; only the user changes per call.
	ManagerConnectionFactory factory = new ManagerConnectionFactory("localhost", user, "<AMI_PASSWORD>");
	this.mConnectAst = factory.createManagerConnection();

	// Registering this adapter routes library events back into this object's fire methods.
	events = new JAsteriskEvents(this);

	this.mConnectAst.addEventListener(events);

	// Calling connect again replaces the map, so any listeners registered earlier are dropped.
	this.listeners = LinkedListMultimap.create();

    }

    @Override
    public void login() throws IllegalStateException, IOException, AuthenticationFailedException, TimeoutException {
	this.mConnectAst.login();
    }

    @Override
    public AsteriskVersion getVersionAsterisk() {
	return this.mConnectAst.getVersion();
    }

    @Override
    public void disconnect() {
	// Ends the manager session; no further events reach the listeners after this.
	this.mConnectAst.logoff();

    }

    @Override
    public void addMessageWaintingListener(IAsterisk.OnMessageWaitingListener listener) {
	this.listeners.put(IAsterisk.OnMessageWaitingListener.class, listener);
    }

    @Override
    public void removeMessageWaintingListener(IAsterisk.OnMessageWaitingListener listener) {
	// Removes one matching entry, so a listener added twice has to be removed twice.
	this.listeners.remove(IAsterisk.OnMessageWaitingListener.class, listener);
    }

    @Override
    public void addHangUpListener(IAsterisk.OnHangUpListener listener) {
	this.listeners.put(IAsterisk.OnHangUpListener.class, listener);
    }

    @Override
    public void removeHangUpListener(IAsterisk.OnHangUpListener listener) {
	this.listeners.remove(IAsterisk.OnHangUpListener.class, listener);
    }

    @Override
    public void addNewChannelListener(IAsterisk.OnNewChannelListener listener) {
	this.listeners.put(IAsterisk.OnNewChannelListener.class, listener);
    }

    @Override
    public void removeNewChannelListener(IAsterisk.OnNewChannelListener listener) {
	this.listeners.remove(IAsterisk.OnNewChannelListener.class, listener);
    }

    @Override
    public void addDisconnectListener(IAsterisk.OnDisconnectListener listener) {
	this.listeners.put(IAsterisk.OnDisconnectListener.class, listener);
    }

    @Override
    public void removeDisconnectListener(IAsterisk.OnDisconnectListener listener) {
	this.listeners.remove(IAsterisk.OnDisconnectListener.class, listener);
    }

    @Override
    public void addVarSetListener(IAsterisk.OnVarSetListener listener) {
	this.listeners.put(IAsterisk.OnVarSetListener.class, listener);
    }

    @Override
    public void removeVarSetListener(IAsterisk.OnVarSetListener listener) {
	this.listeners.remove(IAsterisk.OnVarSetListener.class, listener);
    }

    @Override
    public void fireMessageMessageWaitingEvent(final MessageWaitingEvent event) {
	try {
	    // get returns an empty view when no listener is registered, so firing does nothing. A
	    // listener that throws ends the loop, later listeners miss this event, and the exception
	    // is only logged.
	    this.listeners.get(IAsterisk.OnMessageWaitingListener.class).forEach(listener -> {
		((IAsterisk.OnMessageWaitingListener) listener).onMessageWaiting(event);
	    });
	} catch (Exception e) {
	    LOGGER.error(e.getLocalizedMessage(), e);
	}
    }

    @Override
    public void fireMessageHangUpEvent(final HangupEvent event) {
	try {
	    this.listeners.get(IAsterisk.OnHangUpListener.class).forEach(listener -> {
		((IAsterisk.OnHangUpListener) listener).onHangup(event);
	    });
	} catch (Exception ex) {
	    LOGGER.error(ex.getLocalizedMessage(), ex);
	}
    }

    @Override
    public void fireMessageNewChannelEvent(final NewChannelEvent event) {
	try {
	    this.listeners.get(IAsterisk.OnNewChannelListener.class).forEach(listener -> {
		((IAsterisk.OnNewChannelListener) listener).onNewChannel(event);
	    });
	} catch (Exception e) {
	    LOGGER.error(e.getLocalizedMessage(), e);
	}
    }

    @Override
    public void fireMessageDisconnectEvent(final DisconnectEvent event) {
	try {
	    this.listeners.get(IAsterisk.OnDisconnectListener.class).forEach(listener -> {
		((IAsterisk.OnDisconnectListener) listener).onDisconnect(event);
	    });
	} catch (Exception ex) {
	    LOGGER.error(ex.getLocalizedMessage(), ex);
	}
    }

    @Override
    public void fireMessageMessageVarSetEvent(final VarSetEvent event) {
	try {
	    this.listeners.get(IAsterisk.OnVarSetListener.class).forEach(listener -> {
		((IAsterisk.OnVarSetListener) listener).onVarSet(event);
	    });
	} catch (Exception ex) {
	    LOGGER.error(ex.getLocalizedMessage(), ex);
	}
    }

    private ManagerResponse sendCommand(String commandValue) throws IOException, TimeoutException {
	// Math.random is in [0, 1), so the id falls between 0 and 65534.
	int id = (int) (65535.0 * Math.random());

	CommandAction commandAction = new CommandAction(commandValue);
	commandAction.setActionId("" + id);
	LOGGER.debug("Comando enviado para o asterisk: {}", commandValue);
	// Waits up to 10000 ms for the response; if none arrives in time, TimeoutException is thrown.
	return this.mConnectAst.sendAction(commandAction, 10000);
    }

    @Override
    public void reloadModule(String module) throws IOException, TimeoutException {
	// "extconfig" becomes "reload extconfig"; any other name such as "pjsip" becomes "pjsip
	// reload". A null module throws NullPointerException.
	if (module.equals("extconfig"))
	    this.sendCommand("reload " + module);
	else
	    this.sendCommand(module + " reload");
    }

    @Override
    public void pjsipSendRegister(String username) throws IOException, TimeoutException {
	this.sendCommand("pjsip send register " + username);
    }

    @Override
    public void pjsipSendUnregister(String username) throws IOException, TimeoutException {
	this.sendCommand("pjsip send unregister " + username);
    }

    @Override
    public List<JRegistration> pjsipShowRegistrations() throws IOException, TimeoutException {
	ManagerResponse response = this.sendCommand("pjsip show registrations");

	String text = response.getOutput();

	List<JRegistration> registrations = new ArrayList<>();

	// When the server reports no objects, the empty list is returned unchanged.
	if (!text.contains("No objects found")) {
	    List<String> allLines = new ArrayList<>();

	    // Rows start right after the last "=\n", which ends the separator line under the table
	    // header.
	    int startIndex = text.lastIndexOf("=\n") + 2, lastIndex = startIndex;

	    // The loop collects each line, blank ones included, until the read position reaches the
	    // "Objects found:" line. For "====\nr1 a1 Registered\nObjects found: 1\n", one pass adds
	    // "r1 a1 Registered", and then startIndex equals the footer index.
	    while (lastIndex < text.indexOf("Objects found:")) {

		lastIndex = text.indexOf("\n", startIndex) + 1;

		// lastIndex points past the newline, so the substring drops the newline itself.
		allLines.add(text.substring(startIndex, lastIndex - 1));

		startIndex = lastIndex;
	    }

	    if (allLines.size() > 0) {
		allLines.forEach(line -> {
		    // Example: "  r1/sip:h   a1   Registered " is trimmed, each run of spaces becomes
		    // ";;", and the split gives ["r1/sip:h", "a1", "Registered"]. Only spaces count as
		    // separators, and columns after the third are ignored.
		    String[] values = line.trim().replaceAll(" +", ";;").split(";;");

		    JRegistration registration = new JRegistration();
		    registration.setRegistration(values[0]);
		    registration.setAuth(values[1]);
		    registration.setStatus(values[2]);

		    registrations.add(registration);
		});
	    } else {
		// Reached when no row lies between the header and "Objects found:" even though the output
		// did not say no objects were found.
		throw new IOException("Unexpected result");
	    }
	}

	return registrations;
    }

    @Override
    public JChannelCount coreShowChannelsCount() throws IOException, TimeoutException {
	ManagerResponse response = this.sendCommand("core show channels count");

	String text = response.getOutput();

	List<Integer> allLines = new ArrayList<>();

	// Each line, the last one included, must end in a newline and start with an integer. For "3
	// active channels\n1 active call\n42 calls processed\n", the first tokens give [3, 1, 42], and
	// the loop ends when lastIndex equals the text length.
	int startIndex = 0, lastIndex = text.indexOf("\n");

	while (lastIndex < text.length()) {
	    lastIndex = text.indexOf("\n", startIndex) + 1;

	    String[] values = text.substring(startIndex, lastIndex - 1).trim().replaceAll(" +", ";;").split(";;");
	    // A first token that is not numeric throws NumberFormatException.
	    allLines.add(Integer.valueOf(values[0]));

	    startIndex = lastIndex;
	}

	JChannelCount channel = new JChannelCount();
	// Lines map to fields by position; output with fewer than three lines throws
	// IndexOutOfBoundsException.
	channel.setActiveChannels(allLines.get(0));
	channel.setActiveCalls(allLines.get(1));
	channel.setCallsProcessed(allLines.get(2));

	return channel;
    }

    @Override
    public void restart() throws IOException, TimeoutException {
	this.sendCommand("core restart now");
    }

    @Override
    public void makeCallAlarm(String from, String to, String language, Long alarmClockId, String pbxType) {
	try {
	    OriginateAction originateAction = new OriginateAction();

	    // Example: to "101" with pbxType "ISION" dials "PJSIP/101@alarm", and any other type dials
	    // "PJSIP/101@hotelservice".
	    String dial = "PJSIP/" + to + ((pbxType.equals("ISION")) ? "@alarm" : "@hotelservice");

	    LOGGER.debug("Asterisk Dial: " + dial);

	    originateAction.setChannel(dial);
	    originateAction.setContext("from_alarm");
	    // Example: alarmClockId 7 gives the caller id "WakeUp-7 <Wake Up>".
	    originateAction.setCallerId("WakeUp-" + alarmClockId + " <Wake Up>");
	    // LIDIOMA and ROOMS become channel variables that the dialplan context "from_alarm" can
	    // read.
	    originateAction.setVariable("LIDIOMA", language);
	    originateAction.setVariable("ROOMS", to);
	    originateAction.setExten(to);
	    originateAction.setPriority(1);
	    // Asynchronous origination means the response below reports only whether Asterisk accepted
	    // the request, not whether the call was answered.
	    originateAction.setAsync(true);

	    ManagerResponse oResponse = this.mConnectAst.sendAction(originateAction);
	    LOGGER.debug("ALARM: {}", oResponse.getResponse());
	} catch (IOException | IllegalArgumentException | IllegalStateException | TimeoutException ex) {
	    LOGGER.error(ex.getLocalizedMessage(), ex);
	}
    }

}
