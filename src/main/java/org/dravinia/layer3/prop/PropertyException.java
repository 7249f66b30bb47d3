/*
 * Unchecked error that carries the name of the property it concerns, kept apart from the message
 * text.
 */
package org.dravinia.layer3.prop;

public class PropertyException extends RuntimeException {
    private String propName;

    public PropertyException(String propName, String message)
    {
        super(message);
        this.propName = propName;
    }

    public String getPropertyName()
    {
        return propName;
    }
}
