/*
 * Operations for adding interfaces and adding or removing command sets on a service layer.
 */
package org.dravinia.layer3;

public interface ServiceLayer {

    public void addInterface(MBusInterface iface);

    public void addCommandSet(org.dravinia.layer3.CommandSet set);

    public void removeCommandSet(org.dravinia.layer3.CommandSet set);

}
