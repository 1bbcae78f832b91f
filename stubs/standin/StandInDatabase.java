/*
 * Stand-in for an Oracle or a Microsoft SQL Server database, which can't be had
 * here: a DataSource over an in-memory H2 database in that product's compatibility
 * mode, whose metadata answers the product's name. All else is H2's own work.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Passes every call on to H2, but for getDatabaseProductName, and wraps the
 * connections and metadata that it hands out.
 */
public class StandInDatabase implements InvocationHandler {

	// What the calls go on to
	private final Object target;

	// Name that the metadata answers
	private final String product;

	
	//-------------------------------------------------------------------------
	/**
	 * Constructor takes the object to pass calls on to and the product name.
	 */
	private StandInDatabase( Object target, String product ) {
		this.target = target;
		this.product = product;
	}

	
	//-------------------------------------------------------------------------
	/**
	 * Data source over the in-memory H2 database named by the mode.
	 * @param product - name that the metadata answers, e.g. "Oracle"
	 * @param mode - H2 compatibility mode, e.g. "Oracle" or "MSSQLServer"
	 * @return the data source
	 */
	public static DataSource dataSource( String product, String mode ) {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:" + mode + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1");
		h2.setUser("sa");
		return wrap( h2, DataSource.class, product );
	}

	
	//-------------------------------------------------------------------------
	/**
	 * Proxy of the type that passes calls on to the target.
	 */
	private static <T> T wrap( Object target, Class<T> type, String product ) {
		return type.cast( Proxy.newProxyInstance( type.getClassLoader(),
			new Class<?>[] { type }, new StandInDatabase( target, product ) ) );
	}

	
	//-------------------------------------------------------------------------
	/**
	 * Answer the product name, pass every other call on.
	 */
	@Override
	public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {

		if ( "getDatabaseProductName".equals(method.getName()) ) {
			return this.product;
		}
		Object result;
		try {
			// Every other call, getDatabaseProductVersion included, gets H2's answer, unlike a
			// real Oracle or SQL Server driver.
			result = method.invoke( this.target, args );
		} catch ( InvocationTargetException ex ) {
			throw ex.getCause();
		}
		if ( method.getReturnType() == Connection.class || method.getReturnType() == DatabaseMetaData.class ) {
			return wrap( result, method.getReturnType(), this.product );
		}
		return result;
	}

} // Endofclass

// EOF
