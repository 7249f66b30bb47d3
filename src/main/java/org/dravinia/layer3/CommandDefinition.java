/*
 * Describes the shape of one MBus command: a type code from Layer3Command, a name, and an ordered
 * array of ParameterDefinition objects. checkParameters compares argument arrays against these
 * definitions by count only. toString prints the name with the parameter names on a header line,
 * then each definition on its own line.
 */
package org.dravinia.layer3;

import java.util.Vector;

import org.dravinia.base.MDataType;

/** This class defines the structure of an MBus <code>Command</code>.
 * 
 * It holds the command name, type, as well as its parameter definition in the
 * form of <code>ParameterDefinition</code> objects.
 *
 */
public class CommandDefinition
{
    private String name;
    private int type;
    private ParameterDefinition[] pDef;


    public CommandDefinition(int type, String name)
    {
        this.name = name;
        this.type = type;
        // An empty array rather than null keeps toString and checkParameters working when no
        // parameters are given.
        pDef = new ParameterDefinition[0];
    }


    public CommandDefinition(int type, String name, ParameterDefinition[] def)
    {
        this.name = name;
        this.type = type;
        pDef = def;
    }


    public void setParameters(ParameterDefinition[] pd)
    {
        pDef = pd;
    }


    public String getCommandName()
    {
        return name;
    }


    public int getType()
    {
        return type;
    }


    public boolean isRPCCommand()
    {
        // Every type other than REMOTE_COMMAND counts as RPC here, including CONTEXT and
        // EVENT_NOTIFICATION.
        return (type != Layer3Command.REMOTE_COMMAND);
    }


    public String toString()
    {
        StringBuffer s = new StringBuffer();

        s.append(name + " (");

        for (int i = 0;i < pDef.length;i++)
        {
            s.append(pDef[i].getName());

            if ((i + 1) < pDef.length)
            {
                s.append(" ");
            }
        }

        s.append(")\n");

        for (int i = 0;i < pDef.length;i++)
        {
            s.append("\n" + pDef[i]);
        }

        return s.toString();
    }


    /** Checks the given parameter, whether they match to the
     * parameter structure of this object.
     * @param p array of <code>MDataType</code> to be checked.
     * @return the input, if ok.
     * @exception IllegalArgumentException if any checking has failed.
     */
    public MDataType[] checkParameters(MDataType[] p)
        throws IllegalArgumentException
    {
        // Only the number of arguments is compared with the definitions, not their types.
        if (p.length > pDef.length)
            throw new IllegalArgumentException("Too many parameters.");

        Vector v = new Vector();

        for (int i = 0;i < p.length;i++)
        {
            /* @todo Better checking still to be included! */
            v.addElement(p[i]);
        }

        // With three definitions and one argument, pDef[1] is the first unfilled slot, so its name
        // appears in the message.
        if (p.length < pDef.length)
            throw new IllegalArgumentException("Parameter "
                    + pDef[p.length].getName() + " missing.");

        // The result is a new array holding the same elements in the same order.
        MDataType[] m = new MDataType[v.size()];
        v.toArray(m);

        return m;
    }
}
