/*
 * Serializable description of a command holding a name, command type, connection type, access
 * value, parameter text and an optional icon URL that is set after construction. equals and
 * hashCode both cover all six fields, with null strings equal to each other and hashed as 0, so
 * equal commands hash alike. Because setIconUrl changes both results, a Command should not be
 * changed while it is a key in a hash-based collection.
 */
package com.jalberix.wialon_client.model;

import java.io.Serializable;

public class Command implements Serializable{

    private String name;
    private String commandType;
    private String connectionType;
    private long access;
    private String params;
    private String iconUrl;

    public Command(String name, String command_type, String connection_type, long access,
                   String params) {
        this.name = name;
        this.commandType = command_type;
        this.connectionType = connection_type;
        this.access = access;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public long getAccess() {
        return access;
    }

    public String getParams() {
        return params;
    }

    public String getCommandType() {
        return commandType;
    }


    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // The long access is folded into an int by subtracting its upper 32 bits from it; for
        // access 5 that gives 5, and result becomes 3 * 17 + 5 = 56.
        result = 3 * result + (int) (access - (access >>> 32));
        result = 3 * result + getHash(name);
        result = 3 * result + getHash(commandType);
        result = 3 * result + getHash(connectionType);
        result = 3 * result + getHash(params);
        result = 3 * result + getHash(iconUrl);
        return result;
    }

    private int getHash(String s){
        return s == null ? 0 : s.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means an instance of a subclass is never equal to a Command.
        if (getClass() != obj.getClass())
            return false;
        Command other = (Command) obj;
        if (this.access != other.access){
            return false;
        }
        if (!eqls(name, other.name)){
            return false;
        }
        if (!eqls(commandType, other.commandType)){
            return false;
        }
        if (!eqls(connectionType, other.connectionType)){
            return false;
        }
        if (!eqls(params, other.params)){
            return false;
        }
        if (!eqls(iconUrl, other.iconUrl)){
            return false;
        }
        return true;
    }

    private boolean eqls(Object a, Object b){
        // Null equals only null; otherwise the equals method of a decides.
        return a != null? a.equals(b) : a == b;
    }
}
