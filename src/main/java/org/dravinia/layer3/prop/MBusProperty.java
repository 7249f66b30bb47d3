/*
 * Base of the local and remote properties: the definition of the property.
 */
package org.dravinia.layer3.prop;

public abstract class MBusProperty {
    protected PropertyDefinition definition;

    public MBusProperty(PropertyDefinition definition)
    {
        this.definition = definition;
    }
}
