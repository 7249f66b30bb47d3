/*
 * Common base for MBus layer-3 commands: it holds a command class code, a base Header, a name, an
 * MDataType parameter array and an address. Conversion to a base Command is left to subclasses via
 * toBaseCommand. The class code selects a display name from NAMES, which toString prints together
 * with the header and comma-separated parameters.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.Header;
import org.dravinia.base.MDataType;

public abstract class Layer3Command
{
    public static final int REMOTE_COMMAND = 0;
    public static final int RPC_COMMAND = 1;
    public static final int TRANSACTION = 2;
    public static final int PROPERTY = 3;
    public static final int EVENT_NOTIFICATION = 4;
    public static final int CONTEXT = 5;

    /**
     * Entries follow the constant values 0 to 5, so NAMES[comClass] gives the label; a code
     * outside that range throws ArrayIndexOutOfBoundsException in getCommandClassName.
     */
    private static final String[] NAMES =
    {
        "Remote Command", "RPC Command", "Transaction", "Property",
            "Event Notification", "Context"
    };

    protected int comClass;
    protected Header header;
    protected String name;
    protected MDataType[] param;
    protected Address sender;


    protected Layer3Command(int comClass, Header header, String name,
            MDataType[] param, Address source)
    {
        this.comClass = comClass;
        this.header = header;
        this.name = name;
        this.param = param;
        this.sender = source;
    }


    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append(getCommandClassName() + ": Header = " + header + "\n");
        s.append(name + " (");

        for (int i = 0;i < param.length;i++)
        {
            s.append(param[i]);

            if ((i + 1) < param.length)
            {
                s.append(", ");
            }
        }

        s.append(")");

        return s.toString();
    }


    public String getName()
    {
        return name;
    }


    public int getCommandClass()
    {
        return comClass;
    }


    public Header getHeader()
    {
        return header;
    }


    public MDataType[] getParameters()
    {
        return param;
    }


    public String getParametersString()
    {
        // Unlike toString, parameters are separated by single spaces and wrapped in braces, e.g.
        // two values print as {a b} and no parameters give {}.
        StringBuffer buf = new StringBuffer("{");

        for (int i = 0;i < param.length;i++)
        {
            buf.append(param[i]);

            if ((i + 1) < param.length)
            {
                buf.append(" ");
            }
        }

        buf.append("}");

        return buf.toString();
    }


    public abstract Command toBaseCommand();


    public String getCommandClassName()
    {
        return NAMES[comClass];
    }


    public void setSourceAddress(Address a)
    {
        sender = a;
    }

    
    public Address getSourceAddress()
    {
    	return sender;
    }

}
