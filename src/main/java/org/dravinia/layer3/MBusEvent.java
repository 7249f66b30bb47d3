/*
 * Abstract base for MBus events carrying a source Address and a type code, ENTITY_EVENT or
 * PROPERTY_EVENT, set once by subclass constructors; toString names the runtime subclass and the
 * source.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;

/** This class represents an MBus-event.
 *
 */
public abstract class MBusEvent
{
    public static final int ENTITY_EVENT = 0;
    public static final int PROPERTY_EVENT = 1;

    private int type;
    protected Address source;


    protected MBusEvent(Address source, int type)
    {

        this.source = source;
        this.type = type;
    }


    public int getEventType()
    {
        return type;
    }


    public String toString()
    {
        return this.getClass().getName() + " from " + source;
    }
}
