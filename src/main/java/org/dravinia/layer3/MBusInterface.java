/*
 * Connects application listeners to the connection control layer and matches incoming commands by
 * name against the registered command definitions. Each instance wraps an ActiveAddressInterface
 * and registers it with a layer2 object shared by all instances, and incoming messages arrive
 * through newMBusMessage. A matching command goes to the RPC or remote-command listener. A name
 * that is a known command plus ".return" or ".standby" is handled as an RPC reply, and any other
 * name gets an error reply. request records an RPCReply in awaited under the RPC ID, then blocks
 * on the request object until handleRPCReply notifies it or the wait runs out.
 */
package org.dravinia.layer3;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.Header;
import org.dravinia.base.Logger;
import org.dravinia.base.MBusException;
import org.dravinia.base.MDataType;
import org.dravinia.base.MList;
import org.dravinia.base.MString;
import org.dravinia.base.MSymbol;
import org.dravinia.base.Message;
import org.dravinia.layer2.ActiveAddressInterface;
import org.dravinia.layer2.AddressInterfaceListener;
import org.dravinia.layer2.ConnectionControlLayer;
import org.dravinia.layer2.ConnectionControlListener;
import org.dravinia.layer2.DefaultConnectionControlLayer;

/**
 * A layer 3 interface for M-Bus entities.
 *
 */
public class MBusInterface implements AddressInterfaceListener,
		ConnectionControlListener
{
    /**
     * Wait in milliseconds for unicast RPC replies, for STANDBY replies in mode 3, and for
     * transaction ACKs.
     */
    private static final int T_ANYCAST = 1000;
    private int debug = 15;

	/** The interface to the RSC layer */
	private ActiveAddressInterface iface;
	
	/** The commads we support. */
	private Vector<CommandDefinition> commands;
	/**
	 * Incremented only inside the synchronized generateRPCID, so the first ID handed out is "1".
	 */
	private int rpcID = 0; // RPCs needs unique ids
    
    /**
     * Static, so the first instance creates the layer with itself as its
     * ConnectionControlListener; later instances reuse it and only add their own interface.
     */
    private static ConnectionControlLayer layer2 = null;

	/**
	 * Any of the three listeners may be null; incoming commands or presence events meant for a
	 * missing listener are logged and dropped.
	 */
	private RPCListener rpcListener;
	private RemoteCommandListener remoteListener;
	private PresenceListener presenceListener;
	/**
	 * Commands we wait for.
	 */
	private Hashtable<Integer, RPCReply> awaited = new Hashtable<Integer, RPCReply>();

	/**
	 * Creates a new interface.
	 * @param address Your entity address.
	 * @param remoteListener
	 * @param rpcListener
	 * @param presenceListener
	 */
	public MBusInterface( Address address, RemoteCommandListener remoteListener,
			RPCListener rpcListener, PresenceListener presenceListener )
	{
	    commands = new Vector<CommandDefinition>();

		// Create connection control layer
		try
		{
		    // An MBusException is logged and thrown on, so no half-made interface is handed out.
		    if( layer2 == null )
		        layer2 = new DefaultConnectionControlLayer( this );

			// Create interface
			iface = new ActiveAddressInterface( address, this );

			// Register interface
			layer2.addInterface( iface );

			this.remoteListener = remoteListener;
			this.rpcListener = rpcListener;
			this.presenceListener = presenceListener;
		}
		catch( MBusException e )
		{
			e.printStackTrace();
			Logger.log( Logger.CRITICAL, "In MBusInterface.<init>: "+e );
			throw new IllegalStateException( "Cannot open the bus: "+e, e );
		}
	}

	/**
	 * Creates a new interface.
	 * @param address Your entity address.
	 * @param remoteListener
	 * @param rpcListener
	 * @param presenceListener
	 * @param supportedCommands A list of the m-bus commands that you support.
	 */
	public MBusInterface( Address address, RemoteCommandListener remoteListener,
			RPCListener rpcListener, PresenceListener presenceListener,
			CommandDefinition [] supportedCommands )
	{
	    commands = new Vector<CommandDefinition>();

		// supportedCommands must not be null. Commands are added before the interface is
		// registered, so the list is complete before layer2 can deliver messages to it.
		for( int i=0; i<supportedCommands.length; i++ )
		{
			addCommand( supportedCommands[i] );
		}

		// Create connection control layer
		try
		{
		    if( layer2 == null )
		        layer2 = new DefaultConnectionControlLayer( this );

			// Create interface
			iface = new ActiveAddressInterface( address, this );

			// Register interface
			layer2.addInterface( iface );

			this.remoteListener = remoteListener;
			this.rpcListener = rpcListener;
			this.presenceListener = presenceListener;
		}
		catch( MBusException e )
		{
			e.printStackTrace();
			Logger.log( Logger.CRITICAL, "In MBusInterface.<init>: "+e );
			throw new IllegalStateException( "Cannot open the bus: "+e, e );
		}
	}

    /**
     * Trace output at LVL3_DEBUG; handlers call it on entry, and leaveFunction runs only on
     * their normal exit paths.
     */
    private void enterFunction( String name )
    {
        Logger.log( Logger.LVL3_DEBUG,
                    "Entering "+getClass().getName()+"."+name );
    }
    
    private void leaveFunction( String name )
    {
        Logger.log( Logger.LVL3_DEBUG,
                    "Leaving "+getClass().getName()+"."+name );
    }

	/**
	 * Adds a new supported command.
	 * @param command The command's definition.
	 */
	public void addCommand( CommandDefinition command ) {
		// Add command to vector if not repeated
		if( ! commands.contains( command ) )
		{
			// Duplicates are found with contains, so CommandDefinition.equals decides what counts
			// as a repeat.
			commands.addElement( command );
			System.out.println("MBusInterface.addCommand: "+command.getCommandName());
		}
	}

	public void addCommandSet( CommandSet commandset )
	{
		
	}
	
	/**
	 * Joins each definition's toString, each followed by three newlines, under a fixed heading.
	 */
	public String listSupportedCommands()
	{
	        StringBuffer sb = new StringBuffer("Supported commands\n==================\n");
	        for( Enumeration<CommandDefinition> e = commands.elements(); e.hasMoreElements(); )
	        {
	                CommandDefinition c = e.nextElement();
	                sb.append( c.toString()+"\n\n\n" );
	        }
	        
	        return sb.toString();
	}
	
	/**
	 * Synchronized so concurrent callers never get the same ID. Pre-increment turns a counter of 0
	 * into "1", then "2", and so on.
	 */
	synchronized String generateRPCID()
	{
	        return ++rpcID+"";
	}

	/**
	 * Creates a command that can be sent to another entity.
	 * 
	 * @param c The command's definition.
	 * @param a Command parameters, if any.
	 * @return A command that can be sent to another entity.
	 * @throws MBusException If the command type isn't supported or the
	 *      command data doesn't match the command definition.
	 */

	public Layer3Command createCommand( CommandDefinition c, MDataType[] a )
		throws MBusException {
	        
	        // checkParameters validates the arguments against the definition and supplies the
	        // array that is sent. Type 0 gives a RemoteCommand and type 1 an RPCCommand with a
	        // fresh RPC ID, both with a null header and this entity as source; any other type
	        // throws.
	        MDataType [] parameters = c.checkParameters( a );
	        String cname = c.getCommandName();
		switch( c.getType() )
        {
            case Layer3Command.REMOTE_COMMAND:
                return new RemoteCommand( cname, null, parameters, iface.getAddress() );
        	case Layer3Command.RPC_COMMAND:
        	    RPCCommand rpc = new RPCCommand( cname, null, parameters,
        	            iface.getAddress() );
                rpc.getMetaInformation().setRPCID( generateRPCID() );
                return rpc;
            default:
                throw new MBusException( "Commandtype not supported (yet)" );
        }
	}

	/**
	 * A command is RPC-shaped only if its first parameter is an MList that MetaInformation.decode
	 * accepts. Any decode exception yields false, and a command with no parameters is also false.
	 */
	private boolean isRPCCommand( Command c )
	{
	    MDataType [] par = c.getParameters();
	    if( par.length < 1 )
	        return false;
	    if( ! (par[0] instanceof MList) )
	        return false;
	    try
	    {
            MetaInformation.decode( (MList) par[0] );
            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return false;
        }
	}
	
	/**
	 * Expects the layout [meta list, data list]. isRPCCommand checks only the first element, so a
	 * missing or non-list second parameter throws here instead of returning null.
	 */
	private RPCCommand convertToRPCCommand( Command base, Address source, Header h )
	{	    
	    if( ! isRPCCommand( base ) )
	    {
	        Logger.log( Logger.LVL3_DETAIL, "Command isn't a RPC command" );
	        return null;
	    }
	    MDataType [] pars = base.getParameters();
	    MetaInformation meta = MetaInformation.decode( (MList) pars[0] );
	    MDataType [] p = ((MList) pars[1]).toArray();
	    return new RPCCommand( base.getCommand(), h, meta, p, source );
	}
	
	/**
	 * Replies to commands this entity doesn't support.
	 * @param source The command's source.
	 * @param destination The command's destination.
	 * @param c The command.
	 * @param h The message header.
	 */
	private void handleUnsupportedCommand( Address source, Address destination,
	        Command c, Header h )
	{
	    String command = c.getCommand();
	    Address broadcastAddress = new Address("()");
	    // Unsupported commands sent to the broadcast address "()" get no reply at all.
	    if( destination.equals(broadcastAddress) )
	    {
	        Logger.log( Logger.LVL3_DETAIL,
	                "Unsupported command for broadcast address - ignore." );
	        return;
	    }
	    else
	    {
	        // The number of entities listening to the destination changes only the log text, not
	        // the reply.
	        Vector listening = layer2.getEntitiesListeningTo(destination);
	        if( listening.size() > 1 )
	        {
	            Logger.log( Logger.LVL3_DETAIL,
	                "Unsupported command for "+listening.size()+" addresses" );
	        }
	        else
	        {
	            Logger.log( Logger.LVL3_DETAIL,
	                "Unsupported command for this entity" );
	        }
	    }
		// A reply whose name ends in ".return" or ".standby" matched no definition when it reached
		// this method, so it is dropped and never answered with an error.
		if( command.endsWith(".return") )
		{
		    Logger.log( Logger.WARNING,
                "Received a RPC reply for an unknown command." );
		    return;
		}
		else if( command.endsWith(".standby") )
		{
	        Logger.log( Logger.WARNING,
	                "Received a RPC standby reply for an unknown command." );
	        return;
		}
	    // An RPC-shaped request gets a reliable ".return" reply that carries its own meta
	    // information, so the sender can match it by RPC ID. Any other command gets an unreliable
	    // generic error command.
	    if( isRPCCommand(c) )
        {
	        Logger.log( Logger.WARNING, "Received an unsupported RPC." );
	        RPCCommand rpc = convertToRPCCommand(c, source, h);
	        send( new RPCCommand( c.getCommand()+".return", h, rpc.getMetaInformation(),
                    new MDataType[] {
                    new MString("Unsupported RPC")
                    }, iface.getAddress() ), source, true );
        }
		else
		{	    
		send( new Command( "error(\"Unsupported command\")",
            new MDataType[] { } ),
            source, false );
		}
	}
	
	public void newMBusMessage( Message m )
	{
	    enterFunction( "newMBusMessage; "+m );
		Address source = m.getHeader().getSourceAddress();
		Address dest = m.getHeader().getDestinationAddress();
		Enumeration e = m.getCommands();
		// Once a definition matches, the method returns, so later commands in the same message are
		// skipped. For commands [x, foo] where only foo is defined, x gets an error reply and foo
		// is handled; for [foo, x], x is never examined.
		while( e.hasMoreElements() )
		{
			Command command = (Command)e.nextElement();
			String cname = command.getCommand();
			// Check if we support this command or not
			{
			    Logger.log( Logger.LVL3_DETAIL,
			                "Compare "+cname+" with all known commands." );
			    Enumeration<CommandDefinition> definitions = this.commands.elements();
			    while ( definitions.hasMoreElements() ) {
			        CommandDefinition c = definitions.nextElement();
			        Logger.log( Logger.LVL3_DETAIL,
			                "Compare "+cname+" with "+c.getCommandName() );
					// Names must match exactly. A reply name is the definition name plus ".return"
					// or ".standby".
					if( c.getCommandName().equals( cname) )
					{
						Logger.log( Logger.LVL3_EVENT, "Command supported." );
						handleSupportedCommand( source, dest, c, command, m.getHeader() );
						return;
					}
					else if(
				                (c.getCommandName()+".return").equals(cname) ||
				                (c.getCommandName()+".standby").equals(cname) )
				        {
				            Logger.log( Logger.LVL3_EVENT, "Reply for supported command" );
				            // A reply without RPC meta information, such as a plain nack, can't be
				            // matched to its request and is dropped.
				            RPCCommand reply = convertToRPCCommand( command, source, m.getHeader() );
				            if( reply != null )
				                handleRPCReply( source, dest, reply );
				            return;
				        }
				}
			}
			// Reached only when no definition matched the name or either reply suffix.
			handleUnsupportedCommand(source, dest, command, m.getHeader());
		}
	}

	private void handleSupportedCommand( Address source, Address destination,
		CommandDefinition c, Command command, Header h )
	{
	    enterFunction( "handleSupportedCommand" );
	    MDataType [] p = command.getParameters();
		if( c.isRPCCommand() )
		{
		    if( rpcListener == null )
            {
                Logger.log( Logger.LVL3_DEBUG,
                	"Ignore command because of missing listener" );
                return;
            }
		    // Chooses the error reply in the catch block below.
		    int errorPos = 0; // 1 once the meta information has been decoded
		    try
		    {
    			/* Get metadata */
    			if( p.length < 1 || !(p[0] instanceof MList))
    			{
    			    Logger.log( Logger.ERROR, command.getCommand()+
    	                    " is declared as RPC but isn't" );
    			    System.out.println("No RPC Command.");
    			    return;
    			}
    			// Any exception while decoding the meta list or casting p[1] leaves errorPos at 0,
    			// which answers with an unreliable plain ".return" command carrying "Failed: " and
    			// the exception text.
    			MetaInformation meta = MetaInformation.decode( (MList)p[0] );
    			MList data = (MList)p[1];
    			// Set only after both the meta and data lists have been read, so exceptions from
    			// the listener are reported through rpcFailed with return status FAILED.
    			errorPos = 1;
    			System.out.println( "MetaInf: "+meta );
    			/* Get data */
    			MDataType [] args = data.toArray();
    			RPCCommand rpc = new RPCCommand( c.getCommandName(), h, meta,
    	                args, source );
    			System.out.println( "Inform listener about "+rpc );
    			rpcListener.handleRequest( source, destination, rpc );
		    }
		    catch( Exception e )
		    {
		        e.printStackTrace();
		        String name = command.getCommand()+".return";
		        switch( errorPos )
		        {
		        	case 0:  /* Meta information couldn't be read */
		        	    // send nack
		        	    send( new Command(
    		                name,
    		                new MDataType[] { new MString( "Failed: "+e ) } ),
    		                source, false );
		        	    break;
		        	case 1: /* Server internal error */
                    // The original command is decoded again so that rpcFailed can take the RPC ID
                    // and the source address from it.
                    rpcFailed(convertToRPCCommand(command, source, h), e.toString());
                    break;
		        	default:
		        	    break;
		        }
		    }
		}
		else
		{
    		if( remoteListener == null )
            {
                Logger.log( Logger.LVL3_DEBUG,
                	"Ignore command because of missing listener" );
                return;
            }
		    // The listener gets both the message source and the header's source address, the
		    // latter inside the RemoteCommand.
		    RemoteCommand rc = new RemoteCommand( command.getCommand(), h,
					  p, h.getSourceAddress() );
			remoteListener.handleRemoteCommand( source, destination, rc );
		}
		leaveFunction( "handleSupportedCommand" );
	}
	
	private void handleRPCReply( Address source, Address destination, RPCCommand c )
	{
	    enterFunction( "handleRPCReply: "+c );
	    MetaInformation metaInf = c.getMetaInformation();
	    // RPC IDs are parsed into Integer keys, the same way request builds them, so the lookup
	    // matches; a non-numeric ID throws NumberFormatException.
	    Integer id = new Integer(metaInf.getRPCID());
	    RPCReply reply = awaited.get(id);
	    if( reply == null )
	    {
	        Logger.log( Logger.LVL3_EVENT,
	                "Unexpected reply - forget it" );
	        leaveFunction( "handleRPCReply" );
	        return;
	    }
	    reply.addReply(c);
	    RPCCommand orig = reply.getRequest();
	    // Only delivery mode 1 wakes the waiting thread early. In the other modes the requester
	    // waits out its full timeout so that every reply can be collected.
	    if( orig.getDeliveryMode() == MetaInformation.MODE_UNICAST )
	    {
	            Logger.log( Logger.LVL3_EVENT,
	                "Wake up ID "+id+" in "+awaited );
	        // Wake up the thread waiting for the reply
	        synchronized( orig )
	        {
	            // notify needs the monitor of orig. The requester holds that monitor except while
	            // it is inside wait, so this blocks until the requester is waiting.
	            orig.notify();
	        }
	    }
	    leaveFunction( "handleRPCReply" );
	}
	
	/**
	 * The reply data is [[OK or FAILED, return_code symbol, error_message string], [return
	 * values...]], with return status OK. A request sent in delivery mode 3 gets ".standby" and
	 * every other mode gets ".return". The reply is sent reliably to the request's source with a
	 * null header.
	 */
	public void rpcReply( RPCCommand c, MDataType [] returnValues,
	        boolean success, String return_code, String error_message )
	{
	    enterFunction("rpcReply");
		MetaInformation meta = new MetaInformation();
		meta.setRPCID( c.getMetaInformation().getRPCID() );
		meta.setReturnStatus( MetaInformation.STATUS_OK );
	    MList errorcode = new MList();
	    errorcode.add( success ? new MSymbol("OK") : new MSymbol("FAILED") );
	    errorcode.add( new MSymbol(return_code) );
	    errorcode.add( new MString( error_message ) );
	    MList result = new MList();
	    for( int i=0; i<returnValues.length; i++ )
	        result.add( returnValues[i] );
	    MList data = new MList();
	    data.add( errorcode );
	    data.add( result );
		String suffix = c.getMetaInformation().getDeliveryMode() ==
	        MetaInformation.MODE_ANYCAST ? ".standby" : ".return";
	
		RPCCommand r = new RPCCommand(
	        c.getName()+suffix, null, meta, data.toArray(), iface.getAddress() );
		this.send( r.toBaseCommand(), c.getSourceAddress(), true );
		leaveFunction("rpcReply");
	}
	
	/**
	 * The reply has return status FAILED, the single string parameter error, and always the
	 * ".return" suffix, whatever the delivery mode.
	 */
	public void rpcFailed( RPCCommand c, String error )
	{
	    enterFunction("rpcFailed");
	    MDataType params[] = new MDataType[] { new MString(error) };
	    MetaInformation meta = new MetaInformation();
	    meta.setRPCID( c.getMetaInformation().getRPCID() );
	    meta.setReturnStatus( MetaInformation.STATUS_FAILED );
	    RPCCommand r = new RPCCommand(
	        c.getName()+".return", null, meta, params, iface.getAddress() );
	    this.send( r, c.getSourceAddress(), true );
	    leaveFunction("rpcFailed");
	}

        public void deliveryFailed( Message m )
        {
        }

        /**
         * The presence callbacks are forwarded only when a presence listener was given.
         */
        public void newEntity(Address address)
        {
                if( presenceListener != null )
                        presenceListener.newEntity( address );
        }


        public void entityDied(Address address)
        {
                if( presenceListener != null )
                        presenceListener.entityDied( address );
        }

        public void entityShutdown(Address address)
        {
                if( presenceListener != null )
                        presenceListener.entityShutdown( address );
        }

        public void quitReceived(Address address) {
                if( presenceListener != null )
                        presenceListener.quitReceived( address );
        }

	private void send( Command c, Address destination, boolean reliable )
	{
	    enterFunction( "send(Command, Address, boolean)" );
	        // Every outgoing path passes through here, so a null destination or any null parameter
	        // fails with a NullPointerException before reaching iface.
	        if(destination == null)
	                throw new NullPointerException( "Destination address missing" );
	        
	    {
	        MDataType [] p = c.getParameters();
	        for( int i=0; i<p.length; i++ )
	        {
	            if( p[i] == null )
	                throw new NullPointerException( "Parameter "+i+" isn't set." );
	        }
	    }
	    Logger.log( Logger.LVL3_EVENT, "Send to "+destination+":\n"+c );
		iface.send( c, destination, reliable );
	}

	public void send( RemoteCommand c, Address destination, boolean reliable )
	{
		send( c.toBaseCommand(), destination, reliable );
	}
	
	public void send( RPCCommand c, Address destination, boolean reliable )
	{
		send( c.toBaseCommand(), destination, reliable );
	}
	
	/**
	 * Always sent reliably. The caller then blocks for up to T_ANYCAST ms unless tc is notified,
	 * and the method returns nothing either way.
	 */
	public void send( TransactionCommand tc, Address destination )
	{
	        send( tc.toBaseCommand(), destination, true );
        	// Wait that time for a ACK
	        synchronized( tc )
	        {
	        try{ tc.wait( T_ANYCAST ); }
        	catch( InterruptedException e )
        	{
        		Logger.log( Logger.LVL3_EVENT, "Interrupted waiting for "+tc );
        	}
	        }
	}
	
	/**
	 * Send a RPC using the selected delivery mode.
	 * 
	 * @param request The RPC to send.
	 * @param destination Where to send.
	 * @param delivery The delivery mode.
	 * @param timeout The time to wait for answers in cast mode, in milliseconds.
	 * @return A list with the replies (size() == 0: no reply).
	 * @throws MBusException If no reply arrives, the RPC fails or the
	 *      delivery mode isn't supported.
	 */
	
	public RPCReply request( Layer3Command request, Address destination,
	        int delivery, int timeout ) throws MBusException
	{
	    enterFunction( "request" );
	    // The request must be an RPCCommand, such as one made by createCommand from a type-1
	    // definition, or the cast throws. The delivery mode is written into its meta information
	    // before sending, so it travels with the RPC.
	    RPCCommand r = (RPCCommand) request;
	    r.getMetaInformation().setDeliveryMode( delivery );
	    MetaInformation metaInf = r.getMetaInformation();
	    Integer key = new Integer(metaInf.getRPCID());
	    RPCReply reply = new RPCReply( r );

		// The monitor of r is held from registering the reply until the wait. handleRPCReply needs
		// that monitor to notify, so a fast reply can only notify after the wait has released it,
		// and the wakeup is not lost.
		synchronized( r ) {
		synchronized( awaited ) {
			awaited.put( key, reply );
		}
	    switch( delivery )
	    {
			// Mode 2 sends unreliably and collects replies for the caller's full timeout. It may
			// return an RPCReply with zero replies and does not check them for success.
			case MetaInformation.MODE_MULTICAST:
				send( r, destination, false );
				// Wait the timeout for some answers
				try{ r.wait( timeout ); }
				catch( InterruptedException e )
				{
					Logger.log( Logger.LVL3_EVENT, "Interrupted waiting for "+r );
				}
				awaited.remove( key );
				Logger.log( Logger.LVL3_EVENT, "\nReplies2: "+reply.size()+"\n" );
				break;
        	// Mode 1 sends reliably and is woken by the first reply or after T_ANYCAST. It throws
        	// if no reply arrived, if wasSuccessful is false, or if no reply is successful; extra
        	// replies are only logged.
        	case MetaInformation.MODE_UNICAST:
				send( r, destination, true );
        		// Wait T_ANYCAST
				try{ r.wait( T_ANYCAST ); }
				catch( InterruptedException e )
				{ Logger.log( Logger.LVL3_EVENT, "Interrupted waiting for "+r ); }
				awaited.remove( key );
		        Logger.log( Logger.LVL3_EVENT, "\nReplies: "+reply.size()+"\n" );
				if( reply.size() == 0 )
				{
					throw new MBusException(
						"Timeout waiting for a reply from "+destination );
				}
				if( ! reply.wasSuccessful() )
				    throw new MBusException( "RPC failed: Server does not recognize RPC" );
				if( ! reply.hasSuccessfulReplies() )
				    throw new MBusException( "RPC failed: "+reply.getErrorCode() );
		        if( reply.size() > 1 )
		            Logger.log( Logger.LVL3_EVENT, "More than one result for a unicast RPC." );
				break;
			// Mode 3 sends unreliably, collects replies for T_ANYCAST, and keeps those that
			// getReplies(STATUS_OK) selects. With none, it returns an empty RPCReply instead of
			// throwing.
			case MetaInformation.MODE_ANYCAST:
				send( r, destination, false );
				// Wait for first reply
				try{ r.wait( T_ANYCAST ); }
				catch( InterruptedException e )
				{ Logger.log( Logger.LVL3_EVENT, "Interrupted waiting for "+r ); }
				awaited.remove( key );
				// Select from the replies
				Vector v = reply.getReplies( MetaInformation.STATUS_OK );
		        Logger.log( Logger.LVL3_EVENT, v.size()+" out of "+reply.size()+
                        " replies were STANDBY replies." );
				if( v.size() == 0 )
				{
				    // Return empty reply
				    return new RPCReply( r );
				}
				// Ask one of them
				RPCCommand response = (RPCCommand) v.firstElement();
                // The first STANDBY responder is chosen. The new meta keeps the RPC ID, refers to
                // that reply's header sequence number, and switches to mode 1.
                Logger.log( Logger.LVL3_EVENT, "Decided to ask " +
                        response.getSourceAddress() );
				// Create a new command with ReliableMC-Data
				MetaInformation meta = new MetaInformation();
				meta.setRPCID( r.getMetaInformation().getRPCID());
				meta.setReference(
					response.getHeader().getSequenceNumber() );
				meta.setDeliveryMode( MetaInformation.MODE_UNICAST );
				RPCCommand composed = new RPCCommand( r.getName(), null,
						meta, r.getParameters(), iface.getAddress() );
				// Build another RPC Reply
				reply = new RPCReply( composed );
				// The new RPCReply replaces the old one under the same key, so replies to the
				// second send are collected apart from the earlier STANDBY replies.
				awaited.put( key, reply );
				send( composed, response.getSourceAddress(), true );
				try{ r.wait( 400L ); }
				catch( InterruptedException e )
				{ Logger.log( Logger.LVL3_EVENT, "Interrupted waiting for "+r ); }
				awaited.remove( key );
		        Logger.log( Logger.LVL3_EVENT, "\nReplies: "+reply.size()+"\n" );
		        // Timeout
		        if( reply.size() == 0 )
		        {
		            // The second round throws only when nothing arrived within its 400 ms wait;
		            // the replies are not checked for success here.
		            throw new MBusException(
                        "Timeout waiting for a reply from "+destination );
		        }
		        if( reply.size() > 1 )
		            Logger.log( Logger.LVL3_EVENT, "More than one result for a unicast RPC." );
				break;
			default:
				throw new MBusException( "Delivery mode not supported: "+
					metaInf.getDeliveryModeName() );
		}
		return reply;
		}
	}
	
	/**
	 * Create a group context from the given command.
	 * 
	 * @param command
	 *            Context creation command
	 * @param destination
	 *            Address to which the context should be distributed
	 * @return the created context
	 */
	public Context createContext( ContextCommand command, Address destination)
	{
		// Context.createInstance builds the context from the command.
		return Context.createInstance( command );
	}
}
