package org.dravinia.layer2;

import org.dravinia.base.Address;

/**
 * Learns of the presence of the other entities on the bus.
 */
public interface ConnectionControlListener
{
    /** The first message of an entity has arrived. */
    void newEntity(Address address);

    /** An entity was not heard from for five hello intervals. */
    void entityDied(Address address);

    /** An entity has said mbus.bye. */
    void entityShutdown(Address address);

    /** An entity has sent mbus.quit to one of ours. */
    void quitReceived(Address address);
}
