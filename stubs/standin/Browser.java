/*
 * Stand-in for the web browser that hosts the applets (no browser runs applets now).
 *
 *   java --limit-modules java.se -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT \
 *        -cp 'target/classes:target/lib/*' standin.Browser PAGE.html
 *
 * Reads the page's <applet code width height> tag and its <param name value>s (names
 * matched without regard to case), creates the applet with an AppletStub and an
 * AppletContext, shows it in a window, calls init() then start(), and stop() then
 * destroy() when the window closes. Each line on standard input stands in for the
 * page's script: a public method's name and its String arguments; the result is printed.
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class Browser implements AppletStub, AppletContext
{
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	public final Applet applet;
	public final JFrame frame;
	/** The last "url target" that showDocument was asked for. */
	public volatile String lastShown;
	private final Map<String, String> params;
	private final URL page;

	public static void main(String[] args) throws Exception
	{
		final Browser browser = load(new File(args[0]));
		browser.frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				System.exit(0);
			}
		});
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			if (!line.trim().isEmpty())
			{
				System.out.println(browser.call(line.trim()));
			}
		}
	}

	/** Opens a page: its first applet tag and that tag's params. */
	public static Browser load(File file) throws Exception
	{
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		if (!tag.find())
		{
			throw new IllegalArgumentException("No <applet> tag in " + file);
		}
		Map<String, String> attributes = attributes(tag.group(1));
		Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
		while (param.find())
		{
			Map<String, String> p = attributes(param.group(1));
			params.put(p.get("name"), p.get("value"));
		}
		String code = attributes.get("code").replaceAll("\\.class$", "").replace('/', '.');
		return new Browser(code, params, Integer.parseInt(attributes.get("width")),
			Integer.parseInt(attributes.get("height")), file.getAbsoluteFile().toURI().toURL());
	}

	private static Map<String, String> attributes(String text)
	{
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find())
		{
			map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
		}
		return map;
	}

	public Browser(String code, Map<String, String> params, int width, int height, URL page) throws Exception
	{
		this.params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		this.params.putAll(params);
		this.page = page;
		applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		applet.setSize(width, height);
		applet.setPreferredSize(new Dimension(width, height));
		frame = new JFrame(page.getPath());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
				applet.destroy();
			}
		});
		applet.init();
		frame.pack();
		frame.setVisible(true);
		applet.start();
	}

	/** A line of the page's script: a public method's name and its String arguments. */
	public Object call(String line)
	{
		String[] words = line.split("\\s+");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		for (int i = 0; i < args.length; i++)
		{
			args[i] = args[i].equals("\"\"") ? "" : args[i];
		}
		try
		{
			for (Method m : applet.getClass().getMethods())
			{
				if (m.getName().equals(words[0]) && m.getParameterCount() == args.length
					&& Arrays.stream(m.getParameterTypes()).allMatch(t -> t == String.class))
				{
					Object result = m.invoke(applet, (Object[]) args);
					return result instanceof Object[] ? Arrays.deepToString((Object[]) result) : result;
				}
			}
			return "No method " + words[0] + " with " + args.length + " String arguments";
		}
		catch (Exception e)
		{
			return "Error: " + (e.getCause() != null ? e.getCause() : e);
		}
	}

	public boolean isActive()
	{
		return frame.isDisplayable();
	}

	public URL getDocumentBase()
	{
		return page;
	}

	public URL getCodeBase()
	{
		try
		{
			return new URL(page, ".");
		}
		catch (Exception e)
		{
			return page;
		}
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
		applet.setSize(width, height);
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return null;
	}

	public Applet getApplet(String name)
	{
		return applet;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url)
	{
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target)
	{
		lastShown = url + " " + target;
		System.out.println("showDocument: " + lastShown);
	}

	public void showStatus(String status)
	{
		System.out.println("Status: " + status);
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return null;
	}
}
