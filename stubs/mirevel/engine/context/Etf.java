/*
 * Stand-in for the transaction engine's context, which can't be had here: a value is read from the
 * JVM system property of the same name, so -DG_EMFROM=... sets G_EMFROM.
 */
package mirevel.engine.context;

public class Etf
{
	/**
	 * Returns the value held under name, or null when none is set.
	 */
	public static String getChildValue(String name)
	{
		return System.getProperty(name);
	}
}
