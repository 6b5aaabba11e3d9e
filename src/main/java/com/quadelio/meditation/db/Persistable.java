/*
 * Converts an object to a String with prepare, and back with reconstitute.
 */
package com.quadelio.meditation.db;

public interface Persistable {

    public String prepare();

    public void reconstitute(String preparedObject);

}
