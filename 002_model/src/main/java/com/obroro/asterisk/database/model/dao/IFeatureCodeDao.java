/*
 * Adds to the generic DAO one read that returns a fixed set of feature codes.
 */
package com.obroro.asterisk.database.model.dao;

import com.obroro.asterisk.database.model.entity.JFeatureCode;

import java.util.List;

public interface IFeatureCodeDao extends IGenericDao<JFeatureCode, String> {
    List<JFeatureCode> readFeatureCodesForKs();
}
