package org.dravinia.layer3;

import org.dravinia.layer2.ConnectionControlListener;

/**
 * Abstract specification of the presence listener interface.
 */
public interface PresenceListener extends ConnectionControlListener {
}
