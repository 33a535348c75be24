package servlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts src/main/webapp in an embedded Jetty once per test run, as web.xml joins it, and
 * reads its answers the way a client does: a GetScene answer is decrypted and gunzipped.
 */
public class Webapp {

	public static final String SCENE = "SERVICE=W3DS&REQUEST=GetScene&VERSION=0.3.0&SRS=EPSG:31467&BBOX=0,0,1000,1000&LAYERS=";

	private static int port;

	public static synchronized void start() throws Exception {
		if (port != 0) {
			return;
		}
		Server server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// the classes come from the test class path, so tests see the loaders' static state
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** @return the content type and the (decrypted) body of the answer to a query */
	public static String[] get(String query) throws Exception {
		start();
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/w3ds?" + query).openConnection();
		String type = con.getContentType();
		InputStream in = con.getInputStream();
		byte[] bytes = in.readAllBytes();
		in.close();
		if (type.startsWith("model/vrml.gzip.encrypted")) {
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.DECRYPT_MODE,
					SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec("PBE_PASSWORD_PLACEHOLDER".toCharArray())),
					new PBEParameterSpec(new byte[8], 20));
			bytes = new GZIPInputStream(new CipherInputStream(new ByteArrayInputStream(bytes), cipher)).readAllBytes();
		}
		return new String[] { type, new String(bytes, StandardCharsets.UTF_8) };
	}

	/** @return the layer of that name as the servlet loaded it on start */
	public static Object layer(String name) throws Exception {
		start();
		java.lang.reflect.Field field = Servlet.class.getDeclaredField("possibleLayers");
		field.setAccessible(true);
		for (Object layer : (java.util.List) field.get(null)) {
			if (((layer.Layer) layer).name.equals(name)) {
				return layer;
			}
		}
		return null;
	}

	/** @return the VRML scene of the layers inside the BBOX 0,0,1000,1000 plus extra parameters */
	public static String scene(String layersAndMore) throws Exception {
		return get(SCENE + layersAndMore)[1];
	}
}
