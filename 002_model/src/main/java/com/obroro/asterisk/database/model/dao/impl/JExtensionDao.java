/*
 * Reads extensions with native SQL and maps each row onto JExtension. The search read takes
 * extension and name from users and sets secret and callerid to NULL. The unfiltered read pivots
 * the key/value rows of sip into one row per numeric id, with its secret and callerid and a NULL
 * name. Each query excludes the same single extension and clears the persistence context first, so
 * rows are not matched to instances already managed under the same id, which the two reads fill
 * with different NULL columns.
 */
package com.obroro.asterisk.database.model.dao.impl;

import com.obroro.asterisk.database.model.dao.IExtensionDao;
import com.obroro.asterisk.database.model.entity.JExtension;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.NoResultException;
import javax.persistence.Query;

@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Stateless
@Local(IExtensionDao.class)
public class JExtensionDao extends AGenericDao<JExtension, String> implements IExtensionDao {
    public JExtensionDao() {
        super(JExtension.class);
    }

    @Override
    public List<JExtension> readNativeBySearch(String search) {
        List<JExtension> list;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT extension, NULL AS secret, NULL AS callerid, name FROM users ");
            sql.append("WHERE (extension != 35789145337) ");
            Query query;
            if (search != null) { // filter by extension or name
                // One parameter serves both columns and is uppercased once; for example, search
                // "ab" becomes "%AB%", which matches name "Abby" case-insensitively, while
                // extension is compared against the uppercased text.
                sql.append("AND (extension LIKE :search OR UPPER(name) LIKE :search)");
                entityManager.clear();
                query = entityManager.createNativeQuery(sql.toString(), JExtension.class);
                // An empty search gives "%%", which matches every row whose extension or name is
                // not null.
                query.setParameter("search", "%" + search.toUpperCase() + "%");
            } else {
                entityManager.clear();
                query = entityManager.createNativeQuery(sql.toString(), JExtension.class);
            }
            // Caps the result at 2050 rows, and with no ORDER BY it is unspecified which matches
            // are kept.
            query.setMaxResults(2050);
            list = query.getResultList();
        } catch (NoResultException ex) {
            list = Collections.EMPTY_LIST;
        }
        return list;
    }

    @Override
    public List<JExtension> readNative() {
        List<JExtension> list;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT sl.extension, sl.secret, cl.callerid, NULL AS name FROM ");
            sql.append("(SELECT id AS extension, data AS secret FROM sip ");
            // CONCAT('', id * 1) = id keeps only ids whose numeric value prints back as the same
            // text, so "201" passes while "0201" or "201a" do not.
            sql.append("WHERE keyword = 'secret' AND (CONCAT('', id * 1) = id) ");
            sql.append("AND (id != 35789145337)) AS sl ");
            // The LEFT JOIN keeps ids that have a secret but no callerid row, giving them a null
            // callerid; ids without a secret row never appear.
            sql.append("LEFT JOIN ");
            sql.append("(SELECT id AS extension, data AS callerid FROM sip ");
            sql.append("WHERE keyword = 'callerid' AND (CONCAT('', id * 1) = id) ");
            sql.append("AND (id != 35789145337)) AS cl ");
            sql.append("ON sl.extension = cl.extension");
            entityManager.clear();
            Query query = entityManager.createNativeQuery(sql.toString(), JExtension.class);
            // The cap here is 2000 rows, 50 fewer than the search read.
            query.setMaxResults(2000);
            list = query.getResultList();
        } catch (NoResultException ex) {
            list = Collections.EMPTY_LIST;
        }
        return list;
    }

    @Override
    public Long countExtensions() {
        Long count;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT COUNT(extension) FROM (SELECT * FROM users ");
            sql.append("WHERE extension != 35789145337) AS el");
            entityManager.clear();
            Query query = entityManager.createNativeQuery(sql.toString());
            // The code expects the native COUNT to arrive as a BigInteger and narrows it with
            // longValue.
            count = ((BigInteger) query.getSingleResult()).longValue();
        } catch (Exception ex) {
            count = 0l;
        }
        return count;
    }
}
