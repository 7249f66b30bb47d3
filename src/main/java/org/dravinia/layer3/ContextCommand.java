/*
 * Base for commands of class CONTEXT: the constructor fixes the class code and takes only a name,
 * and subclasses supply toBaseCommand from Layer3Command.
 */
package org.dravinia.layer3;

/** A ContextCommand is a special class of a <code>Layer3Command</code>.
 * A ContextCommand creates a communication/dialog context which
 * is established between the two partners.
 * This context may be used to communicate during a session, which 
 * requires a boad-casting message to be send to all clients.
 * This may happen, when there are events appearing such as sending
 * new telegrams to others, so the other parties might be interested in
 * this.
 * Also the begin of a transaction with more than two partners needs the
 * ContextCommand-framework to be able to communicate.
 * 
 * ContextMessages may be <em>addressed</em> to a hole group (e.g. devices of the
 * same device category) or to one device.
 * Both sides may communicate, as well with the ContextCommand framework.
 *
 */
public abstract class ContextCommand
extends Layer3Command
{
    public ContextCommand(String name)
    {
        // Header, parameters and source address are passed as null, so getHeader, getParameters
        // and getSourceAddress return null until setSourceAddress is called.
        super(Layer3Command.CONTEXT, null, name, null, null);
    }


    /** Adds a valid Response, which is allowed in this Context.
     */
    public void addValidCommand(RPCCommand c)
    {}

    
    /** Adds a valid event Notification that may be send in this Context.
     * @param n <code>EventNotification</code> that will be valid in this
     * <code>Context</code>
     */
    public void addValidCommand(EventNotification n)
    {}
}
