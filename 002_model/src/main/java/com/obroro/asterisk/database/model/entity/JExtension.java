/*
 * Represents one extension as a JPA entity keyed by its number, with four mapped columns and plain
 * accessors.
 */
package com.obroro.asterisk.database.model.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps the users table. The native queries of JExtensionDao fill the same four columns, secret and
 * callerid from the sip table.
 */
@Entity
@Table(name = "users")
public class JExtension implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key is the extension text itself, at most 20 characters and never generated, so it must
     * be set before create.
     */
    @Id
    @Column(name = "extension", nullable = false, length = 20)
    private String extension;
    /**
     * Rows returned by search leave this and callerid null, as JDaoTest expects; only readNative
     * fills them.
     */
    @Column(name = "secret")
    private String secret;
    @Column(name = "callerid")
    private String callerid;
    /**
     * Name is limited to 50 characters by the mapping; longer values depend on the database to
     * reject or cut.
     */
    @Column(name = "name", length = 50)
    private String name;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getCallerid() {
        return callerid;
    }

    public void setCallerid(String callerid) {
        this.callerid = callerid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
