/*
 * Base for commands of class EVENT_NOTIFICATION: the constructor fixes the class code, takes a
 * name, parameters and an address, and leaves the header null. Subclasses implement toBaseCommand.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;
import org.dravinia.base.MDataType;

/** This class represents a special form of a <code>Layer3Command</code>.
 * An EventNotification is similar to a <code>Command</code>, but rather that one side
 * is issing a command to be executed by the other side, an <em>EventNotification</em>
 * notifies the known partners of any device about a happened event.
 * In other words, in any bus communication there can be some events happening, which are 
 * "broadcasted" to all partners without the need to make an internal action or command execution.
 * Example for this may be the switching on a device.
 * <br><br>
 * EventNotifications therefore are "fire and forget" commands, which may be send at any time by a device.
 * They either may be directly addressed at one device, or to the whole groupt to which the device belongs to.
 *
 */
public abstract class EventNotification
extends Layer3Command
{
    public EventNotification(String name, MDataType[] param, Address target)
    {
        // The target argument fills the constructor slot that Layer3Command stores as the sender,
        // so getSourceAddress returns it until setSourceAddress replaces it.
        super(Layer3Command.EVENT_NOTIFICATION, null, name, param, target);
    }
}
