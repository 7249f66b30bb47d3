package org.dravinia.layer2;

import org.dravinia.base.Message;

/**
 * Takes the messages for one local entity and the failures of its reliable messages.
 */
public interface AddressInterfaceListener
{
    void newMBusMessage(Message m);

    void deliveryFailed(Message m);
}
