/*
 * MBusProperty that also records the Address of another entity, supplied with the definition at
 * construction and kept with no setter.
 */
package org.dravinia.layer3.prop;

import org.dravinia.base.Address;

public class RemoteProperty extends MBusProperty {
    private Address entity;

    /**
     * Creates a Remote version of a property
     *
     * @param def identifies the definition of property
     * @param entity identifies the address of the remote entity
     */
    public RemoteProperty(PropertyDefinition def, Address entity)
    {
        super(def);
        this.entity = entity;
    }
}
