/*
 * Returns the featurecodes rows for three named features, blindxfer, pickup and myvoicemail,
 * through a JPQL query on JFeatureCode. The persistence context is cleared first, so the entities
 * are loaded fresh from the database rather than reused from earlier reads.
 */
package com.obroro.asterisk.database.model.dao.impl;

import com.obroro.asterisk.database.model.dao.IFeatureCodeDao;
import com.obroro.asterisk.database.model.entity.JFeatureCode;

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
@Local(IFeatureCodeDao.class)
public class JFeatureCodeDao extends AGenericDao<JFeatureCode, String> implements IFeatureCodeDao {
    public JFeatureCodeDao() {
        super(JFeatureCode.class);
    }

    @Override
    public List<JFeatureCode> readFeatureCodesForKs() {
        List<JFeatureCode> list;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT featureCode FROM JFeatureCode featureCode ");
            sql.append("WHERE featureCode.featurename = 'blindxfer' ");
            sql.append("OR featureCode.featurename = 'pickup' ");
            sql.append("OR featureCode.featurename = 'myvoicemail'");
            entityManager.clear();
            Query query = entityManager.createQuery(sql.toString(), JFeatureCode.class);
            // The limit of 3 covers all three names only while each featurename appears under one
            // modulename; if another module defines the same name, there is no ORDER BY to decide
            // which rows are kept.
            query.setMaxResults(3);
            list = query.getResultList();
        } catch (NoResultException ex) {
            list = Collections.EMPTY_LIST;
        }
        return list;
    }
}
