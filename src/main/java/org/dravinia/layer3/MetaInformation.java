/*
 * Holds the metadata attached to an RPC: an ID, a delivery mode, a return status, a sequence
 * reference and any extra string fields. encode writes these into a copy of the map of extra
 * fields under fixed string keys and turns that copy into an MList. decode reads such a list back,
 * keeping the extra string fields. It requires the ID and maps mode and status names back to their
 * int codes. Both directions look names up in MODE_NAMES and STATUS_NAMES, so each code must stay
 * equal to its name's array index.
 */
package org.dravinia.layer3;

import java.util.Arrays;
import java.util.Enumeration;

import org.dravinia.base.MBusParsingException;
import org.dravinia.base.MDataType;
import org.dravinia.base.MList;
import org.dravinia.base.MString;

public class MetaInformation {
	public final static MString ID = new MString("ID");
	public final static MString TYPE = new MString("RPC-TYPE");
	public final static MString STATUS = new MString("RPC-STATUS");
	public final static MString REFERENCE = new MString("REFERENCE");
	public final static int MODE_UNKNOWN = 0;
	public final static int MODE_UNICAST = 1;
	public final static int MODE_MULTICAST = 2;
	public final static int MODE_ANYCAST = 3;
	public final static int MODE_COORDINATED = 4;
	/**
	 * Indexed by the MODE_ constants, so each constant's value must equal its name's position.
	 */
	private final static String[] MODE_NAMES =
		{"UNKNOWN","UNICAST","MULTICAST","ANYCAST","COORDINATED"};
	public final static int STATUS_UNKNOWN = 0;
	public final static int STATUS_OK = 1;
	public final static int STATUS_FAILED = 2;
	private final static String[] STATUS_NAMES =
		{"UNKNOWN","OK","FAILED"};

	private String rpcID;
	private int mode = MODE_UNKNOWN;
	private int status;
	private int seqRef;
	/**
	 * Extra key/value pairs; encode writes the standard keys into a copy of this map.
	 */
	private MMap other = new MMap();

	public String toString() {
		return "Meta: "+encode().toString();
	}

	public String getOtherMetaField(String key) {
		MString mkey = new MString(key);
		// The stored value is cast to MString, so the field must have been set as a string; a field
		// that was never set gives null.
		MString value = (MString) other.getValue(mkey);
		return value == null ? null : value.getData();
	}

	public void setOtherMetaField(String key,String value) {
		other.set(new MString(key),new MString(value));
	}

	public String getRPCID() {
		return rpcID;
	}

	public void setRPCID(String nid) {
		rpcID = nid;
	}

	public int getDeliveryMode() {
		return mode;
	}

	public void setDeliveryMode(int nmode) {
		mode = nmode;
	}

	/**
	 * Indexes MODE_NAMES directly, so mode must be 0..4; a value such as -1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getDeliveryModeName() {
		return MODE_NAMES[mode];
	}

	public int getReturnStatus() {
		return status;
	}

	public void setReturnStatus(int nstatus) {
		status = nstatus;
	}

	public int getReference() {
		return seqRef;
	}

	public void setReference(int nref) {
		seqRef = nref;
	}	

	public MList encode() {
		MMap map = new MMap();
		for (Enumeration e = other.toMDataType().elements(); e.hasMoreElements();)
			map.addPair((MPair) e.nextElement());
		map.set(ID,new MString(rpcID));
		// Zero and negative codes are left out, so UNKNOWN and the -1 set by decode never appear
		// in the output; a seqRef of 7 is written as the string "7".
		if (mode > 0)
			map.set(TYPE,new MString(MODE_NAMES[mode]));
		if (status > 0)
			map.set(STATUS,new MString(STATUS_NAMES[status]));
		if (seqRef > 0)
			map.set(REFERENCE,new MString(""+seqRef));
		return map.toMDataType();
	}

	public static MetaInformation decode(MList mdt) {
		MetaInformation meta = new MetaInformation();
		MMap map = new MMap(mdt);
		for (Enumeration e = map.toMDataType().elements(); e.hasMoreElements();) {
			MPair pair = (MPair) e.nextElement();
			if ((pair.getKey() instanceof MString) && (pair.getValue() instanceof MString)
					&& !Arrays.asList(ID, TYPE, STATUS, REFERENCE).contains(pair.getKey()))
				meta.other.addPair(pair);
		}
		MDataType mid = map.getValue(ID);
		if ((mid != null) && (mid instanceof MString)) {
			meta.setRPCID(((MString) mid).getData());
		} else {
			throw new MBusParsingException("Missing or invalid typed "+
					"pair for RPC ID.");
		}
		// TYPE is optional; if it is absent, the mode keeps its MODE_UNKNOWN default. Matching
		// ignores case, so "multicast" gives MODE_MULTICAST, and any other name gives
		// MODE_UNKNOWN.
		MDataType mtype = map.getValue(TYPE);
		if (mtype != null) {
			if (mtype instanceof MString) {
				String type = ((MString) mtype).getData();
				if (type.equalsIgnoreCase(MODE_NAMES[MODE_UNICAST])) {
					meta.setDeliveryMode(MODE_UNICAST);
				} else
				if (type.equalsIgnoreCase(MODE_NAMES[MODE_MULTICAST])) {
					meta.setDeliveryMode(MODE_MULTICAST);
				} else
				if (type.equalsIgnoreCase(MODE_NAMES[MODE_ANYCAST])) {
					meta.setDeliveryMode(MODE_ANYCAST);
				} else
				if (type.equalsIgnoreCase(MODE_NAMES[MODE_COORDINATED])) {
					meta.setDeliveryMode(MODE_COORDINATED);
				} else {
					meta.setDeliveryMode(MODE_UNKNOWN);
				}
			} else {
				throw new MBusParsingException("Invalid typed "+
						"pair for RPC Type.");
			}
		}
		// A missing or non-string STATUS, or a name other than UNKNOWN, OK or FAILED, sets -1 rather
		// than STATUS_UNKNOWN.
		MDataType mstatus = map.getValue(STATUS);
		if ((mstatus != null) && (mstatus instanceof MString)) {
			String status = ((MString) mstatus).getData();
			if (status.equalsIgnoreCase(STATUS_NAMES[STATUS_UNKNOWN]))
				meta.setReturnStatus(STATUS_UNKNOWN);
			else 
			if (status.equalsIgnoreCase(STATUS_NAMES[STATUS_OK]))
				meta.setReturnStatus(STATUS_OK);
			else
			if (status.equalsIgnoreCase(STATUS_NAMES[STATUS_FAILED]))
				meta.setReturnStatus(STATUS_FAILED);
			else
				meta.setReturnStatus(-1);
		} else {
			meta.setReturnStatus(-1);
		}	
		// A missing reference, or one that is not a decimal integer, becomes -1; "12" becomes 12.
		MDataType mref = map.getValue(REFERENCE);
		if ((mref != null) && (mref instanceof MString)) {
			int ref;
			try {
				ref = Integer.parseInt(((MString) mref).getData());
			} catch (NumberFormatException ex) {
				ref = -1;
			}
			meta.setReference(ref);
		} else {
			meta.setReference(-1);
		}
		return meta;
	}

}
