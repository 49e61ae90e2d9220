/*
 * Stand-in for the transaction engine's log, which can't be had here: each entry is written as
 * one line, its level and then its message, to standard error.
 */
package mirevel.engine.context;

public class Log
{
	public static void info(String message, Object... args)
	{
		System.err.println("INFO " + message);
	}
	
	public static void error(String message, Object... args)
	{
		System.err.println("ERROR " + message);
	}
}
