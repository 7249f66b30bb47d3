/*
 * Passes a PropertyDefinition straight to MBusProperty, adding no state of its own.
 */
package org.dravinia.layer3.prop;

public class LocalProperty extends MBusProperty {

    public LocalProperty(PropertyDefinition definition)
    {
        super(definition);
    }
}
