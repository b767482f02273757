/*
 * Stand-in for the browser's JavaScript bridge (no browser runs applets now).
 * getWindow gives a window whose "document" member has a "cookie" member that
 * behaves as a browser's: setting "name=value; expires=..." stores name=value,
 * reading gives the stored pairs joined by "; ". The cookies are kept in the file
 * named by the system property dortarix.cookies (default: cookies.properties in
 * the working directory), so they survive a restart as in a browser.
 */
package netscape.javascript;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

public class JSObject
{
	private final boolean document;

	private JSObject(boolean document)
	{
		this.document = document;
	}

	public static JSObject getWindow(Applet applet)
	{
		return new JSObject(false);
	}

	public Object getMember(String name)
	{
		if (!document && name.equals("document"))
		{
			return new JSObject(true);
		}
		if (!document || !name.equals("cookie"))
		{
			throw new JSException("No such member: " + name);
		}
		Properties cookies = load();
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(cookies.stringPropertyNames()))
		{
			sb.append(sb.length() > 0 ? "; " : "").append(key).append('=').append(cookies.getProperty(key));
		}
		return sb.toString();
	}

	public void setMember(String name, Object value)
	{
		if (!document || !name.equals("cookie"))
		{
			throw new JSException("No such member: " + name);
		}
		String pair = value.toString().split(";")[0];
		int eq = pair.indexOf('=');
		Properties cookies = load();
		cookies.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1));
		try (OutputStream out = new FileOutputStream(file()))
		{
			cookies.store(out, null);
		}
		catch (Exception e)
		{
			throw new JSException("Can't write cookies: " + e.getMessage());
		}
	}

	private static File file()
	{
		return new File(System.getProperty("dortarix.cookies", "cookies.properties"));
	}

	private static Properties load()
	{
		Properties cookies = new Properties();
		if (file().exists())
		{
			try (InputStream in = new FileInputStream(file()))
			{
				cookies.load(in);
			}
			catch (Exception e)
			{
				throw new JSException("Can't read cookies: " + e.getMessage());
			}
		}
		return cookies;
	}
}
