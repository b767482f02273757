/*
 * Stand-in for the caption text server (an ASP.NET server at /livestream.aspx that
 * can't be had here). A small server on a plain ServerSocket; the viewers reach it
 * as their HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 *   java -cp 'target/classes:target/lib/*' standin.CaptionServer PORT EVENT_ID LANGUAGES CAPTIONS_FILE
 *
 * A request with a Pong header is answered 200. Otherwise a wrong Event gets 400, a
 * Lang not in LANGUAGES (comma-separated, such as 01033,09999) gets 404, and a good one
 * gets 200 with a VID header and the stream: with Modulus and Exponent headers, a
 * 64-byte RSA PKCS#1 v1.5 block holding a fresh DES key, then each piece of text as
 * DES/CBC/PKCS#5 (zero IV) behind a 4-byte little-endian length; without them the
 * UTF-8 text as it is. The file's lines go out one every half second, then a ping
 * (a payload starting with 0) every 3 seconds until the viewer goes.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CaptionServer extends Thread
{
	/** What the server saw and gave: "Lang 01033", "VID 1", "Pong 1", each also printed. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private final ServerSocket server;
	private final String eventId;
	private final List<String> languages;
	private final List<String> lines;
	private final List<Socket> streams = Collections.synchronizedList(new ArrayList<Socket>());
	private final SecureRandom random = new SecureRandom();
	private int nextVid = 1;

	public static void main(String[] args) throws IOException
	{
		new CaptionServer(Integer.parseInt(args[0]), args[1], args[2],
			Files.readAllLines(Paths.get(args[3]), StandardCharsets.UTF_8)).run();
	}

	public CaptionServer(int port, String eventId, String languages, List<String> lines) throws IOException
	{
		this.server = new ServerSocket(port);
		this.eventId = eventId;
		this.languages = Arrays.asList(languages.split(","));
		this.lines = lines;
		setDaemon(true);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Ends every open stream, as a server that drops its viewers. */
	public void dropStreams() throws IOException
	{
		synchronized (streams)
		{
			for (Socket s : streams)
			{
				s.close();
			}
			streams.clear();
		}
	}

	/** Closes the port, waiting until it is free to be bound again, and ends every stream. */
	public void close() throws IOException, InterruptedException
	{
		server.close();
		join(2000);
		dropStreams();
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void note(String line)
	{
		System.out.println("CaptionServer: " + line);
		log.add(line);
	}

	private void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
			{
				int colon = h.indexOf(':');
				headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
			}
			OutputStream out = s.getOutputStream();
			if (requestLine == null || !requestLine.contains("/livestream.aspx"))
			{
				reply(out, "404 Not Found", "No such page.");
			}
			else if (headers.containsKey("Pong"))
			{
				note("Pong " + headers.get("Pong"));
				reply(out, "200 OK", "");
			}
			else if (!eventId.equals(headers.get("Event")))
			{
				note("Event " + headers.get("Event") + " refused");
				reply(out, "400 Bad Request", "No such event.");
			}
			else if (!languages.contains(headers.get("Lang")))
			{
				note("Lang " + headers.get("Lang") + " refused");
				reply(out, "404 Not Found", "Language not available.");
			}
			else
			{
				stream(s, out, headers);
			}
		}
		catch (Exception e)
		{
			// the viewer went away
		}
	}

	private void reply(OutputStream out, String status, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + b.length
			+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}

	private void stream(Socket s, OutputStream out, Map<String, String> headers) throws Exception
	{
		int vid;
		synchronized (this)
		{
			vid = nextVid++;
		}
		note("Lang " + headers.get("Lang"));
		note("VID " + vid);
		streams.add(s);
		out.write(("HTTP/1.1 200 OK\r\nVID: " + vid + "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n")
			.getBytes(StandardCharsets.ISO_8859_1));
		byte[] desKey = null;
		if (headers.containsKey("Modulus") && headers.containsKey("Exponent"))
		{
			BigInteger modulus = new BigInteger(1, Base64.getDecoder().decode(headers.get("Modulus")));
			BigInteger exponent = new BigInteger(1, Base64.getDecoder().decode(headers.get("Exponent")));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
			desKey = KeyGenerator.getInstance("DES").generateKey().getEncoded();
			out.write(rsa.doFinal(desKey));
		}
		out.flush();
		for (String line : lines)
		{
			Thread.sleep(500);
			send(out, desKey, (line + "\n").getBytes(StandardCharsets.UTF_8));
		}
		while (!s.isClosed())
		{
			Thread.sleep(3000);
			byte[] ping = new byte[9];
			random.nextBytes(ping);
			ping[0] = 0;
			send(out, desKey, ping);
		}
	}

	private static void send(OutputStream out, byte[] desKey, byte[] data) throws Exception
	{
		if (desKey != null)
		{
			Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DES"), new IvParameterSpec(new byte[8]));
			data = des.doFinal(data);
			out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
		}
		out.write(data);
		out.flush();
	}
}
