/*
 * Reports that a named property took a new value, sent from an Address; only classes in this
 * package can create one, and toString quotes the name and brackets the value.
 */
package org.dravinia.layer3.prop;

import org.dravinia.base.Address;
import org.dravinia.layer3.MBusEvent;

public class PropertyEvent extends MBusEvent {
    private String property;
    private Object value;

    PropertyEvent(Address from, int cmdID, String property, Object value)
    {
        super(from, MBusEvent.PROPERTY_EVENT);
        this.property = property;
        this.value = value;
    }

    public String getName()
    {
        return property;
    }

    public Object getValue()
    {
        return value;
    }

    public String toString()
    {
        return "Property \""+property+"\" changed to ["+value+"]";
    }
}
