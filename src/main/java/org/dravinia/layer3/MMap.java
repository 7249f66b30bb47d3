/*
 * Keeps a map as an MList of MPair elements in insertion order, and every lookup is a linear scan
 * using equals. Through addPair, the first pair fixes the key class and the value class for every
 * later pair. toMDataType returns the internal list itself, so changes made through that list
 * change the map.
 */
package org.dravinia.layer3;

import java.util.Enumeration;
import java.util.Vector;

import org.dravinia.base.MBusParsingException;
import org.dravinia.base.MDataType;
import org.dravinia.base.MList;

/**
 * Represents one of the extended types defined by the M-Bus.
 * A map is a list of key value pairs.
 * 
 *
 */
public class MMap extends MExtendedType
{
        /**
         * Every element is expected to be an MPair; the accessors cast each element without
         * checking.
         */
        protected MList data = new MList();

        public MMap()
        {
                
        }
        
        public MMap( MList data )
        {
                // Each element must be an MList, and MPair also requires exactly two elements. For
                // example, a string at index 2 throws with "3. parameter isn't a list". This path
                // skips addPair's class checks and its replacement of duplicate keys.
                for( int i=0; i<data.size(); i++ )
                {
                        MDataType mdt = data.elementAt( i );
                        if( ! (mdt instanceof MList) )
                                throw new MBusParsingException(
                                        "List may only contain Two-element-lists (pairs) - "+
                                        (i+1)+". parameter isn't a list." );
                        this.data.add( new MPair( (MList) mdt ) );
                }
        }
        
        /**
         * getKeys and getValues copy into a new Vector in storage order, so later changes to the
         * map do not show in an enumeration already returned.
         */
        public Enumeration getKeys()
        {
                Vector keys = new Vector();
                Enumeration e = data.elements();
                while( e.hasMoreElements() )
                {
                        MPair p = (MPair) e.nextElement();
                        keys.addElement( p.getKey() );
                }
                return keys.elements();
        }
        
        public Enumeration getValues()
        {
                Vector values = new Vector();
                Enumeration e = data.elements();
                while( e.hasMoreElements() )
                {
                        MPair p = (MPair) e.nextElement();
                        values.addElement( p.getValue() );
                }
                return values.elements();
        }
        
        public void set( MDataType key, MDataType value )
        {
                addPair( new MPair( key, value ) );
        }
        
        public void addPair( MPair pair )
        {
                // The first pair is accepted as it is and sets the key and value classes for the
                // whole map.
                if( data.size() == 0 )
                {
                        data.add( pair );
                        return;
                }
                else
                {
                        MPair first = (MPair) data.elementAt( 0 );
                        Class c = first.getKey().getClass();
                        // The classes must be equal, not merely compatible, so a subclass of the
                        // first key's class is rejected.
                        if( ! c.equals(pair.getKey().getClass()) )
                                throw new IllegalArgumentException(
                                        "Key of pair must be of type "+c );
                        c = first.getValue().getClass();
                        if( ! c.equals(pair.getValue().getClass()) )
                                throw new IllegalArgumentException(
                                        "Value of pair must be of type "+c );
                        Enumeration e = data.elements();
                        while( e.hasMoreElements() )
                        {
                                MPair p = (MPair) e.nextElement();
                                // An existing pair with an equal key is removed, and the new pair
                                // is appended at the end. With keys a, b, c, replacing b gives the
                                // order a, c, b.
                                if( p.getKey().equals( pair.getKey() ) )
                                {
                                        data.remove( p );
                                        data.add( pair );
                                        return;
                                }
                        }
                        // No old element found - add it anyway
                        data.add( pair );
                        return;
                }
        }
        
        /**
         * Returns null when no key matches. The comparison calls key.equals, so a null key throws.
         */
        public MDataType getValue( MDataType key )
        {
                Enumeration e = data.elements();
                while( e.hasMoreElements() )
                {
                        MPair p = (MPair) e.nextElement();
                        if( key.equals(p.getKey()) )
                                return p.getValue();
                }
                return null;
        }

        /**
         * Returns the internal list, not a copy.
         */
        public MList toMDataType() {
                return data;
        }

        public String toString()
        {
                return data.toString();
        }
        
        /**
         * Passes obj straight to the list's compareTo, while equals compares against another
         * MMap's list.
         */
        public int compareTo( Object obj )
        {
                return data.compareTo( obj );
        }
        
        public boolean equals( Object obj )
        {
                if( obj instanceof MMap )
                        return data.equals( ((MMap) obj).toMDataType() );
                else
                        return false;
        }
}
