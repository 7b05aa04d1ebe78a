/*
 * Creates a manager connection to the local Asterisk server for the user "ami-user" and logs in,
 * logging any login failure at SEVERE level. connect must run before login, because login uses the
 * connection that connect creates.
 */
package com.obroro;

import com.obroro.asterisk.started.IConnectAsterisk;
import com.obroro.asterisk.started.JStartAsterisk;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.TimeoutException;

public class JMain {

    public JMain() {

    }

    public static void main(String[] args) {

        IConnectAsterisk asterisk = new JStartAsterisk();

        asterisk.connect("ami-user");

        try {
            asterisk.login();
        } catch (IOException | IllegalStateException | AuthenticationFailedException | TimeoutException ex) {
            Logger.getLogger(JMain.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
