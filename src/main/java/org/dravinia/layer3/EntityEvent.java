/*
 * An MBusEvent of type ENTITY_EVENT whose eventID holds one of NEW_ENTITY, LOST_ENTITY or
 * ENTITY_LEFT; the package-private constructor limits creation to org.dravinia.layer3.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;

/** This class represents an MBus event with respect to devices.
 *
 */
public class EntityEvent
    extends MBusEvent
{
    public static final int NEW_ENTITY = 0;
    public static final int LOST_ENTITY = 1;
    public static final int ENTITY_LEFT = 2;

    private int eventID;


    EntityEvent(Address source, int eventID)
    {
        super(source, MBusEvent.ENTITY_EVENT);

        this.eventID = eventID;
    }
}
