package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The ConnectionBuilderInternal class contains private/hidden methods that can be called
 * from within the SDK that don't need to be exposed in public facing methods
 */
public class ConnectionBuilderInternal {
	public static List<Class<?>> implementingClasses = null;
	private final static String CONNECTION_BUILDER = "com.zebra.sdk.comm.ConnectionBuilder";

	/**
	 * This is a static block to try to load the implementing classes
	 * If it fails, this is OK because build checks for them
	 * and throws a run time exception if no implementing classes were loaded
	 */
	static {
		try {
			reflectivelyLoadImplementingClasses();
		} catch(Exception ignored) {
			//ignored, this means that the class is not linked in which is ok
		}
	}

	/**
	 * During the static block above, this method is reflectively invoked if linked in
	 *
	 * Add a connection type that is supported here
	 */
	public static void addConnectionType(Class<? extends Connection> connectionClass)
	{
		// Created lazily so the list exists only once some connection type has registered itself.
		if (implementingClasses == null) {
			implementingClasses = new ArrayList<>();
		}

		implementingClasses.add(connectionClass);
	}

	/**
	 * Builds a connection from the connection string by trying each registered connection type.
	 * A type with no implicit priority is returned right away; otherwise the candidates are
	 * tried in priority order and the first one that can be opened is returned
	 *
	 * @throws ConnectionException if no connection type matches or none of the candidates could be opened
	 */
	public static Connection build(String connectionString) throws ConnectionException {
		Connection connection;
		ConnectionInfo info;
		Map<Integer, Connection> connectionList;
		Integer priority;
		Constructor<?> constructor;
		StringBuffer connectErrors;

		// Null means no type registered, either because loading failed or none is linked in, which
		// is a setup error rather than a bad connection string.
		if (implementingClasses == null) {
			throw new RuntimeException("Builder not correctly implemented");
		}

		try {
			info = new ConnectionInfo(connectionString);
		} catch (IllegalArgumentException e) {
			throw new ConnectionException(e.getMessage());
		}

		connectionList = new TreeMap<>();
		for (Class<?> connectionType : implementingClasses) {
			try {
				constructor = connectionType.getDeclaredConstructor(new Class[]{ConnectionInfo.class});
				constructor.setAccessible(true);
				connection = (Connection) constructor.newInstance(new Object[]{info});

				priority = info.getImplicitPriority();
				// A zero priority means this type needs no probing, so the first such match wins
				// at once; any later types are never constructed.
				if (priority.intValue() != 0) {
					// TreeMap keys iterate in ascending order, so lower priorities are probed
					// first; two types reporting the same priority keep only the later one.
					connectionList.put(priority, connection);
				} else {
					return connection;
				}
			} catch (InvocationTargetException ignored) {

			} catch (NoSuchMethodException e) {
				throw new ConnectionException(connectionType.getName() + " does not implement a constructor that takes a ConnectionInfo object");
			} catch (Exception e) {
				throw new ConnectionException(e.getMessage());
			}
		}

		if (connectionList.isEmpty()) {
			throw new ConnectionException("Invalid connection type");
		}

		connection = null;
		connectErrors = new StringBuffer("Could not open device using implicit connection string, attempted");
		for (Integer key : connectionList.keySet()) {
			connection = connectionList.get(key);

			try {
				// Opening and closing only proves the device is reachable; the caller gets the
				// connection closed and must open it again.
				connection.open();
				connection.close();
				break;
			} catch (ConnectionException ignored) {
				connectErrors.append(" ");
				connectErrors.append(connection.toString());
			}

			// Cleared so a failed last candidate does not look like a success below.
			connection = null;
		}

		if (connection == null) {
			throw new ConnectionException(connectErrors.toString());
		}

		return connection;
	}

	/**
	 * Call the static initializeClasses method in the ConnectionBuilder
	 * using reflection to add which of the connection types are linked
	 */
	private static void reflectivelyLoadImplementingClasses() {
		try {
			// Loaded by name so this class still works when the builder is not linked in.
			Class<?> connectionBuilderClass = Class.forName(CONNECTION_BUILDER);
			Method method = connectionBuilderClass.getDeclaredMethod("initializeClasses");
			method.setAccessible(true);
			method.invoke(null);
		} catch (Exception ignored) {
			//ignored, this means that the method could not be invoked, which is ok
		}
	}
}
