/*
 * Declares the create, read, update, delete and reference operations shared by entity DAOs,
 * parameterized by entity and key type.
 */
package com.obroro.asterisk.database.model.dao;

import java.io.Serializable;
import java.util.List;

public interface IGenericDao<Entity, PK extends Serializable> {
    void create(Entity entity);
    Entity update(Entity entity);
    void delete(Entity entity);
    Entity read(PK id);
    List<Entity> readAll();
    Entity readReference(PK id);
}
