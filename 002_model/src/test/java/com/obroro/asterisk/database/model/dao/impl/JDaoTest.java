/*
 * Runs the two DAOs inside one embedded container, started once for the class, against the live
 * asterisk database, so other data is present and every assertion first filters to the test's own
 * rows. Rows the DAOs do not write, in the sip table, are seeded through plain JDBC, and cleanup
 * after each test deletes by the same number patterns and module name. The hidden number must
 * never appear in searches or counts.
 */
package com.obroro.asterisk.database.model.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroro.asterisk.database.model.JModelExample;
import com.obroro.asterisk.database.model.dao.IExtensionDao;
import com.obroro.asterisk.database.model.dao.IFeatureCodeDao;
import com.obroro.asterisk.database.model.entity.JExtension;
import com.obroro.asterisk.database.model.entity.JFeatureCode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DAOs in the embedded container over the asterisk database on localhost, each test on rows of
 * its own: extensions 99000x and module "zqtest".
 */
class JDaoTest {

    /**
     * A number the DAO must leave out of searches and counts; its rows are created and deleted
     * like the 99000x ones.
     */
    private static final String HIDDEN = "35789145337";
    private static EJBContainer container;
    private static IExtensionDao extensions;
    private static IFeatureCodeDao featureCodes;

    @BeforeAll
    static void startContainer() throws Exception {
        container = JModelExample.startContainer();
        extensions = JModelExample.extensionDao(container);
        featureCodes = JModelExample.featureCodeDao(container);
    }

    @AfterAll
    static void closeContainer() {
        container.close();
    }

    /**
     * Bypasses the container with a direct JDBC connection; values bind to the placeholders in
     * order, starting at index 1.
     */
    private static void sql(String statement, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(JModelExample.JDBC_URL, "root", "");
                PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                prepared.setObject(i + 1, values[i]);
            }
            prepared.executeUpdate();
        }
    }

    @AfterEach
    void deleteOwnRows() throws SQLException {
        // Runs even when a test fails, so leftovers never reach the next test; sip also gets the
        // leading-zero ids seeded below.
        sql("DELETE FROM users WHERE extension LIKE '99000%' OR extension = ?", HIDDEN);
        sql("DELETE FROM sip WHERE id LIKE '99000%' OR id LIKE '099000%' OR id = ?", HIDDEN);
        sql("DELETE FROM featurecodes WHERE modulename = 'zqtest'");
    }

    private static JExtension extension(String number, String name) {
        JExtension extension = new JExtension();
        extension.setExtension(number);
        extension.setName(name);
        return extension;
    }

    private static JFeatureCode featureCode(String featurename) {
        JFeatureCode code = new JFeatureCode();
        code.setModulename("zqtest");
        code.setFeaturename(featurename);
        code.setDescription(featurename);
        code.setHelptext(featurename);
        return code;
    }

    private static boolean ours(JExtension extension) {
        // Contains rather than startsWith, so 0990004 and 99000a would also count as ours; the
        // readNative assertion thus proves the DAO drops them.
        return extension.getExtension().contains("99000") || extension.getExtension().equals(HIDDEN);
    }

    private static Set<String> numbers(List<JExtension> found) {
        // A set, so assertions ignore order and the database's other extensions.
        return found.stream().filter(JDaoTest::ours).map(JExtension::getExtension).collect(Collectors.toSet());
    }

    @Test
    void extensionCrud() throws Exception {
        extensions.create(extension("990001", "Zq Crud"));
        assertEquals("Zq Crud", extensions.read("990001").getName());

        JExtension renamed = extension("990001", "Zq Renamed");
        renamed.setSecret("s1");
        // A new object with the same key and new values is passed, not one read back, and both
        // name and secret change.
        extensions.update(renamed);
        assertEquals("s1", extensions.read("990001").getSecret());
        assertTrue(numbers(extensions.readAll()).contains("990001"));

        // A reference read in the caller's transaction loads its state on first access.
        Properties client = new Properties();
        client.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        UserTransaction transaction = (UserTransaction) new InitialContext(client).lookup("java:comp/UserTransaction");
        // The caller's transaction keeps the reference usable until its name is read; rollback
        // follows since nothing was written.
        transaction.begin();
        try {
            assertEquals("Zq Renamed", extensions.readReference("990001").getName());
        } finally {
            transaction.rollback();
        }

        // Delete receives a reference, not a loaded entity; reading the key afterwards gives null.
        extensions.delete(extensions.readReference("990001"));
        assertNull(extensions.read("990001"));
    }

    @Test
    void featureCodeCrud() {
        featureCodes.create(featureCode("zqfeature"));
        assertTrue(featureCodes.readAll().stream().anyMatch(code -> code.getFeaturename().equals("zqfeature")));

        // A new object with the same values is passed, not the one created.
        featureCodes.delete(featureCode("zqfeature"));
        assertFalse(featureCodes.readAll().stream().anyMatch(code -> code.getModulename().equals("zqtest")));
    }

    @Test
    void searchMatchesPartOfNameInAnyCaseOrOfExtensionAndNeverTheHiddenOne() {
        extensions.create(extension("990001", "Zq Alpha"));
        extensions.create(extension("990002", "Zq Beta"));
        extensions.create(extension(HIDDEN, "Zq Hidden"));

        // "q alp" matches inside "Zq Alpha" despite case; "9000" matches inside both numbers; "zq
        // hid" would match the hidden name but it is excluded.
        assertEquals(Set.of("990001"), numbers(extensions.readNativeBySearch("q alp")));
        assertEquals(Set.of("990001", "990002"), numbers(extensions.readNativeBySearch("9000")));
        assertEquals(Set.of(), numbers(extensions.readNativeBySearch("zq hid")));
        List<JExtension> all = extensions.readNativeBySearch(null);
        assertEquals(Set.of("990001", "990002"), numbers(all));
        // Search rows carry no secret or caller ID even where the sip table has them.
        assertTrue(all.stream().allMatch(found -> found.getSecret() == null && found.getCallerid() == null));
    }

    @Test
    void readNativeListsNumericIdsWithASecret() throws SQLException {
        // Seeds six ids: 990001 with secret and caller ID, 990002 with secret only, 990003 with
        // caller ID only, and 99000a, 0990004 and HIDDEN with secrets.
        sql("INSERT INTO sip (id, keyword, data) VALUES (?, 'secret', 's1'), (?, 'callerid', 'Alice <990001>'), "
                + "(?, 'secret', 's2'), (?, 'callerid', 'No secret'), (?, 'secret', 'x'), (?, 'secret', 'x'), "
                + "(?, 'secret', 'x')", "990001", "990001", "990002", "990003", "99000a", "0990004", HIDDEN);

        Map<String, String[]> found = new HashMap<>();
        extensions.readNative().stream().filter(JDaoTest::ours)
                .forEach(extension -> found.put(extension.getExtension(), new String[] {extension.getSecret(), extension.getCallerid()}));
        // Only 990001 and 990002 may come back: 990003 lacks a secret, and 99000a, 0990004 and
        // HIDDEN must be left out.
        assertEquals(Set.of("990001", "990002"), found.keySet());
        assertEquals(List.of("s1", "Alice <990001>"), List.of(found.get("990001")));
        assertEquals("s2", found.get("990002")[0]);
        // 990002 has no callerid row, so its caller ID is null.
        assertNull(found.get("990002")[1]);
    }

    @Test
    void countLeavesTheHiddenExtensionOut() {
        long before = extensions.countExtensions();
        extensions.create(extension("990001", "Zq Counted"));
        extensions.create(extension(HIDDEN, "Zq Hidden"));
        // Two rows are created but the count rises by one, as the hidden extension is not counted.
        assertEquals(before + 1, extensions.countExtensions());
    }

    @Test
    void featureCodesForKsAreOnlyBlindxferPickupAndMyvoicemail() {
        for (String name : List.of("dnd", "blindxfer", "pickup", "myvoicemail", "zqfeature")) {
            featureCodes.create(featureCode(name));
        }
        // The set is compared whole, so any other feature name in the table, not only from zqtest,
        // would fail this.
        assertEquals(Set.of("blindxfer", "pickup", "myvoicemail"),
                featureCodes.readFeatureCodesForKs().stream().map(JFeatureCode::getFeaturename).collect(Collectors.toSet()));
    }
}
