/*
 * A daemon timer thread sends the hellos and expires silent entities, the transport's receiving
 * thread calls messageReceived, and callers' threads reach send through their
 * ActiveAddressInterface. The entity table and the unacknowledged list are shared among these
 * threads; messageReceived removes acknowledged messages from that list, which is how each
 * Retransmission learns to stop. An interface must go through addInterface before it sends, since
 * only that gives it this layer.
 */
package org.dravinia.layer2;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.DefaultHeader;
import org.dravinia.base.DefaultMessage;
import org.dravinia.base.Header;
import org.dravinia.base.Logger;
import org.dravinia.base.MBusException;
import org.dravinia.base.Message;
import org.dravinia.layer1.DefaultTransportLayer;
import org.dravinia.layer1.ReceiverListener;
import org.dravinia.layer1.TransportLayer;

/**
 * Connects local entities to the bus through a <code>DefaultTransportLayer</code>: sends their
 * hellos, keeps the entities it hears of, acknowledges and retransmits reliable messages and hands
 * every other command to the local entities that its destination matches. Commands reach the
 * local entities only on the receiving thread, also those that one local entity sends another.
 */
public class DefaultConnectionControlLayer
    implements ConnectionControlLayer, ReceiverListener, RetransmitterListener
{
    /** Milliseconds between two hellos of an interface */
    private static final int HELLO_INTERVAL = 1000;
    /** An entity not heard from for this many hello intervals is dead */
    private static final int DEAD_INTERVALS = 5;
    /** Milliseconds before a reliable message is sent again */
    private static final int RETRANSMIT_INTERVAL = 100;
    /**
     * With a 100 ms interval the task retransmits at 100, 200 and 300 ms and, still unacknowledged
     * at 400 ms, reports the failure.
     */
    private static final int RETRANSMISSIONS = 3;
    /** The type of failure deliveryFailed reports: no acknowledgement came */
    private static final int NOT_ACKNOWLEDGED = 1;
    private static final Address ALL = new Address("()");

    private ConnectionControlListener listener;
    private TransportLayer transport;
    private Vector<ActiveAddressInterface> interfaces = new Vector<ActiveAddressInterface>();
    /** The known entities, own interfaces included */
    private Hashtable<Address, Entity> entities = new Hashtable<Address, Entity>();
    /** Reliable messages sent and not acknowledged yet */
    private Vector<Message> unacknowledged = new Vector<Message>();
    /**
     * A daemon timer, so it does not keep the program alive; hellos and retransmissions share its
     * one thread.
     */
    private Timer timer = new Timer("MBus layer 2", true);

    /** Where an entity was last heard from, and which reliable messages it has handed up */
    private static class Entity
    {
        InetAddress host;
        int port;
        long lastHeard;
        /**
         * A retransmitted copy whose number is already here is acknowledged again but not handed
         * up twice.
         */
        Set<Integer> received = new HashSet<Integer>();
    }

    /** Repeats a reliable message until it is acknowledged or has been sent too often */
    private class Retransmission extends TimerTask
    {
        private Message msg;
        private int retransmissions = 0;

        Retransmission(Message msg)
        {
            this.msg = msg;
        }

        public void run()
        {
            // messageReceived removes the message when its acknowledgement arrives, so the next
            // run only cancels.
            if (!unacknowledged.contains(msg))
                cancel();
            else if (retransmissions++ < RETRANSMISSIONS)
                retransmit(msg);
            else
            {
                cancel();
                deliveryFailed(NOT_ACKNOWLEDGED, msg);
            }
        }
    }

    public DefaultConnectionControlLayer(ConnectionControlListener listener) throws MBusException
    {
        this.listener = listener;
        // The transport gets this layer as its ReceiverListener, so every received message enters
        // through messageReceived.
        transport = new DefaultTransportLayer(this);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                sayHello();
            }
        }, HELLO_INTERVAL, HELLO_INTERVAL);
    }

    public void addInterface(ActiveAddressInterface iface)
    {
        iface.setLayer(this);
        interfaces.addElement(iface);
        sayHello(iface);
    }

    public Vector getEntitiesListeningTo(Address address)
    {
        Vector<Address> matching = new Vector<Address>();
        // Iterating a Hashtable's key set is not guarded by its per-call locking; holding its
        // monitor keeps messageReceived and sayHello from changing it meanwhile.
        synchronized (entities)
        {
            for (Address entity : entities.keySet())
            {
                if (address.matches(entity))
                    matching.addElement(entity);
            }
        }
        return matching;
    }

    /** Sends the hellos of all interfaces and buries the entities not heard from for too long. */
    private void sayHello()
    {
        for (ActiveAddressInterface iface : interfaces.toArray(new ActiveAddressInterface[0]))
            sayHello(iface);
        // 5 × 1000 ms, so an entity silent for more than five seconds is removed.
        long deadline = System.currentTimeMillis() - DEAD_INTERVALS * HELLO_INTERVAL;
        Vector<Address> dead = new Vector<Address>();
        synchronized (entities)
        {
            for (Map.Entry<Address, Entity> e : entities.entrySet())
            {
                if (e.getValue().lastHeard < deadline)
                    dead.addElement(e.getKey());
            }
            entities.keySet().removeAll(dead);
        }
        // The listener is called outside the lock, after removal, and never for the layer's own
        // interfaces, which the table also holds.
        for (Address a : dead)
        {
            Logger.log(Logger.LVL2_EVENT, "Entity died: " + a);
            if (!isOwn(a))
                listener.entityDied(a);
        }
    }

    private void sayHello(ActiveAddressInterface iface)
    {
        // Hellos are unreliable and acknowledge nothing, yet each takes a sequence number of its
        // interface.
        transport.multicast(message(iface, new Command[] { Command.HELLO }, ALL, false, new int[0]));
    }

    private boolean isOwn(Address address)
    {
        for (ActiveAddressInterface iface : interfaces.toArray(new ActiveAddressInterface[0]))
        {
            if (iface.getAddress().equals(address))
                return true;
        }
        return false;
    }

    private Message message(ActiveAddressInterface iface, Command[] commands, Address destination,
            boolean reliable, int[] acks)
    {
        // The number is taken when the message is built, so a retransmission, resending the same
        // object, repeats it.
        return new DefaultMessage(new DefaultHeader(iface.nextSequenceNumber(), System.currentTimeMillis(),
                reliable, iface.getAddress(), destination, acks), commands);
    }

    void send(ActiveAddressInterface iface, Command[] commands, Address destination, boolean reliable, int[] acks)
    {
        Message m = message(iface, commands, destination, reliable, acks);
        if (reliable)
        {
            // Listed before the first transmission, so an acknowledgement that arrives at once
            // still finds it.
            unacknowledged.addElement(m);
            timer.schedule(new Retransmission(m), RETRANSMIT_INTERVAL, RETRANSMIT_INTERVAL);
        }
        transmit(m);
    }

    /**
     * By unicast where the destination matches exactly one known entity besides the sender, else
     * by multicast.
     */
    private void transmit(Message m)
    {
        // The sender's own address is taken out of the count; e.g. a destination matching one
        // other known entity goes by unicast to its last host and port, one matching none or
        // several by multicast.
        Vector matching = getEntitiesListeningTo(m.getHeader().getDestinationAddress());
        matching.removeElement(m.getHeader().getSourceAddress());
        // The entity may have been removed since the match was made; get then returns null and the
        // message is multicast.
        Entity e = matching.size() == 1 ? entities.get(matching.firstElement()) : null;
        if (e != null)
            transport.send(m, e.host, e.port);
        else
            transport.multicast(m);
    }

    public void retransmit(Message msg)
    {
        Logger.log(Logger.LVL2_DEBUG, "Retransmit " + msg.getHeader().getSequenceNumber() + " to "
                + msg.getHeader().getDestinationAddress());
        // The route is chosen anew, so a destination that has since been heard from gets unicast.
        transmit(msg);
    }

    public void deliveryFailed(int type, Message msg)
    {
        unacknowledged.removeElement(msg);
        Logger.log(Logger.LVL2_EVENT, "Delivery failed (" + type + "):\n" + msg);
        for (ActiveAddressInterface iface : interfaces.toArray(new ActiveAddressInterface[0]))
        {
            if (iface.getAddress().equals(msg.getHeader().getSourceAddress()))
                iface.getListener().deliveryFailed(msg);
        }
    }

    public void messageReceived(Message m, InetAddress fromHost, int fromPort)
    {
        Header h = m.getHeader();
        Address source = h.getSourceAddress();
        boolean own = isOwn(source);
        if (m.isBye())
        {
            // A bye removes the entity at once, before any acknowledgements or commands of the
            // message are looked at.
            entities.remove(source);
            if (!own)
                listener.entityShutdown(source);
            return;
        }
        Entity entity;
        boolean isNew = false;
        synchronized (entities)
        {
            entity = entities.get(source);
            if (entity == null)
            {
                entity = new Entity();
                entities.put(source, entity);
                isNew = true;
            }
            entity.host = fromHost;
            entity.port = fromPort;
            entity.lastHeard = System.currentTimeMillis();
        }
        if (isNew && !own)
        {
            Logger.log(Logger.LVL2_EVENT, "New entity: " + source);
            listener.newEntity(source);
        }

        synchronized (unacknowledged)
        {
            // A sent message counts as acknowledged when its number is listed and its source is
            // the acknowledging message's destination, since sequence numbers are kept per
            // interface and may repeat across them.
            for (int seq : h.getAckList())
            {
                // A snapshot, so removing inside the loop doesn't disturb the iteration.
                for (Message sent : unacknowledged.toArray(new Message[0]))
                {
                    if (sent.getHeader().getSequenceNumber() == seq
                            && sent.getHeader().getSourceAddress().equals(h.getDestinationAddress()))
                        unacknowledged.removeElement(sent);
                }
            }
        }

        Vector<ActiveAddressInterface> targets = new Vector<ActiveAddressInterface>();
        for (ActiveAddressInterface iface : interfaces.toArray(new ActiveAddressInterface[0]))
        {
            // The sender is left out, so an interface never gets its own message back.
            if (h.getDestinationAddress().matches(iface.getAddress()) && !iface.getAddress().equals(source))
                targets.addElement(iface);
        }
        // Pure acknowledgements, which carry no command, end here once their list has been
        // processed, as do messages for no local interface.
        if (targets.isEmpty() || m.getFirstCommandName() == null)
            return;
        if (h.isReliable())
        {
            // The acknowledgement goes first, even for a duplicate, so one that was lost is
            // replaced; it is sent by the first matching interface, unreliably and with no
            // command, back to the source.
            send(targets.firstElement(), new Command[0], source, false, new int[] { h.getSequenceNumber() });
            synchronized (entity)
            {
                // add returns false for a number seen before, and the duplicate stops here.
                if (!entity.received.add(h.getSequenceNumber()))
                    return;
            }
        }
        if (m.isHello())
            return;
        if (m.isPing())
        {
            // Each matching interface answers a ping with a hello addressed to the pinger.
            for (ActiveAddressInterface iface : targets)
                iface.send(Command.HELLO, source, false);
            return;
        }
        if (m.isQuit())
        {
            listener.quitReceived(source);
            return;
        }
        // Any other command goes to the listener of every matching interface, in the order the
        // interfaces were added.
        for (ActiveAddressInterface iface : targets)
            iface.getListener().newMBusMessage(m);
    }
}
