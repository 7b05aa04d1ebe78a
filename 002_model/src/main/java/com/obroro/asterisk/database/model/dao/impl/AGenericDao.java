/*
 * Implements the shared DAO operations over an injected JPA EntityManager bound to the asteriskPU
 * persistence unit, using the entity class each subclass passes to its constructor. The three
 * writes each run in a new container transaction, so they commit on return independent of any
 * caller transaction. readAll builds its JPQL from the entity's simple class name, so the entity
 * name must equal that name.
 */
package com.obroro.asterisk.database.model.dao.impl;

import com.obroro.asterisk.database.model.dao.IGenericDao;

import java.io.Serializable;
import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

@TransactionManagement(value = TransactionManagementType.CONTAINER)
public abstract class AGenericDao<Entity, PK extends Serializable> implements IGenericDao<Entity, PK> {
    /**
     * Holds the entity class given by the subclass, because find, getReference and the readAll
     * query need a runtime class that the erased type parameter cannot supply.
     */
    private Class<Entity> persistentClass = null;

    @PersistenceContext(unitName = "asteriskPU")
    protected EntityManager entityManager = null;

    public AGenericDao(Class<Entity> entityClass) {
        this.persistentClass = entityClass;
    }
    
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @Override
    public void create(Entity entity) {
        entityManager.persist(entity);
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @Override
    public Entity update(Entity entity) {
        // Returns the managed copy; the argument stays detached, so callers must keep using the
        // returned object.
        return entityManager.merge(entity);
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @Override
    public void delete(Entity entity) {
        // remove accepts only a managed instance, so a detached entity is first merged into this
        // transaction's context and the managed copy is removed.
        Entity merged = entityManager.merge(entity);
        entityManager.remove(merged);
    }

    @Override
    public Entity read(PK pk) {
        Entity e;
        try {
            // find returns null when no row has this key, so a missing row yields null.
            e = entityManager.find(persistentClass, pk);
        } catch (NoResultException ex) {
            e = null;
        }
        return e;
    }

    @Override
    public List<Entity> readAll() {
        List<Entity> found = null;
        try {
            // Example: for JFeatureCode this builds "select e from JFeatureCode e", with no
            // ordering or limit, and an empty table gives an empty list.
            String query = "select e from " + persistentClass.getSimpleName() + " e";
            found = entityManager.createQuery(query).getResultList();
        } catch (NoResultException ex) {}
        return found;
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    @Override
    public Entity readReference(PK pk) {
        // Returns a lazy proxy in the caller's transaction; state is loaded on first access within
        // it, and that access fails if no row has this key.
        return entityManager.getReference(persistentClass, pk);
    }
}
