/*
 * Stand-in for the browser's JavaScript bridge exception (no browser runs applets now).
 * Thrown by the JSObject stand-in when the cookie file can't be read or written.
 */
package netscape.javascript;

public class JSException extends RuntimeException
{
	private static final long serialVersionUID = 1;

	public JSException(String message)
	{
		super(message);
	}
}
