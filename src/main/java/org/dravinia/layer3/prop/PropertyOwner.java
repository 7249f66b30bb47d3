/*
 * Contract for objects that expose their properties and accept change notices.
 */
package org.dravinia.layer3.prop;

public interface PropertyOwner {

    public Object getProperties();

    public void propertyChanged(Object changedFrom);

}
