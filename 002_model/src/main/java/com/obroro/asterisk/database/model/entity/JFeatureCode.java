/*
 * Maps one row of the featurecodes table, identified by the pair modulename and featurename, with
 * its description, help text, default and custom codes and two integer flags. equals and hashCode
 * use only these two key fields, so two instances with the same pair are equal whatever their
 * other columns hold, matching the table's identity.
 */
package com.obroro.asterisk.database.model.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "featurecodes")
public class JFeatureCode implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * One of the two key columns; only together with featurename does it identify a row.
     */
    @Id
    @Column(name = "modulename", nullable = false, length = 50)
    private String modulename;
    @Id
    @Column(name = "featurename", nullable = false, length = 50)
    private String featurename;
    @Column(name = "description", nullable = false, length = 200)
    private String description;
    @Column(name = "helptext", nullable = false, length = 250)
    private String helptext;
    /**
     * Unlike description and helptext, defaultcode and customcode are declared nullable, so either
     * may be null.
     */
    @Column(name = "defaultcode", length = 20)
    private String defaultcode;
    @Column(name = "customcode", length = 20)
    private String customcode;
    /**
     * Both flags are Integer objects with no nullable=false, so null must be handled as well as
     * numbers.
     */
    @Column(name = "enabled")
    private Integer enabled;
    @Column(name = "providedest")
    private Integer providedest;

    public String getModulename() {
        return modulename;
    }

    public void setModulename(String modulename) {
        this.modulename = modulename;
    }

    public String getFeaturename() {
        return featurename;
    }

    public void setFeaturename(String featurename) {
        this.featurename = featurename;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHelptext() {
        return helptext;
    }

    public void setHelptext(String helptext) {
        this.helptext = helptext;
    }

    public String getDefaultcode() {
        return defaultcode;
    }

    public void setDefaultcode(String defaultcode) {
        this.defaultcode = defaultcode;
    }

    public String getCustomcode() {
        return customcode;
    }

    public void setCustomcode(String customcode) {
        this.customcode = customcode;
    }

    public Integer getEnabled() {
        return enabled;
    }

    public void setEnabled(Integer enabled) {
        this.enabled = enabled;
    }

    public Integer getProvidedest() {
        return providedest;
    }

    public void setProvidedest(Integer providedest) {
        this.providedest = providedest;
    }

    @Override
    public int hashCode() {
        // Combines the two key fields with multiplier 29 from seed 5, and Objects.hashCode gives 0
        // for a null field; for example, both keys null gives 29 * (29 * 5 + 0) + 0 = 4205.
        int hash = 5;
        hash = 29 * hash + Objects.hashCode(this.modulename);
        hash = 29 * hash + Objects.hashCode(this.featurename);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // This exact class comparison means an instance of a subclass or proxy class is never
        // equal to a plain JFeatureCode, even with the same key.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JFeatureCode other = (JFeatureCode) obj;
        // Objects.equals treats two null keys as equal, so two new instances with both keys unset
        // compare equal and also share a hash code.
        if (!Objects.equals(this.modulename, other.modulename)) {
            return false;
        }
        if (!Objects.equals(this.featurename, other.featurename)) {
            return false;
        }
        return true;
    }
}
