/*
 * Serializable holder for five connection settings (host, port, database, username, password),
 * each a string that starts empty. The port is kept as text, so turning it into a number and
 * checking its range is up to the caller.
 */
package com.app.model;

import java.io.Serializable;

public class ConfigSnapshot implements Serializable {

    private String password = "";
    private String database = "";
    private String host = "";
    private String port = "";
    private String username = "";

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }
}
