/*
 * Writes level-tagged, colour-coded log lines and exception stack traces to every registered
 * output, filtered by a bit mask. All state is static, so every caller shares the mask and the
 * target list. Constructing a Logger replaces both, which resets filtering and outputs for the
 * whole program.
 */
package org.dravinia.base;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class Logger {

	/**
	 * ANSI escape prefix; each colour constant appends its code, and NORMAL restores default
	 * attributes after every coloured line.
	 */
	private final static String ESC = "\033[0;";
	private final static String NORMAL = ESC+"0m";
	private final static String SCHWARZ = ESC+"30m";
	private final static String ROT = ESC+"31m";
	private final static String GRUEN = ESC+"32m";
	private final static String GELB = ESC+"33m";
	private final static String BLAU = ESC+"34m";
	private final static String VIOLETT = ESC+"35m";
	private final static String CYAN = ESC+"36m";
	private final static String WEISS = ESC+"37m";
	


    /**
     * Each level is a distinct bit, so a mask can enable any combination. Pass levels to log
     * singly, because the name and colour switches only recognise single bits.
     */
    public final static int WARNING = 1;
    public final static int ERROR = 2;
    public final static int CRITICAL = 4;
    public final static int LVL1_DETAIL = 16;
    public final static int LVL1_DEBUG = 32;
    public final static int LVL1_EVENT = 64;
    public final static int LVL2_DETAIL = 256;
    public final static int LVL2_DEBUG = 512;
    public final static int LVL2_EVENT = 1024;
    public final static int LVL3_DETAIL = 4096;
    public final static int LVL3_DEBUG = 8192;
    public final static int LVL3_EVENT = 16384;
    

    /**
     * The static block below also enables LVL1_DEBUG, while the no-argument constructor resets to
     * this set without it.
     */
    private static int mask = WARNING | ERROR | CRITICAL | LVL1_EVENT | LVL2_EVENT | LVL3_EVENT;
    private static Vector targets;

	static {
		mask |= LVL1_DEBUG;
        targets = new Vector();
        targets.addElement(System.out);
    }
	
    public Logger() {
        mask = WARNING | ERROR | CRITICAL | LVL1_EVENT | LVL2_EVENT | LVL3_EVENT;
        targets = new Vector();
        targets.addElement(System.out);
    }
    /**
     * Clears the targets without re-adding System.out, so nothing prints until addTarget is
     * called.
     */
    public Logger(int mask) {
        Logger.mask = mask;
        targets = new Vector();
    }
    
    public static void setMask(int m) {
		mask = m;
	}
    public static void addTarget(PrintWriter pw) {
        targets.addElement(pw);
    }
    
    public static void removeTarget(PrintWriter pw) {
        targets.removeElement(pw);
    }
    
    /**
     * A combined value such as 3 (WARNING|ERROR) falls to the default case and prints as " ?3? ".
     */
    private static String getLevelName(int l) {
    	String ls;
    	switch (l) {
    		case WARNING : ls="WARN  "; break;    
    		case ERROR : ls="ERROR "; break;    
    		case CRITICAL : ls="CRITIC"; break;    
    		case LVL1_DETAIL : ls="1_DATA"; break;    
    		case LVL1_DEBUG : ls="1_DEBG"; break;    
    		case LVL1_EVENT : ls="1_EVNT"; break;    
    		case LVL2_DETAIL : ls="2_DATA"; break;    
    		case LVL2_DEBUG : ls="2_DEBG"; break;    
    		case LVL2_EVENT : ls="2_EVNT"; break;    
    		case LVL3_DETAIL : ls="3_DATA"; break;    
    		case LVL3_DEBUG : ls="3_DEBG"; break;    
    		case LVL3_EVENT : ls="3_EVNT"; break;    
    		default : ls=" ?"+l+"? "; break;    
    	}
    	return ls;
   	}
    public static void log(int level,String line) {
        // A level passes if it shares any bit with the mask. With the mask left by the static
        // block, LVL1_DEBUG (32) prints in yellow, while LVL1_DETAIL (16) gives 0 and is dropped.
        if( (mask&level)>0) {
        	line = getLevelName(level)+" "+line;
        	switch (level) {
        		case WARNING:
        		case ERROR:
        		case CRITICAL:
					line=ROT+line+NORMAL; break;
				case LVL1_DETAIL:
				case LVL1_DEBUG:
				case LVL1_EVENT:
					line=GELB+line+NORMAL; break;
				case LVL2_DETAIL:
				case LVL2_DEBUG:
				case LVL2_EVENT:
					line=GRUEN+line+NORMAL; break;
				case LVL3_DETAIL:
				case LVL3_DEBUG:
				case LVL3_EVENT:
					line=VIOLETT+line+NORMAL; break;
				default : break;
			}
			// PrintStream and PrintWriter need separate casts because they share no println
			// supertype; any other object is removed.
			Enumeration it = targets.elements();
			while (it.hasMoreElements()) {	
				Object target = it.nextElement();
				if (target instanceof PrintStream) {
					((PrintStream)target).println(line);
				} else 
				if (target instanceof PrintWriter) {
					((PrintWriter)target).println(line);
				} else {
					targets.removeElement(target);
				}
			}
        }
    }
    
    /**
     * Uses the same mask test, but stack traces get no level tag or colour.
     */
    public static void log(int level, Throwable t) {
        if( (mask&level)>0) {
			Enumeration it = targets.elements();
			while (it.hasMoreElements()) {	
				Object target = it.nextElement();
				if (target instanceof PrintStream) {
					t.printStackTrace((PrintStream)target);
				} else 
				if (target instanceof PrintWriter) {
					t.printStackTrace((PrintWriter)target);
				} else {
					targets.removeElement(target);
				}
			}
        }
    }
    

}
