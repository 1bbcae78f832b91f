package gov.va.med.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.StandInDatabase;

/**
 * One test a job of ARMLog, through its constructors, logEvent and close,
 * with the data sources bound through JNDI as an application server would.
 */
public class ARMLogTest {

	// The text log entry with its date left out
	private static final String TEXT_ENTRY = "INSERT INTO audit_log (log_date_time, call_type, error_msg, resp_time, doc_count, resp_cached)"
		+ " VALUES ('DATE', '%s', '%s', %d, %d, '%s');\ncommit;\n";

	//-------------------------------------------------------------------------
	/**
	 * Each event is written as an INSERT and a commit, quote and newline as Chr().
	 */
	@Test
	public void textFileGetsInsertStatements() throws Exception {

		File file = this.newFile("target/text.sql");
		ARMLog log = new ARMLog("text:" + file);
		this.logTwo(log);
		log.close();

		// A quote or newline ends the SQL literal, and the character is joined back on as
		// Chr(code) after a newline; read() has swapped each stamp for 'DATE'.
		assertEquals(String.format(TEXT_ENTRY, "Route1", "it'||\nChr(39)||'s'||\nChr(10)||'bad", 120, 3, "yes")
			+ String.format(TEXT_ENTRY, "Route2", "", 45, 0, "no"), this.read(file));
	}

	//-------------------------------------------------------------------------
	/**
	 * Each event is an XML entry that parses, with its values as they were
	 * given, brackets, quotes and newlines included.
	 */
	@Test
	public void xmlFileGetsEntriesThatParse() throws Exception {

		File file = this.newFile("target/log.xml");
		ARMLog log = new ARMLog("xml:" + file);
		this.logTwo(log);
		log.logEvent("E3", "Route<3>", "\"a\" & b", 7, 1, "no");
		log.close();

		// The file is a run of audit_log elements with no single root, so it needs wrapping to
		// parse as one document.
		byte[] xml = ("<log>" + this.read(file) + "</log>").getBytes(StandardCharsets.UTF_8);
		NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml)).getElementsByTagName("audit_log");
		StringBuilder values = new StringBuilder();
		for ( int i = 0; i < entries.getLength(); i++ ) {
			Element entry = (Element)entries.item(i);
			// Each stamp is 14 digits, a dot, three digits and a zone offset.
			assertTrue(entry.getAttribute("log_date_time").matches("\\d{14}\\.\\d{3}[+-]\\d{4}"));
			for ( String name : new String[] { "call_type", "error_msg", "resp_time", "doc_count", "resp_cached" } ) {
				values.append(entry.getAttribute(name)).append('|');
			}
		}
		// An empty error comes back as an empty attribute, so the '|' separators line up as two in
		// a row.
		assertEquals("Route1|it's\nbad|120|3|yes|Route2||45|0|no|Route<3>|\"a\" & b|7|1|no|", values.toString());
	}

	//-------------------------------------------------------------------------
	/**
	 * Any other RDBMS: the first event creates audit_log, the next are stored,
	 * and close() commits and closes the connection.
	 */
	@Test
	public void genericDatabaseCreatesTableThenStoresEvents() throws Exception {

		JdbcDataSource h2 = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open.
		// AUTOCOMMIT=OFF keeps ARMLog's rows unseen by other sessions until it commits.
		h2.setURL("jdbc:h2:mem:generic;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;AUTOCOMMIT=OFF");
		h2.setUser("sa");
		new InitialContext().rebind("jdbc/Generic", h2);

		ARMLog log = new ARMLog("jdbc/Generic");
		// This first event only creates the table; its row is never stored, so two rows remain at
		// the end.
		this.logOne(log);
		this.logTwo(log);
		String counts = "SELECT (SELECT COUNT(*) FROM AUDIT_LOG), (SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS)";
		// Nothing is committed yet, so this session sees 0 rows; 2 sessions means ARMLog's
		// connection plus this query's.
		assertEquals("0|2\n", this.query(h2, counts));
		log.close();

		// After close the rows are committed and only this query's own session is left.
		assertEquals("2|1\n", this.query(h2, counts));
		// An empty error reads back as empty, not "null", so it was stored as an empty string.
		assertEquals("Route1|it's\nbad|120|3|yes\nRoute2||45|0|no\n", this.query(h2,
			"SELECT CALL_TYPE, ERROR_MSG, RESP_TIME, DOC_COUNT, RESP_CACHED FROM AUDIT_LOG ORDER BY RESP_TIME DESC"));
		assertEquals("TIMESTAMP\n", this.query(h2,
			"SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = 'LOG_DATE_TIME'"));
	}

	//-------------------------------------------------------------------------
	/**
	 * Oracle: the table is created when missing, then the rows get their ids
	 * from LOG_ID_SEQ and the values in one message.
	 */
	@Test
	public void oracleCreatesTableThenStoresMessagesWithSequenceIds() throws Exception {

		// Only the product name reported by the metadata says Oracle; the SQL runs on H2 in Oracle
		// mode.
		DataSource oracle = StandInDatabase.dataSource("Oracle", "Oracle");
		this.query(oracle, "CREATE SEQUENCE LOG_ID_SEQ START WITH 2");
		new InitialContext().rebind("jdbc/Oracle", oracle);

		ARMLog log = new ARMLog("jdbc/Oracle");
		this.logOne(log);
		this.logTwo(log);
		log.close();

		// The sequence starts at 2 but the rows get 3 and 4, so one value goes before them, while
		// the table is made.
		assertEquals("3|SYSTEM|Message: Relay service / edi: E1 / type: Route1 / msec: 120 / count: 3 / cached: yes / error: it's\nbad\n"
			+ "4|SYSTEM|Message: Relay service / edi: E2 / type: Route2 / msec: 45 / count: 0 / cached: no / error: \n",
			this.query(oracle, "SELECT LOG_ID, USER_ID, MESSAGE FROM AUDIT_LOG ORDER BY LOG_ID"));
	}

	//-------------------------------------------------------------------------
	/**
	 * SQL Server: the values are cut to the sizes of their columns.
	 */
	@Test
	public void msSqlServerCutsValuesToColumnSizes() throws Exception {

		DataSource mssql = StandInDatabase.dataSource("Microsoft SQL Server", "MSSQLServer");
		// The table exists beforehand, and its column sizes, 50, 255, 255 and 50, are what the 60
		// and 300 character values are cut to.
		this.query(mssql, "CREATE TABLE AUDIT_LOG (EDIPN VARCHAR(50), CALLTYPE VARCHAR(255), ERRORMSG VARCHAR(255),"
			+ " MSEC NUMERIC(18,0), COUNT NUMERIC(18,0), CACHED VARCHAR(50))");
		new InitialContext().rebind("jdbc/MSSQL", mssql);

		ARMLog log = new ARMLog("jdbc/MSSQL");
		log.logEvent(this.repeat('E', 60), this.repeat('T', 300), this.repeat('X', 300), 120, 3, this.repeat('C', 60));
		log.close();

		assertEquals(this.repeat('E', 50) + '|' + this.repeat('T', 255) + '|' + this.repeat('X', 255) + "|120|3|" + this.repeat('C', 50) + '\n',
			this.query(mssql, "SELECT EDIPN, CALLTYPE, ERRORMSG, MSEC, COUNT, CACHED FROM AUDIT_LOG"));
	}

	//-------------------------------------------------------------------------
	/**
	 * The destination comes from Properties, else the system property, else
	 * META-INF/system.properties on the classpath.
	 */
	@Test
	public void destinationFromPropertiesSystemPropertyOrClasspath() throws Exception {

		File fromProps = this.newFile("target/props.sql");
		File fromSystem = this.newFile("target/system.sql");
		File fromClasspath = this.newFile("target/classpath.sql");

		Properties props = new Properties();
		props.setProperty("ARMLog.datasource", "text:" + fromProps);
		// Set only around the no-argument constructor, so the third log, made after clearProperty,
		// has to fall back to META-INF/system.properties, which must name target/classpath.sql.
		System.setProperty("ARMLog.datasource", "text:" + fromSystem);
		ARMLog systemLog;
		try {
			systemLog = new ARMLog();
		} finally {
			System.clearProperty("ARMLog.datasource");
		}
		this.logOneAndClose(new ARMLog(props), systemLog, new ARMLog());

		for ( File file : new File[] { fromProps, fromSystem, fromClasspath } ) {
			assertTrue(file + ": " + this.read(file), this.read(file).startsWith("INSERT INTO audit_log"));
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * No destination, a name that nothing binds, or text: with no file:
	 * nothing is logged and nothing is thrown.
	 */
	@Test
	public void mistakesLogNothingAndThrowNothing() {

		// The cast picks the Properties constructor; a bare null would be ambiguous with the
		// String one and fail to compile.
		this.logOneAndClose(new ARMLog((Properties)null), new ARMLog("jdbc/Unbound"), new ARMLog("text:"));
	}

	//-------------------------------------------------------------------------
	/**
	 * Log one event; to a database with no table, it creates the table.
	 */
	private void logOne( ARMLog log ) {
		log.logEvent("E0", "Route0", "", 1, 1, "no");
	}

	//-------------------------------------------------------------------------
	/**
	 * Log one event to each log and close it.
	 */
	private void logOneAndClose( ARMLog... logs ) {
		for ( ARMLog log : logs ) {
			this.logOne(log);
			log.close();
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Log two events, the first with a quote and a newline in its error.
	 */
	private void logTwo( ARMLog log ) {
		log.logEvent("E1", "Route1", "it's\nbad", 120, 3, "yes");
		log.logEvent("E2", "Route2", "", 45, 0, "no");
	}

	//-------------------------------------------------------------------------
	/**
	 * A file under target/ that does not exist yet.
	 */
	private File newFile( String name ) throws Exception {
		File file = new File(name);
		// Deleted first so the file holds only this run's events.
		Files.deleteIfExists(file.toPath());
		return file;
	}

	//-------------------------------------------------------------------------
	/**
	 * The file's text, with the text log's dates left out.
	 */
	private String read( File file ) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
			.replaceAll("'\\d{14}\\.\\d{3}[+-]\\d{4}'", "'DATE'");
	}

	//-------------------------------------------------------------------------
	/**
	 * Run the SQL; the rows come back a line each, the columns split by '|'.
	 */
	private String query( DataSource ds, String sql ) throws Exception {
		StringBuilder rows = new StringBuilder();
		try ( Connection conn = ds.getConnection(); PreparedStatement statement = conn.prepareStatement(sql) ) {
			// CREATE statements give no result set, and then the empty string is returned.
			if ( statement.execute() ) {
				ResultSet rs = statement.getResultSet();
				while ( rs.next() ) {
					for ( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ ) {
						rows.append(i > 1 ? "|" : "").append(rs.getString(i));
					}
					rows.append('\n');
				}
			}
			// Ends this session's transaction, needed where the URL sets AUTOCOMMIT=OFF.
			conn.commit();
		}
		return rows.toString();
	}

	//-------------------------------------------------------------------------
	/**
	 * The character n times.
	 */
	private String repeat( char chr, int n ) {
		return new String(new char[n]).replace('\0', chr);
	}

} // Endofclass

// EOF
