/*
 * Serves scene-service GET requests. init copies the servlet init-params and the web application's
 * real path into a static map, builds a ConfigHandler from it and keeps its layer list and
 * geometry map; doGet relies on these, so init must have completed first. Each GET is parsed by a
 * W3DSRequestHandler and answered with an XML exception report, a capabilities document, or a VRML
 * scene. The scene is written plain, gzipped, encrypted, or gzipped then encrypted, according to
 * two boolean flags. Static fields are shared by every instance of this class in the JVM.
 */
package servlet;

import export.VRMLExporter;
import export.XMLCapabilitiesExporter;

import handler.ConfigHandler;
import handler.requestHandler.W3DSRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Servlet extends HttpServlet {

	private static final long serialVersionUID = -4433396835357175384L;
	
	/**
	 * These statics are filled in by init and read by doGet; a second instance's init would
	 * overwrite them for all instances.
	 */
	private static Enumeration enumeration;
	private static String servletRealPath;
	private static ConfigHandler configHandler;
	
	private static Map<String, String> initValues = new HashMap<String, String>();
	
	private static List possibleLayers = new ArrayList();
	public Map vrmlGeoms = new HashMap();
	
	/**
	 * Both flags are true and nothing in this class changes them, so GetScene responses take the
	 * gzip-then-encrypt branch.
	 */
	private boolean compression = true;
	private boolean encryption = true;
	
	//Initializes the servlet
	public void init(ServletConfig theConfig) throws UnavailableException  {
	    //starting to load initial settings
	    long t1 = System.currentTimeMillis();
		System.out.println("start init()");
		printSystemProperties();
	    try {
			// Registers the config so getServletConfig works below; a failure here is only printed
			// and init continues.
			super.init(theConfig);
		} catch (ServletException e1) {
			e1.printStackTrace();
		}
	    //Load properties from web.xml "init-param" elements
	    try{
	    	servletRealPath = getServletConfig().getServletContext().getRealPath("/");
			enumeration = theConfig.getInitParameterNames();
			while(enumeration.hasMoreElements()){
				String name = (String)enumeration.nextElement();
				String value = theConfig.getInitParameter(name);
				initValues.put(name, value);
			}
			// This is put after the loop, so it replaces any init-param of the same name.
			initValues.put("servletRealPath",  servletRealPath);
			
			configHandler = new ConfigHandler(initValues);
			possibleLayers = configHandler.layers;
			vrmlGeoms = configHandler.vrmlGeoms;
	    }catch (Exception e){
	    	e.printStackTrace();
			// Any failure while building the configuration marks the servlet unavailable, so the
			// container does not put it into service.
			throw new UnavailableException(this, "configuration could not be loaded.");
	    }
	    System.out.println("init() complete");
	    long t2 = System.currentTimeMillis();
	    // Integer division truncates: 1999 ms prints as 1 sec.
	    System.out.println("Time needed: " + ((t2-t1)/1000l) + " sec.");
	}
	
	public static void printSystemProperties(){
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // Dividing by 1024 twice turns bytes into whole mebibytes, truncating; for example,
        // 3,000,000 bytes prints as 2M.
        long heapSize = Runtime.getRuntime().totalMemory()/1024/1024;
        long heapMaxSize = Runtime.getRuntime().maxMemory()/1024/1024;
        long heapFreeSize = Runtime.getRuntime().freeMemory()/1024/1024;
        
        System.out.println("******* current system environment: **********************************************");
        System.out.println("   current heap size: " + heapSize + "M");
        System.out.println("   maximum heap size: " + heapMaxSize + "M");
        System.out.println("   free memory in heap: " + heapFreeSize + "M");
        System.out.println("   available processors: " + availableProcessors);
        System.out.println("   os.name: " + System.getProperties().getProperty("os.name"));
        System.out.println("   os.arch: " + System.getProperties().getProperty("os.arch"));
        System.out.println("   os.version: " + System.getProperties().getProperty("os.version"));
        System.out.println("   sun.os.patch.level: " + System.getProperties().getProperty("sun.os.patch.level"));
        System.out.println("   java.version: " + System.getProperties().getProperty("java.version"));
        System.out.println("   java.vendor: " + System.getProperties().getProperty("java.vendor"));
        System.out.println("   java.home: " + System.getProperties().getProperty("java.home"));
        System.out.println("   java.compiler: " + System.getProperties().getProperty("java.compiler"));
        System.out.println("   java.vm.version: " + System.getProperties().getProperty("java.vm.version"));
        System.out.println("   java.vm.name: " + System.getProperties().getProperty("java.vm.name"));
        System.out.println("   java.vm.info: " + System.getProperties().getProperty("java.vm.info"));
        System.out.println("   java.runtime.name: " + System.getProperties().getProperty("java.runtime.name"));
        System.out.println("   java.runtime.version: " + System.getProperties().getProperty("java.runtime.version"));
        System.out.println("   user.name: " + System.getProperties().getProperty("user.name"));
        System.out.println("   user.country: " + System.getProperties().getProperty("user.country"));
        System.out.println("   user.language: " + System.getProperties().getProperty("user.language"));
        System.out.println("   user.timezone: " + System.getProperties().getProperty("user.timezone"));
        System.out.println("   sun.management.compiler: " + System.getProperties().getProperty("sun.management.compiler"));
        // getProperty returns null when a key is unset, and string concatenation prints it as
        // null.
        System.out.println("   catalina.home: " + System.getProperties().getProperty("catalina.home"));
        System.out.println("   catalina.base: " + System.getProperties().getProperty("catalina.base"));
        System.out.println("**********************************************************************************");
	}
	
	//Handles a get-request
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("Servlet received request");
		
		long t1 = System.currentTimeMillis();
		try {
			W3DSRequestHandler w3dsReqHandler = new W3DSRequestHandler(request, possibleLayers, null, vrmlGeoms);
			// Any entry at all turns the whole response into an exception report; each entry is
			// appended verbatim, so entries must already be XML fragments.
			if (w3dsReqHandler.getErrorList().size()>0) { //Service-Exception occurred
				//exception-report
				StringBuffer sb = new StringBuffer();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ServiceExceptionReport version=\"0.3.0\" >");
				for (int i = 0; i < w3dsReqHandler.getErrorList().size(); i++) {
					sb.append(w3dsReqHandler.getErrorList().get(i));
				}
				sb.append("</ServiceExceptionReport>");
				
				response.setContentType("text/xml");
				PrintWriter out = response.getWriter();
				out.println(sb.toString());
			} else {
				// Request names are matched case-insensitively; a name matching neither branch
				// writes no body.
				if (w3dsReqHandler.getW3ds().getReq().equalsIgnoreCase("GetCapabilities")) {
					XMLCapabilitiesExporter exporter = new XMLCapabilitiesExporter();
					StringBuffer sb = new StringBuffer();
					// configHandler is the static instance built in init.
					sb.append(exporter.exportCapabilities(configHandler));
					
					response.setContentType("text/xml");
					PrintWriter out = response.getWriter();
					out.println(sb.toString());
					
				} else if (w3dsReqHandler.getW3ds().getReq().equalsIgnoreCase("GetScene")) {
					VRMLExporter exporter = new VRMLExporter(w3dsReqHandler.getW3ds(), w3dsReqHandler.getNeededVrmlGeoms());
					StringBuffer sb = new StringBuffer();
					sb.append(exporter.export());
					
					long time0 = System.currentTimeMillis();
					
					// The four branches cover every combination of the two flags; the content type
					// tells the client which decoding steps to apply.
					if(compression && !encryption){ //only compression
						System.out.println("writing compressed response");
						response.setContentType("model/vrml.gzip");
						
						ServletOutputStream os = response.getOutputStream();
						
						String s = sb.toString();
						// getBytes uses the platform default charset, so the byte encoding depends
						// on the JVM settings.
						byte[] bytesData = s.getBytes();
						// The second argument sets the compressor's buffer size to the length of
						// the data.
						GZIPOutputStream gzos = new GZIPOutputStream(os, bytesData.length);
						gzos.write(bytesData, 0, bytesData.length);
						// finish writes the gzip trailer; close then also closes the servlet
						// stream underneath.
						gzos.finish();
						gzos.close();
						os.close();
					}else if(encryption && !compression){ //only encryption
						response.setContentType("model/vrml.encrypted");
						
						ServletOutputStream os = response.getOutputStream();
						byte[] bytesData = sb.toString().getBytes();
						
						Cipher pbeCipher = this.createCipher();
						// If the cipher could not be built, nothing is written, so the client gets
						// the encrypted content type with an empty body.
						if(pbeCipher != null){
							CipherOutputStream cos = new CipherOutputStream(os, pbeCipher);
							cos.write(bytesData, 0, bytesData.length);
							cos.flush();
							// Closing the cipher stream finishes the cipher and writes its last
							// padded block.
							cos.close();
						}
						os.close();
					}else if(encryption && compression){
						response.setContentType("model/vrml.gzip.encrypted");
						
						ServletOutputStream os = response.getOutputStream();
						byte[] bytesData = sb.toString().getBytes();
						
						Cipher pbeCipher = this.createCipher();
						if(pbeCipher != null){
							CipherOutputStream cos = new CipherOutputStream(os, pbeCipher);
							// The gzip stream writes into the cipher stream, so data is compressed
							// first and then encrypted; a client must decrypt before
							// decompressing.
							GZIPOutputStream gzos = new GZIPOutputStream(cos, bytesData.length);
							gzos.write(bytesData, 0, bytesData.length);
							gzos.finish();
			     			// Closing the gzip stream writes its trailer through the cipher and
			     			// closes the cipher stream too, completing its final block.
			     			gzos.close();
							cos.flush();
							cos.close();
						}
						os.close();
					}
					else{ //no compression only normal vrml
						response.setContentType("model/vrml");
						response.setContentLength(sb.length());
						PrintWriter out = response.getWriter();
						out.println(sb);
						out.close();
					}
					// This times only the encoding and writing, not the export above.
					long time1 = System.currentTimeMillis();
					System.out.println("finished writing compressed response in "+(time1-time0)/1000.0+" sec");
				}
			}
		} catch (Exception e) {
			// Any exception from parsing, exporting or writing ends in the same generic report,
			// with details only on the server's standard error.
			e.printStackTrace();
			//exception-report
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ServiceExceptionReport version=\"0.3.0\" >");
			sb.append("<ServiceException code=\"Unknown-Exception\">");
			sb.append("Request could not be fullfilled for an unknown Reason.");
			sb.append("</ServiceException>");
			sb.append("</ServiceExceptionReport>");
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.println(sb.toString());
		}
		long t2 = System.currentTimeMillis();
		System.out.println("Servlet finished request in " + ((t2-t1)/1000.0) + " sec.");
	}
	
	/**
	 * Builds a fresh password-based encryption cipher in encrypt mode from the fixed password,
	 * salt and iteration count below, using PBEWithMD5AndDES, so each call repeats key derivation.
	 * On any exception the trace is printed and null is returned, which both encrypting branches
	 * of doGet check before writing.
	 */
	private Cipher createCipher(){
		Cipher pbeCipher = null;
		try{
	        // Salt (placeholder)
	        byte[] salt = {
	            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
	            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	        };
	        
	        // Iteration count
	        int count = 20;	        
	        
	        // Create PBE parameter set
	        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);
	                 
	        // Password
	        char[] keyChars = "PBE_PASSWORD_PLACEHOLDER".toCharArray();
	        // The key factory turns the password characters into a secret key for this algorithm;
	        // the salt and iteration count travel separately in the parameter spec passed to init.
	        PBEKeySpec pbeKeySpec = new PBEKeySpec(keyChars);
	        SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

	        pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
	        pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return pbeCipher;
	}
}
