/*
 * Collects the commands an object can respond to: remote Command and RPCCommand objects go into
 * one Vector in the order added, duplicates included.
 */
package org.dravinia.layer3;

import java.util.Vector;

import org.dravinia.base.Command;

/** This class represents the set of all valid commands an object may respond to.
 * This is the set of <code>RPCCommand</code> and remote <code>Command</code>.
 *
 */
public class CommandSet
{
    private Vector commands;


    public CommandSet()
    {
        commands = new Vector();
    }


    public void addRemoteCommand(Command c)
    {
        commands.addElement(c);
    }


    public void addRPCCommand(RPCCommand c)
    {
        commands.addElement(c);
    }
}
