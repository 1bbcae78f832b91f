package gov.va.med.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Provide logging.
 * <br/>
 * The connection information is stored in the properties file with the
 * "ARMLog.datasource" attribute.
 * <br/>
 * If the datasource is not specified, then the data source is set to ""
 * and no logging occurs. If the connection fails to be created, then
 * no logging occurs. The events are added to the audit_log table (create
 * the table if does not exist).
 * <br/>
 * Set the datasource to a file location, create the file if does
 * not exist and append the text version of the insert records:
 * <ul>
 *  <li>text = log lines as SQL insert statements</li>
 *  <li>xml = log lines in XML format</li>
 * </ul>
 */
public class ARMLog {
	
	// Constants
	protected static final String EXCEPTION = "Exception: ";
	
	// Logger
	private final static Logger LOGGER = Logger.getLogger(ARMLog.class.getName());

	// DB data
	private Connection conn;
	private DataSource pool;
	private String dbtype = "";
	private String filename = "";
	
	// Sync with logging to a file
	private final Object lock = new Object();

	
	//-------------------------------------------------------------------------
	/**
	 * Constructor takes the data source lookup name.
	 * @param dsource - context lookup name of the data source
	 */
	public ARMLog( String dsource ) {
		init( dsource );
	}

	
	//-------------------------------------------------------------------------
	/**
	 * Get the value from props with the "ARMLog.datasource" key.
	 */
	public ARMLog( Properties props ) {

		String dsource = "";
		// A missing key or null props leaves dsource empty, which turns logging off.
		if ( props != null && props.containsKey("ARMLog.datasource") ) {
			dsource = props.getProperty("ARMLog.datasource");
		}

		init( dsource );
	}

	
	//-------------------------------------------------------------------------
	/**
	 * Get the value from the system properties or from
	 * META-INF/system.properties with the "ARMLog.datasource" key.
	 */
	public ARMLog() {
		
		String dsource = "";
		InputStream is = null;

		try {
			if ( System.getProperties().containsKey("ARMLog.datasource") ) {
				dsource = System.getProperties().getProperty("ARMLog.datasource");
			}
			// An empty system property also falls through to the resource file. If that file is
			// missing, the stream is null and load throws; this is logged below and dsource stays
			// "", so nothing is logged.
			if ( dsource == null || dsource.length() == 0 ) {
				is = this.getClass().getClassLoader().getResourceAsStream("META-INF/system.properties");
				Properties props = new Properties();
				props.load(is);
				dsource = props.getProperty("ARMLog.datasource", "");
			}
		} catch ( Exception ex ) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
		} finally {
			try {
				if ( is != null ) {
					is.close();
				}
			} catch ( IOException ex ) {
				LOGGER.error(ex.getLocalizedMessage(), ex);
			}
		}
		init( dsource );
	}

	
	//-------------------------------------------------------------------------
	/**
	 * Lookup the JNDI datasource.
	 */
	private void init ( String dsource ) {
		
		try {
			// With no data source, dbtype stays "" and conn stays null, so logEvent writes
			// nothing.
			if ( dsource == null || dsource.length() == 0 ) {
				dsource = "";
				this.conn = null;
				this.pool = null;
				return;
			}
			
			LOGGER.debug("DSOURCE = " + dsource);
			
			// Plain text or XML format
			if ( dsource.startsWith("text") ) {
				this.dbtype = "text";
				// The path starts one character after "text", so a separator is required:
				// "text:audit.sql" gives the file "audit.sql". Any JNDI name that begins with
				// "text" or "xml" is taken as a file, never looked up.
				this.filename = dsource.substring(5);
				return;
			} else if ( dsource.startsWith("xml") ) {
				this.dbtype = "xml";
				// Same rule for "xml": "xml:audit.xml" gives "audit.xml".
				this.filename = dsource.substring(4);
				return;
			}

			// Database
			Context env = new InitialContext();
			this.pool = (DataSource)env.lookup(dsource);
			// One connection is held for the life of this object and shared by every logEvent call
			// until close().
			this.conn = this.pool.getConnection();
			
			// If getConnection throws instead, the catch below logs it and conn stays null, so no
			// events are stored.
			if ( this.conn == null ) {
				LOGGER.error("CONN is null.");
			} else {
				DatabaseMetaData meta = this.conn.getMetaData();
				if ( meta != null ) {
					// The product name picks the insert path in logEvent, compared without case,
					// for example "Oracle" or "Microsoft SQL Server". If the metadata is null,
					// dbtype stays "" and nothing is stored.
					this.dbtype = meta.getDatabaseProductName();
					LOGGER.debug("DBTYPE = " + this.dbtype);
				}
			}
		} catch ( Exception ex ) {
			LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
		}
		
	}
	
	
	//-------------------------------------------------------------------------
	/**
	 * Log the event.
	 * @param edipn - patient edi
	 * @param type - type of call, or route name
	 * @param errorstr - error string
	 * @param msec - time for call to complete, or time until streaming begins
	 * @param count - doc count or number of poll results
	 * @param cached - caching used?
	 */
	public void logEvent( String edipn, String type, String errorstr, long msec, int count, String cached ) {

		// File modes are checked first because conn is always null in those modes.
		if ( "text".equals(this.dbtype) ) {
			this.storeText( edipn, type, errorstr, msec, count, cached );
		} else if ( "xml".equals(this.dbtype) ) {
			this.storeXML( edipn, type, errorstr, msec, count, cached );
		} else if ( this.conn != null ) {
			if ( "oracle".equalsIgnoreCase(this.dbtype) ) {
				this.storeOracle( edipn, type, errorstr, msec, count, cached );
			} else if ( "Microsoft SQL Server".equalsIgnoreCase(this.dbtype) ) {
				this.storeMSSQL( edipn, type, errorstr, msec, count, cached );
			} else if ( this.dbtype != null && this.dbtype.length() > 0 ) {
				this.storeGeneric( edipn, type, errorstr, msec, count, cached );
			}
		}
	}
	
	
	//-------------------------------------------------------------------------
	/**
	 * Store the values to an Oracle table.
	 */
	private void storeOracle( String edipn, String type, String errorstr, long msec, int count, String cached ) {

		// Oracle keeps all fields, edipn included, in one message column.
		String message = "Message: Relay service / edi: " + edipn
			+ " / type: " + type + " / msec: " + Long.toString(msec)
			+ " / count: " + count + " / cached: " + cached
			+ " / error: " + errorstr;

		// The id is fetched before the insert. If the sequence had to be created, this returns 1
		// and the sequence starts at 2, so the next call gets 2 and the ids don't collide. If both
		// the query and the creation fail, this returns 0.
		int nval = this.getLogNextval();

		String sql = "INSERT INTO audit_log(log_id, log_date_time, user_id, item_id_system, item_id_subsystem, message_id, message)"
			+ " VALUES (?, current_timestamp, 'SYSTEM', 2030, 2031, 95, ?)";

		PreparedStatement statement = null;
		try {
			statement = this.conn.prepareStatement(sql);
			statement.setInt(1, nval);
			statement.setString(2, message);
			statement.execute();
		} catch (Exception ex) {
			LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);

			// Any insert failure is taken to mean the table is missing. The current event is not
			// retried after the table is created, so it is lost; later calls insert normally.
			try {
				LOGGER.debug("storeOracle - create table");
				sql = " CREATE TABLE AUDIT_LOG ( LOG_ID NUMBER(18,0),"
					+ " LOG_DATE_TIME DATE,"
					+ " ITEM_ID_SYSTEM NUMBER(10,0),"
					+ " ITEM_ID_SUBSYSTEM NUMBER(10,0),"
					+ " MESSAGE_ID NUMBER(10,0),"
					+ " MESSAGE VARCHAR2(2000), "
					+ " REASON VARCHAR2(1000), "
					+ " USER_ID VARCHAR2(40),"
					+ " CONSTRAINT AUDIT_LOG_PK"
					+ " PRIMARY KEY ( LOG_ID ) )";
				statement = this.conn.prepareStatement(sql);
				statement.execute();
			} catch ( Exception ex2 ) {
				LOGGER.error(EXCEPTION + ex2.getLocalizedMessage(), ex2);
			}
		} finally {
			try {
				if ( statement != null ) {
					statement.close();
				}
			} catch ( Exception ex ) {
				LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
			}
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Store the values to an MS SQL Server table.
	 */
	private void storeMSSQL( String edipn, String type, String errorstr, long msec, int count, String cached ) {

		String sql = "INSERT INTO audit_log (edipn, calltype, errormsg, msec, count, cached)"
			+ " VALUES (?, ?, ?, ?, ?, ?)";

		PreparedStatement statement = null;
		
		// Truncate based on the length of the field
		String ledipn = "";
		if ( edipn != null ) {
			ledipn = edipn;
			if ( ledipn.length() > 50 ) {
				ledipn = edipn.substring(0, 50);
			}
		}

		String lcalltype = "";
		if ( type != null ) {
			lcalltype = type;
			if ( lcalltype.length() > 255 ) {
				lcalltype = type.substring(0, 255);
			}
		}

		String lerrorstr = "";
		if ( errorstr != null ) {
			lerrorstr = errorstr;
			if ( lerrorstr.length() > 255 ) {
				lerrorstr = errorstr.substring(0, 255);
			}
		}

		String lcached = "";
		if ( cached != null ) {
			lcached = cached;
			if ( lcached.length() > 50 ) {
				lcached = cached.substring(0, 50);
			}
		}

		try {
			statement = this.conn.prepareStatement(sql);
			statement.setString(1, ledipn);
			statement.setString(2, lcalltype);
			statement.setString(3,lerrorstr );
			statement.setLong(4, msec);
			statement.setInt(5, count);
			statement.setString(6, lcached);

			statement.execute();
		} catch ( Exception ex ) {
			LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);

			try {
				LOGGER.error("storeMSSQL - create table");
				sql = "CREATE TABLE [dbo].[AUDIT_LOG]("
					+ "\t[AUDIT_ID] [uniqueidentifier] ROWGUIDCOL  NOT NULL,"
					+ "\t[LOG_DATE_TIME] [datetime] NOT NULL,"
					+ "\t[EDIPN] [varchar](50) NULL,"
					+ "\t[CALLTYPE] [varchar](255) NULL,"
					+ "\t[ERRORMSG] [varchar](255) NULL,"
					+ "\t[MSEC] [numeric](18, 0) NULL,"
					+ "\t[COUNT] [numeric](18, 0) NULL,"
					+ "\t[CACHED] [varchar](50) NULL,"
					+ " CONSTRAINT [PK_AUDIT_LOG2] PRIMARY KEY CLUSTERED ("
					+ "\t[AUDIT_ID] ASC"
					+ ")WITH (PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON) ON [PRIMARY]"
					+ ") ON [PRIMARY]";
				statement = this.conn.prepareStatement(sql);
				statement.execute();
				// Each statement is closed before the variable is reused; the finally block closes
				// only the last one.
				statement.close();

				// The insert supplies neither AUDIT_ID nor LOG_DATE_TIME, so these two defaults
				// must be added after the table exists or every insert fails.
				sql = "ALTER TABLE [dbo].[AUDIT_LOG] ADD  CONSTRAINT [DF_AUDIT_LOG2_AUDIT_ID]  DEFAULT (newid()) FOR [AUDIT_ID]";
				statement = this.conn.prepareStatement(sql);
				statement.execute();
				statement.close();

				sql = "ALTER TABLE [dbo].[AUDIT_LOG] ADD  CONSTRAINT [DF_AUDIT_LOG2_LOG_DATE_TIME]  DEFAULT (getdate()) FOR [LOG_DATE_TIME]";
				statement = this.conn.prepareStatement(sql);
				statement.execute();

			} catch ( Exception ex2 ) {
				LOGGER.error(EXCEPTION + ex2.getLocalizedMessage(), ex2);
			}
		} finally {
			try {
				if ( statement != null ) {
					statement.close();
				}
			} catch ( Exception ex ) {
				LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
			}
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Get the next value of the Oracle log_id_seq sequence, creating the
	 * sequence if it does not exist.
	 * @return next log id
	 */
	private int getLogNextval() {
		int rtc = 0;
		String sql = "SELECT log_id_seq.nextval from dual";

		PreparedStatement statement = null;
		ResultSet resultset = null;
		try {
			statement = this.conn.prepareStatement(sql);
			resultset = statement.executeQuery();

			// The sequence yields one row; if there is none, 0 is returned.
			if ( resultset != null && resultset.next() ) {
				rtc = resultset.getInt(1);
			}
		} catch ( Exception ex ) {
			LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);

			try {
				LOGGER.debug("storeOracle - create sequence");
				sql = "CREATE SEQUENCE LOG_ID_SEQ "
					+ " MINVALUE 1 MAXVALUE 999999999999999999999999999"
					+ " INCREMENT BY 1 START WITH 2 CACHE 20 ORDER  NOCYCLE";
				statement = this.conn.prepareStatement(sql);
				statement.execute();
				rtc = 1;
			} catch ( Exception ex2 ) {
				LOGGER.error(EXCEPTION + ex2.getLocalizedMessage(), ex2);
			}
		} finally {
			try {
				if ( resultset != null ) {
					resultset.close();
				}
			} catch ( Exception ex ) {
				LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
			}
			try {
				if ( statement != null ) {
					statement.close();
				}
			} catch ( Exception ex ) {
				LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
			}
		}

		return rtc;
	}

	
	//-------------------------------------------------------------------------
	/**
	 * Store the values to a generic table, should work on any RDBMS.
	 */
	private void storeGeneric( String edipn, String type, String errorstr, long msec, int count, String cached ) {

		// The generic table has no edipn column, so edipn is not stored.
		String sql = "INSERT INTO audit_log (log_date_time, call_type, error_msg, resp_time, doc_count, resp_cached)"
			+ "VALUES (current_timestamp, ?, ?, ?, ?, ?)";

		PreparedStatement statement = null;
		try {
			statement = this.conn.prepareStatement(sql);
			statement.setString(1, type);
			statement.setString(2, errorstr);
			statement.setLong(3, msec);
			statement.setInt(4, count);
			statement.setString(5, cached);
			statement.execute();			
		} catch ( Exception ex ) {
			LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);

			try {
				LOGGER.debug("storeGeneric - create table");
				sql = " CREATE TABLE AUDIT_LOG ("
					+ " LOG_DATE_TIME TIMESTAMP,"
					+ " CALL_TYPE VARCHAR(255),"
					+ " ERROR_MSG VARCHAR(255),"
					+ " RESP_TIME NUMERIC(10,0),"
					+ " DOC_COUNT NUMERIC(10,0), "
					+ " RESP_CACHED VARCHAR(80) )";
				
				statement = this.conn.prepareStatement(sql);
				statement.execute();
			} catch ( Exception ex2 ) {
				LOGGER.error(EXCEPTION + ex2.getLocalizedMessage(), ex2);
			}
		} finally {
			try {
				if ( statement != null ) {
					statement.close();
				}
			} catch ( Exception ex ) {
				LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
			}
		}
	}
	

	//-------------------------------------------------------------------------
	/**
	 * Close the database connections.
	 */
	public final void close() {
		
		boolean commitfailed = false;

		try {
			if ( this.conn != null ) {
				conn.commit();
			}
		} catch ( Exception ex ) {
			// With autocommit on, commit() throws a message containing "autocommit". That case is
			// not counted as a failed commit.
			if ( ex != null && ex.getLocalizedMessage() != null
					&& ex.getLocalizedMessage().indexOf("autocommit") == -1 ) {
				commitfailed = true;
			}
		}

		try {
			if ( this.conn != null ) {
				conn.close();
			}
		} catch ( Exception ex ) {
			if ( commitfailed ) {
				LOGGER.error( EXCEPTION + ex.getLocalizedMessage() + " (commit also failed)", ex);
			} else {
				LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
			}
		}

		// Cleared even when close fails, so later database logging does nothing. File logging
		// still works because it depends only on dbtype and filename.
		this.conn = null;
		this.pool = null;
	}
	
	
	//-------------------------------------------------------------------------
	/**
	 * Log the event to flat file as SQL insert statements.
	 * @param edipn - patient edi
	 * @param type - call name
	 * @param errorstr - error message
	 * @param msec - time in milliseconds
	 * @param count - document count
	 * @param cached - type of caching
	 */
	private void storeText( String edipn, String type, String errorstr, long msec, int count, String cached ) {

	    StringBuffer sql = new StringBuffer();
	    sql.append("INSERT INTO audit_log (log_date_time, call_type, error_msg, resp_time, doc_count, resp_cached) VALUES (");
	    sql.append( '\'' + this.getCurrentDateTime() + '\'' );
	    sql.append(", ");
	    sql.append( '\'' + this.fixSQLString(type) + '\'' );
	    sql.append(", ");
	    sql.append( '\'' + this.fixSQLString(errorstr) + '\'' );
	    sql.append(", ");
	    sql.append(msec);
	    sql.append(", ");
	    sql.append(count);
	    sql.append(", ");
	    sql.append( '\'' + this.fixSQLString(cached) + '\'' );
	    // A "commit;" line follows each insert so the file can be run as a script.
	    sql.append(");");
	    sql.append(System.getProperty("line.separator"));
	    sql.append("commit;");
	    sql.append(System.getProperty("line.separator"));
	    this.writeLine(sql.toString());
	}
	
	
	//-------------------------------------------------------------------------
	/**
	 * Log the event to flat file in XML format.
	 * @param edipn - patient edi
	 * @param type - call name
	 * @param errorstr - error message
	 * @param msec - time in milliseconds
	 * @param count - document count
	 * @param cached - type of caching
	 */
	private void storeXML( String edipn, String type, String errorstr, long msec, int count, String cached ) {

	    StringBuffer xml = new StringBuffer();
	    xml.append("<audit_log log_date_time=");
	    xml.append( '"' + this.getCurrentDateTime() + '"' );
	    xml.append(" call_type=");
	    xml.append( '"' + this.fixXMLString(type) + '"' );
	    xml.append(" error_msg=");
	    xml.append( '"' + this.fixXMLString(errorstr) + '"' );
	    xml.append(" resp_time=");
	    xml.append( '"' + Long.toString(msec) + '"' );
	    xml.append(" doc_count=");
	    xml.append( '"' + Integer.toString(count) + '"' );
	    xml.append(" resp_cached=");
	    xml.append( '"' + this.fixXMLString(cached) + '"' );
	    xml.append(" />");
	    xml.append(System.getProperty("line.separator"));
	    this.writeLine(xml.toString());
	}
	
	
	//-------------------------------------------------------------------------
	/**
	 * Write a line to the log file, only allow one thread to write at a time.
	 * @param line - to be written
	 */
	private void writeLine( String line ) {
		
		synchronized ( lock ) {
		    PrintWriter out = null;
		    BufferedWriter bwrite = null;
		    FileWriter fwrite = null;
		    try {
		        // The file is opened in append mode for each line, so no handle is held between
		        // events. The lock covers only this instance; other instances writing the same
		        // file are not coordinated.
		        fwrite = new FileWriter(this.filename, true);
		        bwrite = new BufferedWriter(fwrite);
		        out = new PrintWriter(bwrite);
		        out.print(line);
		    } catch ( IOException ex ) {
		        LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
		    } finally {
		        if ( out != null ) {
		        	// Closing the PrintWriter also closes the writers below it; closing those
		        	// again has no effect.
		        	out.close();
		        }
		        if ( bwrite != null ) {
		            try {
		            	bwrite.close();
		            } catch ( IOException ex ) {
		            	LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
		            }
		        }
		        if ( fwrite != null ) {
		            try {
		            	fwrite.close();
		            } catch ( IOException ex ) {
		            	LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
		            }
		        }
		    }
		}

	}
	
	
	//-------------------------------------------------------------------------
	/**
	 * Get the current date and time.
	 * @return current date and time
	 */
	private String getCurrentDateTime() {
		
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// Built on each call rather than shared, since SimpleDateFormat is not thread-safe. The
		// output is 14 digits, a dot, 3 millisecond digits and a zone offset such as -0500.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ");
		sdf.setTimeZone(TimeZone.getDefault());

		return sdf.format(cal.getTime());
	}

	
	//-------------------------------------------------------------------------
	/**
	 * Escape characters in the string that cause syntax problems with
	 * SQL statements.
	 * @param inStr - the string
	 * @return the string with characters escaped
	 */
	protected String fixSQLString(String inStr) {
		
		// Buffer for the new string
		StringBuffer outStr = new StringBuffer();

		// Prefix of the Chr() replacement
		String chrstring = "'||" + System.getProperty("line.separator") + "Chr";

		// Iterate through each character
		if (inStr != null && inStr.length() > 0 ) {
			for (int i = 0; i < inStr.length(); i++) {
				char chr = inStr.charAt(i);

				if (chr == '\'') {
					// Each special character closes the quoted literal, concatenates Chr(n) and
					// reopens the literal. O'Brien becomes O'||, a line break, then
					// Chr(39)||'Brien, which sits inside the caller's quotes. A null or empty
					// input gives "".
					outStr.append(chrstring);
					outStr.append("(39)||'");
				} else if (chr == '&') {
					outStr.append(chrstring);
					outStr.append("(38)||'");
				} else if (chr == '"'){
				    outStr.append(chrstring);
				    outStr.append("(34)||'");
				} else if (chr == '\\'){
				    outStr.append(chrstring);
				    outStr.append("(92)||'");
				} else if (chr == '\n') {
					outStr.append(chrstring);
					outStr.append("(10)||'");
				} else if (chr == '\r') {
					outStr.append(chrstring);
					outStr.append("(13)||'");
				} else {
					outStr.append(chr);
				}
			}
		}

		return outStr.toString();
	}	
	
	
	//-------------------------------------------------------------------------
	/**
	 * Escape characters in the string that cause syntax problems with
	 * XML attributes, or that the XML parser turns into spaces.
	 * @param inStr - the string
	 * @return the string with characters escaped
	 */
	protected String fixXMLString(String inStr) {
		
		// Buffer for the new string
		StringBuffer outStr = new StringBuffer();

		// Iterate through each character
		if (inStr != null && inStr.length() > 0 ) {
			for (int i = 0; i < inStr.length(); i++) {
				char chr = inStr.charAt(i);

				if (chr == '<' || chr == '>' || chr == '&' || chr == '"' || chr == '\''
						|| chr == '\n' || chr == '\r' || chr == '\t') {
					// Numeric character references keep quotes and markup out of the attribute.
					// Line breaks and tabs are encoded too, since a parser would turn them into
					// spaces: "a<b" becomes "a&#60;b" and a tab becomes "&#9;". A null input gives
					// "".
					outStr.append("&#" + (int)chr + ";");
				} else {
					outStr.append(chr);
				}
			}
		}

		return outStr.toString();
	}	
	
	
	//-------------------------------------------------------------------------
	/**
	 * Close the connection just in case not closed.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Commits and closes the connection if the owner never called close().
			this.close();
		} finally {
			super.finalize();
		}
	}	

} // Endofclass

// EOF
