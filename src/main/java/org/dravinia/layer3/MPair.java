/*
 * Stores a pair as a two-element MList with the key at index 0 and the value at index 1. The
 * setters build a new list instead of changing the old one, so a list passed to the constructor or
 * returned earlier by toMDataType keeps its old contents. equals compares the underlying lists, so
 * two pairs are equal when both their keys and values are equal.
 */
package org.dravinia.layer3;

import org.dravinia.base.MDataType;
import org.dravinia.base.MList;

/**
 * An extended data type.
 * A pair consists of two MDataTypes (key and value).
 * 
 *
 */
public class MPair extends MExtendedType {
        protected final static int KEY = 0;
        protected final static int VALUE = 1;
        
        protected MList data;
        
        /**
         * The list is used as it is, without a copy, and must have exactly two elements.
         */
        public MPair( MList data )
        {
                if( data.size() != 2 )
                        throw new IllegalArgumentException(
                                "List must habe exactly two elements." );
                this.data = data;
        }
        
        public MPair( MDataType key, MDataType value )
        {
                this.data = new MList();
                data.add( key );
                data.add( value );
        }
        
        public MDataType getKey()
        {
                return data.elementAt( KEY );
        }

        public MDataType getValue()
        {
                return data.elementAt( VALUE );
        }
        
        public void setKey( MDataType key )
        {
                MList newData = new MList();
                newData.add( key );
                newData.add( data.elementAt( VALUE ) );
                this.data = newData;
        }
        
        public void setValue( MDataType value )
        {
                MList newData = new MList();
                newData.add( data.elementAt( KEY ) );
                newData.add( value );
                this.data = newData;
        }

        public MList toMDataType() {
                return data;
        }
        
        public String toString()
        {
                return data.toString();
        }
        
        public int compareTo( Object o )
        {
                return data.compareTo( o );
        }
        
        public boolean equals( Object obj )
        {
                if( obj instanceof MPair )
                        return data.equals( ((MPair) obj).toMDataType() );
                else
                        return false;
        }
}
