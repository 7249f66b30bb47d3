package org.dravinia.layer2;

import java.util.Vector;

import org.dravinia.base.Address;

/**
 * Connects the local entities to the bus.
 */
public interface ConnectionControlLayer
{
    void addInterface(ActiveAddressInterface iface);

    /** Returns the addresses of the known entities that the address matches. */
    Vector getEntitiesListeningTo(Address address);
}
