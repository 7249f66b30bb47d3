/*
 * Describes one named, documented parameter, either a leaf with a type code from ParameterTypes or
 * a list built from nested definitions. getTypeName renders the type recursively, and toString
 * adds the name and description; main prints a small sample set.
 */
package org.dravinia.layer3;

public class ParameterDefinition implements ParameterTypes {

	private String name;
	private int type;
	private String descr;
	/**
	 * Empty for leaf definitions; holds the nested definitions for an MLIST one.
	 */
	private ParameterDefinition[] inner;
	/**
	 * When true, the list holds repeats of inner[0] rather than one item per inner definition.
	 */
	private boolean repeated;

	public ParameterDefinition(String pname,int ptype,
								String pdescr) {
		name = pname;
		type = ptype;
		descr = pdescr;
		inner = new ParameterDefinition[0];
		repeated = false;
	}

	public ParameterDefinition(String pname,String pdescr,
								ParameterDefinition[] params,boolean repeated) {
		// Only null is rejected; a repeated list needs at least one inner definition because
		// getTypeName reads inner[0].
		if (params == null)	
			throw new IllegalArgumentException("Empty parameter list");
		name = pname;
		type = MLIST;
		descr = pdescr;
		inner = params;
		this.repeated = repeated;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getTypeName() {
		switch (type) {
			case MINTEGER:
				return "Integer";
			case MFLOAT:
				return "Float";
			case MSTRING:
				return "String";
			case MSYMBOL:
				return "Symbol";
			case MDATA:
				return "Data";
			case MLIST:
				if (repeated) {
					return "List of "+inner[0].getTypeName();
				} else {
					// Each inner type name is followed by a comma, so inner fields String and
					// Integer give "List of (String,Integer,)".
					StringBuffer ret = new StringBuffer("List of (");
					for (int i=0;i<inner.length;i++) {
						ret.append(inner[i].getTypeName()+",");
					}
					ret.append(")");
					return ret.toString();
				}
			// MPAIR, MMAP and any unlisted code render as the code between question marks, e.g.
			// "?10?".
			default:
				return "?"+type+"?";
		}
	}

	public String getDescription() {
		return descr;
	}

	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append(name+": ");
		ret.append(getTypeName()+"\n");
		ret.append("    "+descr);
		return ret.toString();
	}

	public static void main(String[] args) {
		ParameterDefinition def1 = new ParameterDefinition("inner1",
									ParameterTypes.MSTRING,"Wert innen 1");
		ParameterDefinition def2 = new ParameterDefinition("innerw",
									ParameterTypes.MINTEGER,"Wert innen 2");
		ParameterDefinition def3 = new ParameterDefinition("outer1",
									ParameterTypes.MSTRING,"Wert aussen 1");
		ParameterDefinition def4 = new ParameterDefinition("outer2",
									"Wert aussen 2",new ParameterDefinition[] {def1,def2},false);
		ParameterDefinition def5 = new ParameterDefinition("outer3",
									ParameterTypes.MSTRING,"Wert aussen 3");
		ParameterDefinition[] params = new ParameterDefinition[] {def3,def4,def5};
		for (int i=0;i<params.length;i++) {
			System.out.println(params[i]+"\n");
		}
	}

}
