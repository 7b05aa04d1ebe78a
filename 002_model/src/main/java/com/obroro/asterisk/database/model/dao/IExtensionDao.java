/*
 * Declares the extension reads beyond the generic ones: a text search, an unfiltered native read,
 * and a count.
 */
package com.obroro.asterisk.database.model.dao;

import com.obroro.asterisk.database.model.entity.JExtension;

import java.util.List;

public interface IExtensionDao extends IGenericDao<JExtension, String> {
    List<JExtension> readNativeBySearch(String search);
    List<JExtension> readNative();
    Long countExtensions();
}
