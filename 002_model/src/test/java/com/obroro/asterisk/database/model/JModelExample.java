/*
 * Builds the embedded container configuration, a MariaDB data source named asteriskDS on
 * localhost, and starts the container; the same helpers are reused by JDaoTest. The DAOs are then
 * reached only through JNDI lookups of their global names, as a remote caller would. main prints a
 * search, the extensions with secrets, their count and the feature codes, then closes the
 * container.
 */
package com.obroro.asterisk.database.model;

import com.obroro.asterisk.database.model.dao.IExtensionDao;
import com.obroro.asterisk.database.model.dao.IFeatureCodeDao;
import com.obroro.asterisk.database.model.entity.JExtension;
import com.obroro.asterisk.database.model.entity.JFeatureCode;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.NamingException;

/**
 * Starts the embedded EJB container over the asterisk database on localhost, looks up both DAOs as
 * a caller would and prints what their reads return. The first argument, if any, is the search
 * term.
 */
public class JModelExample {

    /**
     * Shared with JDaoTest, which opens its own JDBC connections with it to seed and delete rows.
     */
    public static final String JDBC_URL = "jdbc:mariadb://localhost:3306/asterisk";

    public static EJBContainer startContainer() {
        Properties properties = new Properties();
        // Declares a DataSource resource named asteriskDS for the embedded container; the
        // following asteriskDS.* keys configure it.
        properties.put("asteriskDS", "new://Resource?type=DataSource");
        properties.put("asteriskDS.JdbcDriver", "org.mariadb.jdbc.Driver");
        properties.put("asteriskDS.JdbcUrl", JDBC_URL);
        properties.put("asteriskDS.UserName", "root");
        properties.put("asteriskDS.Password", "");
        properties.put("tomee.jpa.cdi", "false");
        return EJBContainer.createEJBContainer(properties);
    }

    public static IExtensionDao extensionDao(EJBContainer container) throws NamingException {
        // The global name is built from the module name 002_model and the bean name, so renaming
        // either breaks this lookup.
        return (IExtensionDao) container.getContext().lookup("java:global/002_model/JExtensionDao");
    }

    public static IFeatureCodeDao featureCodeDao(EJBContainer container) throws NamingException {
        return (IFeatureCodeDao) container.getContext().lookup("java:global/002_model/JFeatureCodeDao");
    }

    public static void main(String[] args) throws NamingException {
        // Without an argument the search is null, which per JDaoTest lists every extension except
        // the hidden one.
        String search = args.length > 0 ? args[0] : null;
        // The container is closed on exit, even when a lookup or read throws.
        try (EJBContainer container = startContainer()) {
            IExtensionDao extensions = extensionDao(container);
            System.out.println("Extensions found for " + search + ":");
            for (JExtension extension : extensions.readNativeBySearch(search)) {
                System.out.println("  " + extension.getExtension() + "  " + extension.getName());
            }
            System.out.println("Extensions with secrets:");
            for (JExtension extension : extensions.readNative()) {
                System.out.println("  " + extension.getExtension() + "  " + extension.getSecret() + "  " + extension.getCallerid());
            }
            System.out.println("Extensions counted: " + extensions.countExtensions());
            System.out.println("Feature codes:");
            for (JFeatureCode code : featureCodeDao(container).readFeatureCodesForKs()) {
                System.out.println("  " + code.getFeaturename() + "  " + code.getDefaultcode() + "  " + code.getCustomcode());
            }
        }
    }
}
