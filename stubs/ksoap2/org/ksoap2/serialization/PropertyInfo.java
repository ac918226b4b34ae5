/*
 * Stand-in for ksoap2's PropertyInfo (ksoap2 is served by no registry here): one named value of a
 * SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
