/*
 * Abstract Layer3Command for a named, typed property, always built with the class PROPERTY and
 * the property name.
 */
package org.dravinia.layer3.prop;

import org.dravinia.layer3.Layer3Command;

public abstract class PropertyCommand extends Layer3Command {
    /**
     * These type codes hold the same values as the PropertyDefinition constants, so codes from
     * either class compare directly.
     */
    public final static int ANY     = 0;
    public final static int INTEGER = 1;
    public final static int STRING  = 2;
    public final static int SYMBOL  = 3;
    public final static int DATA    = 4;
    public final static int LIST    = 5;

    private String name;
    private int type;

    public PropertyCommand(String name, int type)
    {
        super(Layer3Command.PROPERTY, null, name, null, null);
        this.name = name;
        this.type = type;
    }
}
