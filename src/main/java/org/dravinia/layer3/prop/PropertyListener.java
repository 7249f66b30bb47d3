/*
 * Callback that receives a PropertyEvent describing a property change.
 */
package org.dravinia.layer3.prop;

public interface PropertyListener {

    public void propertyChanged(PropertyEvent pe);

}
