package com.obroro.asterisk.started;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroro.asterisk.entity.JChannelCount;
import com.obroro.asterisk.entity.JRegistration;
import com.obroro.asterisk.events.IAsterisk;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.asteriskjava.AsteriskVersion;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.event.DisconnectEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.MessageWaitingEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.VarSetEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.JAmiStandIn;

class JStartAsteriskTest {

    private JAmiStandIn standIn;
    private IConnectAsterisk asterisk;

    /** Starts a stand-in PBX and connects a new client to it, without logging in. */
    private void start(String secret, List<String> registrations) throws IOException {
        if (standIn != null) {
            stop();
        }
        standIn = new JAmiStandIn(secret, registrations);
        standIn.start();
        asterisk = new JStartAsterisk();
        // Connecting does not log in; callers decide whether and when login is tried.
        asterisk.connect("ami-user");
    }

    @BeforeEach
    void startAndLogIn() throws Exception {
        // Each entry is "name/sip:server,auth"; the part before the slash is the name used by
        // register and unregister.
        start(JAmiStandIn.SECRET, List.of("trunk1/sip:pbx.example.com,trunk1-auth", "trunk2/sip:sip.example.org,trunk2-auth"));
        asterisk.login();
    }

    @AfterEach
    void stop() throws IOException {
        try {
            asterisk.disconnect();
        } catch (IllegalStateException notLoggedIn) {
        }
        standIn.stop();
    }

    private List<String> commands() {
        // The first Command header of each Command packet, in the order received.
        return standIn.received("command").stream().map(packet -> packet.get("command").get(0)).collect(Collectors.toList());
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // The bounded wait turns a missing event into a failure instead of a hung test.
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(item, "no event within 5 s");
        return item;
    }

    @Test
    void loginWithAnotherSecretIsRefused() throws Exception {
        start("another-secret", List.of());
        assertThrows(AuthenticationFailedException.class, asterisk::login);
    }

    @Test
    void listenersHearTheirEventsUntilRemoved() throws Exception {
        BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        List<Object> heardByRemoved = new CopyOnWriteArrayList<>();
        asterisk.addNewChannelListener(heard::add);
        asterisk.addVarSetListener(heard::add);
        asterisk.addHangUpListener(heard::add);
        asterisk.addMessageWaintingListener(heard::add);
        asterisk.addDisconnectListener(heard::add);
        // Added and removed before any event, so heardByRemoved must stay empty through the hangup
        // below.
        IAsterisk.OnHangUpListener removed = heardByRemoved::add;
        asterisk.addHangUpListener(removed);
        asterisk.removeHangUpListener(removed);

        // The originate carries two variables, LIDIOMA and ROOMS, hence exactly two VarSet events
        // between the new channel and the hangup.
        asterisk.makeCallAlarm("100", "101", "es", 42L, "ISION");
        assertInstanceOf(NewChannelEvent.class, next(heard));
        assertInstanceOf(VarSetEvent.class, next(heard));
        assertInstanceOf(VarSetEvent.class, next(heard));
        assertInstanceOf(HangupEvent.class, next(heard));

        standIn.event("Event: MessageWaiting", "Mailbox: 101@default", "Waiting: 1");
        assertEquals("101@default", assertInstanceOf(MessageWaitingEvent.class, next(heard)).getMailbox());

        standIn.stop();
        assertInstanceOf(DisconnectEvent.class, next(heard));
        assertTrue(heardByRemoved.isEmpty());
    }

    @Test
    void reloadModuleSendsExtconfigAndOtherModulesInTheirForms() throws Exception {
        asterisk.reloadModule("extconfig");
        asterisk.reloadModule("pjsip");
        // Only extconfig is sent as "reload <module>"; any other module goes as "<module> reload".
        assertEquals(List.of("reload extconfig", "pjsip reload"), commands());
    }

    @Test
    void registerAndUnregisterShowInRegistrations() throws Exception {
        // Only trunk2 is registered, so rows keep insertion order with trunk1 still Unregistered.
        asterisk.pjsipSendRegister("trunk2");
        List<JRegistration> rows = asterisk.pjsipShowRegistrations();
        assertEquals(List.of("trunk1/sip:pbx.example.com", "trunk2/sip:sip.example.org"),
                rows.stream().map(JRegistration::getRegistration).collect(Collectors.toList()));
        assertEquals(List.of("trunk1-auth", "trunk2-auth"), rows.stream().map(JRegistration::getAuth).collect(Collectors.toList()));
        assertEquals(List.of("Unregistered", "Registered"), rows.stream().map(JRegistration::getStatus).collect(Collectors.toList()));

        asterisk.pjsipSendUnregister("trunk2");
        assertEquals("Unregistered", asterisk.pjsipShowRegistrations().get(1).getStatus());
    }

    @Test
    void registrationsAreEmptyWithNoObjectsAndRefusedWithoutTheSummary() throws Exception {
        start(JAmiStandIn.SECRET, List.of());
        asterisk.login();
        assertTrue(asterisk.pjsipShowRegistrations().isEmpty());

        // A PBX without PJSIP answers "No such command", which has no "Objects found:" summary.
        start(JAmiStandIn.SECRET, null);
        asterisk.login();
        assertEquals("Unexpected result", assertThrows(IOException.class, asterisk::pjsipShowRegistrations).getMessage());
    }

    @Test
    void channelsCountIncludesTheAlarmCall() throws Exception {
        asterisk.makeCallAlarm("100", "101", "es", 42L, "ISION");
        // Packets on one connection are handled in order on one thread, so the originate's hangup
        // has already been counted when this command arrives.
        JChannelCount count = asterisk.coreShowChannelsCount();
        assertEquals(0, count.getActiveChannels());
        assertEquals(0, count.getActiveCalls());
        assertEquals(1, count.getCallsProcessed());
    }

    @Test
    void restartDropsTheConnection() throws Exception {
        BlockingQueue<DisconnectEvent> dropped = new LinkedBlockingQueue<>();
        asterisk.addDisconnectListener(dropped::add);
        asterisk.restart();
        assertEquals(List.of("core restart now"), commands());
        next(dropped);
    }

    @Test
    void alarmCallDialsByPbxTypeAndLogsFailures() throws Exception {
        asterisk.makeCallAlarm("100", "101", "es", 42L, "ISION");
        asterisk.makeCallAlarm("100", "102", "en", 43L, "OTHER");
        List<Map<String, List<String>>> originates = standIn.received("originate");
        Map<String, List<String>> alarm = originates.get(0);
        // With type ISION the target goes to PJSIP/<to>@alarm; any other type, such as OTHER
        // below, uses @hotelservice.
        assertEquals(List.of("PJSIP/101@alarm"), alarm.get("channel"));
        assertEquals(List.of("from_alarm"), alarm.get("context"));
        assertEquals(List.of("101"), alarm.get("exten"));
        // The caller ID is built from the id argument: 42 gives "WakeUp-42 <Wake Up>".
        assertEquals(List.of("WakeUp-42 <Wake Up>"), alarm.get("callerid"));
        assertTrue(alarm.get("variable").containsAll(List.of("LIDIOMA=es", "ROOMS=101")));
        assertEquals(List.of("true"), alarm.get("async"));
        assertEquals(List.of("PJSIP/102@hotelservice"), originates.get(1).get("channel"));

        // Unlike reloadModule after disconnect, a failed alarm call is logged, not thrown.
        asterisk.disconnect();
        assertDoesNotThrow(() -> asterisk.makeCallAlarm("100", "101", "es", 44L, "ISION"));
    }

    @Test
    void versionIsReadAtLoginAndDisconnectLogsOff() {
        assertEquals(AsteriskVersion.ASTERISK_18, asterisk.getVersionAsterisk());
        asterisk.disconnect();
        // Disconnect sends exactly one Logoff; afterwards commands are refused with
        // IllegalStateException.
        assertEquals(1, standIn.received("logoff").size());
        assertThrows(IllegalStateException.class, () -> asterisk.reloadModule("pjsip"));
    }
}
