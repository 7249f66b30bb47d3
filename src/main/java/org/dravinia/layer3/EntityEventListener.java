/*
 * Callback interface with three methods, each taking an EntityEvent, named after the NEW_ENTITY,
 * LOST_ENTITY and ENTITY_LEFT codes.
 */
package org.dravinia.layer3;

/** This interface defines the method that listeners have to implement
 * in order to handle events of the <code>LongAddressTransmitter</code>
 * concerning devices.
 * @see LongAddressTransmitter
 *
 */
public interface EntityEventListener
{
    void newEntity(EntityEvent e);


    void entityLost(EntityEvent e);


    void entityLeft(EntityEvent e);
}
