package com.obroro;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.JAmiStandIn;

class JMainTest {

    private static boolean loggedIn(JAmiStandIn standIn) {
        // CoreSettings is asked for only after a successful login.
        return !standIn.received("coresettings").isEmpty();
    }

    @Test
    void mainLogsInAsAmiUserAndReturnsWhenRefused() throws Exception {
        JAmiStandIn refusing = new JAmiStandIn("another-secret", List.of());
        refusing.start();
        try {
            assertDoesNotThrow(() -> JMain.main(new String[0]));
            assertFalse(loggedIn(refusing));
        } finally {
            refusing.stop();
        }

        JAmiStandIn standIn = new JAmiStandIn(JAmiStandIn.SECRET, List.of());
        standIn.start();
        try {
            JMain.main(new String[0]);
            assertTrue(loggedIn(standIn));
        } finally {
            standIn.stop();
        }
    }
}
