/*
 * Keeps properties by name in a Hashtable, each stored as a three-slot Object array of current
 * value, definition and a Vector of watchers. addProperty creates an entry, hasProperty tests for
 * one, and changeLocalProperty checks a new value against the stored definition's type before
 * replacing the old value.
 */
package org.dravinia.layer3.prop;

import java.util.Hashtable;
import java.util.Vector;

import org.dravinia.base.Address;

public class PropertyManager {
    //Internal
    private static final int VALUE = 0;
    /**
     * DEFS and WATCH index the definition and the watcher Vector in each stored array, after VALUE
     * at slot 0.
     */
    private static final int DEFS  = 1;
    private static final int WATCH = 2;

    /**
     * Maps each property name to its Object[3] entry; Hashtable rejects null keys, so every stored
     * name is non-null.
     */
    private Hashtable properties;


    public PropertyManager()
    {
        properties = new Hashtable();
    }

    public void addProperty(PropertyDefinition def, Object initValue)
    {
        // Only the name forms the key, so the definition's type plays no part in lookup.
        String key = def.getName();
        Object[] property = new Object[3];

        property[VALUE] = initValue;
        property[DEFS]  = def;
        property[WATCH] = new Vector();

        // A second definition with the same name replaces the earlier entry, discarding its value
        // and watchers.
        properties.put(key, property);
    }

    public boolean hasProperty(String name)
    {

        return properties.get(name) != null;
    }

    /**
     * Locally changes a property.
     *
     * @param name identifies what property to change
     *
     * @param value identifies the new value of the property
     */
    public void changeLocalProperty(String name, Object value)
    {
        // Hashtable.get throws NullPointerException on a null name, before the missing-property
        // check is reached.
        Object[] property = (Object[]) properties.get(name);

        if(property == null){
            throw new PropertyException(name, "No such property: "+ name);
        }

        //First, check that type of value matches
        PropertyDefinition def = (PropertyDefinition) property[DEFS];
        // ANY and unknown type codes match no case, so for them any value, including null, is
        // accepted.
        switch(def.getType()){
            case PropertyDefinition.INTEGER:
                // A null value fails every instanceof test, so typed properties reject null with a
                // PropertyException.
                if(!(value instanceof Integer))
                    throw new PropertyException(name,
                                                "Property must be an Integer.");
                break;
            case PropertyDefinition.STRING:
                if(!(value instanceof String))
                    throw new PropertyException(name,
                                                "Property must be a String.");
                break;
            // Symbols are held as plain Strings and checked exactly like STRING.
            case PropertyDefinition.SYMBOL:
                if(!(value instanceof String))
                    throw new PropertyException(name,
                                                "Property must be a string-symbol.");
                break;
            case PropertyDefinition.DATA:
                if(!(value instanceof byte[]))
                    throw new PropertyException(name,
                                                "Property must be a bytebuffer.");
                break;
            case PropertyDefinition.LIST:
                if(!(value instanceof Vector))
                    throw new PropertyException(name,
                                                "Property must be a vector");
                break;
        }
        //Ok type is correct, now set property
        property[VALUE] = value;
    }

    public void watchProperty(Address from, String name)
    {
    }

    public void unwatchProperty(Address from, String name)
    {
    }
}
