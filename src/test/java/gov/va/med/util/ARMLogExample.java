package gov.va.med.util;

/**
 * Example: log one event with ARMLog.
 * <br/>
 * Arguments: DESTINATION EDIPN TYPE ERROR MSEC COUNT CACHED, where
 * DESTINATION is text:FILE, xml:FILE or a JNDI data source name.
 */
public class ARMLogExample {

	//-------------------------------------------------------------------------
	/**
	 * Log one event to the destination and close the log.
	 * @param args - destination, then the six logEvent fields in order
	 */
	public static void main( String[] args ) {

		// A missing argument throws ArrayIndexOutOfBoundsException, and a non-numeric MSEC or
		// COUNT throws NumberFormatException, before anything is logged.
		ARMLog log = new ARMLog( args[0] );
		log.logEvent( args[1], args[2], args[3], Long.parseLong(args[4]), Integer.parseInt(args[5]), args[6] );
		log.close();
	}

} // Endofclass

// EOF
