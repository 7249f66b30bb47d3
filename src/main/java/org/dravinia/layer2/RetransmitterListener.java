package org.dravinia.layer2;

import org.dravinia.base.Message;

/** This interface defines the required methods that must be implemented
 * by a <code>Transmitter</code> class to be able to retransmit the MBus
 * <code>Message</code> in the case of error conditions.
 * @see Transmitter
 *
 */
interface RetransmitterListener
{

    /** After the transmitter has waited a specific amount a
     * time it is possible to retransmit the MBUS-Message
     */
    void retransmit(Message msg);

    /** Called if the delivery after a number of tries to
     * retransmit the message has failed.
     */
    void deliveryFailed(int type, Message msg);
}
