package org.dravinia.layer2;

import org.dravinia.base.Address;
import org.dravinia.base.Command;

/**
 * One local entity: its address, its listener and the sequence numbers of its messages. It sends
 * through the layer that it was added to.
 */
public class ActiveAddressInterface
{
    private Address address;
    private AddressInterfaceListener listener;
    private DefaultConnectionControlLayer layer;
    private int sequenceNumber = 0;

    public ActiveAddressInterface(Address address, AddressInterfaceListener listener)
    {
        this.address = address;
        this.listener = listener;
    }

    public Address getAddress()
    {
        return address;
    }

    AddressInterfaceListener getListener()
    {
        return listener;
    }

    void setLayer(DefaultConnectionControlLayer layer)
    {
        this.layer = layer;
    }

    synchronized int nextSequenceNumber()
    {
        return sequenceNumber++;
    }

    public void send(Command c, Address destination, boolean reliable)
    {
        layer.send(this, new Command[] { c }, destination, reliable, new int[0]);
    }
}
