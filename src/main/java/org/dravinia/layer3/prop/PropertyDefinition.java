/*
 * Describes a property by its name and one of six integer type codes, with equality over both
 * fields and a multi-line text form. PropertyManager keys entries by the name and reads the type
 * to check each new value before storing it.
 */
package org.dravinia.layer3.prop;

public class PropertyDefinition {
    public static final int ANY     = 0;
    public static final int INTEGER = 1;
    public static final int STRING  = 2;
    public static final int SYMBOL  = 3;
    public static final int DATA    = 4;
    public static final int LIST    = 5;

    private String name;
    private int type;

    public PropertyDefinition(String name, int type)
    {
        this.name = name;
        this.type = type;
    }

    /**
     * Returns the name of the property.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the type of the property. This is either INTEGER, STRING,
     * SYMBOL, DATA, LIST or ANY.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Two definitions are equal only when their names match by String.equals and their type codes
     * are identical; null or any other class gives false.
     */
    public boolean equals(Object o)
    {
        if(o instanceof PropertyDefinition){
            PropertyDefinition def = (PropertyDefinition) o;

            // Calls equals on the other definition's name, so that name must not be null.
            if(!def.getName().equals(name))
                return false;

            if(def.getType() != type)
                return false;

            return true;
        }
        return false;
    }

    // Translates a property type into a readable string
    private static final String getTypeName(int type)
    {
        switch (type){
            case INTEGER:
                return "Integer";
            case STRING:
                return "String";
            case SYMBOL:
                return "Symbol";
            case DATA:
                return "Data";
            case LIST:
                return "List";
            default:
                // ANY matches no case and falls here with any unknown code, so ANY prints as ?0?
                // and a code of 7 prints as ?7?.
                return "?"+type+"?";
        }
    }

    public String toString()
    {
        // Yields the name, a PROPERTY line, a blank line and an indented type line, e.g. a STRING
        // property named title gives "title\n    PROPERTY\n\n    type: String".
        StringBuffer strBuff = new StringBuffer(name+"\n");
        strBuff.append("    PROPERTY\n\n");
        strBuff.append("    type: "+getTypeName(type));
        return strBuff.toString();
    }
}
