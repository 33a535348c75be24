package loader.fileLoader;

import descriptors.layerDescriptors.AbstractLayerDescriptor;
import descriptors.layerDescriptors.DefaultLayerDescriptor;
import descriptors.layerDescriptors.PointLayerDescriptor;
import descriptors.layerDescriptors.complexLayerDescriptors.BuildingLayerDescriptor;
import descriptors.layerDescriptors.complexLayerDescriptors.DemLayerDescriptor;

import geometry.VrmlGeometry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Color3f;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import parameters.Bbox;

import util.MetaInf;

/**
 * The XMLConfigFileLoader parses the configuration-file file for
 * to extract the metadata and the different layers.
 */
public class XMLConfigFileLoader extends DefaultHandler{

	/** The path to this server on the local file system. */
	private String servletRealPath;
	/**
	 * The StorePath elements set shapefilePath, vrmlFilePath and modelFilePath. Each stays null
	 * until its element has been read.
	 */
	private String shapefilePath;
	private String vrmlFilePath;
	private String modelFilePath;
	/** The configuration-file. */
	private File configFile;
	/** The list of declared layers. */
	public List<AbstractLayerDescriptor> layerDescriptors;
	/** The styles (colors) for the vector geometries. */
	public Map<String, Color3f> styles;
	/** The static vrml geometries. */
	public Map<String, VrmlGeometry> vrmlGeoms = new HashMap<String, VrmlGeometry>();

	// local variables for parsing

	/** The path to the file, containing the geometry for a layer. */
	private String filepath;
	/** The name of the layer, specified in the configuration file. */
	private String layerName;
	/** The description of the layer, specified in the configuration file. */
	private String description;
	/** The default style of the layer. */
	private String defaultStyle;
	/** The most-left x-value of the bounding box. */
	private double minx;
	/** The lowest y-value of the bounding box. */
	private double miny;
	/** The most-right x-value of the bounding box. */
	private double maxx;
	/** The highest y-value of the bounding box. */
	private double maxy;
	/** The bounding box of the layer. */
	private Bbox bbox;
	/** The coordinate reference system of the layer. */
	private String crs;
	/** Contains metadata about this server. */
	public MetaInf metaInf;

	private String modelPath;

	private String scaleFactor;

	/**
	 * Creates a new XMLConfigFileLoader.
	 *
	 * @param configFile The configuration-file.
	 * @param path The path to this server on the local file system.
	 */
	public XMLConfigFileLoader(File configFile, String path){

		// The whole file is parsed here. Once construction finishes, the public lists and maps are
		// filled.
		this.configFile = configFile;
		servletRealPath = path;
		layerDescriptors = new ArrayList<AbstractLayerDescriptor>();
		styles = new HashMap<String, Color3f>();
		metaInf = new MetaInf();

		// Parse failures are only printed, so the object still comes back holding whatever was
		// collected before the error.
		try {
			init();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inits the internal state.
	 *
	 * @throws IOException
	 */
	private void init() throws IOException{

		SAXParserFactory spf;
		SAXParser saxParser;
		try{
			spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// do not resolve external entities or load external DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			saxParser = spf.newSAXParser();
			saxParser.parse(configFile, this);
		}
		catch (SAXParseException e){
			// SAXParseException extends SAXException, so it has to be caught first to report the
			// line and column.
			throw new IOException(configFile.getName() + " is not well-formed. " +
					"An error occured at\nline " + e.getLineNumber() +
					", column " + e.getColumnNumber() + "\n" + e.toString());
		}
		catch (SAXException e){
			throw new IOException(configFile.getName() + " is not well-formed:\n" + e.toString());
		}
		catch (ParserConfigurationException e){
			throw new IOException("Due to a ParserConfigurationException, the parser could not parse " + configFile.getName());
		}
	}

	/**
	 * Is called when parsing the configuration-file
	 * for a new element starts.
	 *
	 * @param namespaceURI the namespace (ignored by this parser)
	 * @param localName the local name (ignored by this parser)
	 * @param qualifiedName the qualified name of the current element
	 * @param attrib the attributes of the current element
	 */
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes attrib) throws SAXException {

		// ********************* Path information ***************************************

		if (qualifiedName.equalsIgnoreCase("StorePath")){

			// DataType is required. A StorePath element without it throws a NullPointerException
			// during parsing.
			String type = attrib.getValue("DataType");
			String path = attrib.getValue("DataPath");

			// the data paths are relative to the server's real path

			if (type.equalsIgnoreCase("shape")){
				// No separator is inserted between parts. For example, "/srv/app/" plus "shapes/"
				// gives "/srv/app/shapes/", and a layer named "roads" then resolves to
				// "/srv/app/shapes/roads".
				shapefilePath = servletRealPath + path;
			}else if (type.equalsIgnoreCase("vrml")){
				vrmlFilePath = servletRealPath + path;
			}else if (type.equalsIgnoreCase("model")){
				modelFilePath = servletRealPath + path;
			}

		}

		// ********************** Vector Layers *******************************************

		else if (qualifiedName.equalsIgnoreCase("simple_shape")){

			layerName = attrib.getValue("Name");
			description = attrib.getValue("Description");
			defaultStyle = attrib.getValue("DefaultStyle");
			crs = attrib.getValue("CRS");
			// The four bbox attributes are required. A missing or non-numeric value throws and
			// ends parsing.
			minx = Double.parseDouble(attrib.getValue("minx"));
			miny = Double.parseDouble(attrib.getValue("miny"));
			maxx = Double.parseDouble(attrib.getValue("maxx"));
			maxy = Double.parseDouble(attrib.getValue("maxy"));

			bbox = new Bbox(minx, miny, maxx, maxy);
			// Layer elements read shapefilePath when they start, so StorePath must come earlier in
			// the file. Otherwise the path begins with "null".
			filepath = shapefilePath + layerName;
			// A layer named Landmarks, in any letter case, is parsed but gets no descriptor.
			if (!layerName.equalsIgnoreCase("Landmarks")) {
				DefaultLayerDescriptor desc = new DefaultLayerDescriptor(layerName,filepath,description,defaultStyle,bbox,crs);
				layerDescriptors.add(desc);
			}	
		}

		else if (qualifiedName.equalsIgnoreCase("building_shape")){

			// The local defaultStyle and filepath shadow the fields, so those fields keep their
			// values from the previous layer element.
			layerName = attrib.getValue("Name");
			String baseLevel = attrib.getValue("BaseLevel");
			String blockHeight = attrib.getValue("BlockHeight");
			String socketHeight = attrib.getValue("SocketHeight");
			description = attrib.getValue("Description");
			String defaultStyle = attrib.getValue("DefaultStyle");
			String filepath = shapefilePath + layerName;
			crs = attrib.getValue("CRS");
			minx = Double.parseDouble(attrib.getValue("minx"));
			miny = Double.parseDouble(attrib.getValue("miny"));
			maxx = Double.parseDouble(attrib.getValue("maxx"));
			maxy = Double.parseDouble(attrib.getValue("maxy"));
			bbox = new Bbox(minx, miny, maxx, maxy);

			String streetName = attrib.getValue("StreetName");
			String buildName = attrib.getValue("BuildName");
			String houseNr = attrib.getValue("HouseNr");
			String id = attrib.getValue("ID");
			// The roofpoints attribute names a shapefile in the same shape directory as the
			// building layer.
			String roofshape = attrib.getValue("roofpoints");
			String roofpath = shapefilePath + roofshape;

			System.out.println(blockHeight);
			BuildingLayerDescriptor desc = new BuildingLayerDescriptor(layerName,filepath,baseLevel,blockHeight,socketHeight, streetName, houseNr,buildName,description,defaultStyle,bbox,crs, id, roofpath);
			layerDescriptors.add(desc);
		}

		else if (qualifiedName.equalsIgnoreCase("dem_shape")){

			layerName = attrib.getValue("Name");
			description = attrib.getValue("Description");
			defaultStyle = attrib.getValue("DefaultStyle");
			String columnOfElevValues = attrib.getValue("HeightColumn");
			filepath = shapefilePath + layerName;
			crs = attrib.getValue("CRS");
			minx = Double.parseDouble(attrib.getValue("minx"));
			miny = Double.parseDouble(attrib.getValue("miny"));
			maxx = Double.parseDouble(attrib.getValue("maxx"));
			maxy = Double.parseDouble(attrib.getValue("maxy"));
			bbox = new Bbox(minx, miny, maxx, maxy);

			DemLayerDescriptor desc = new DemLayerDescriptor(layerName,filepath,columnOfElevValues,description,defaultStyle, bbox, crs);
			layerDescriptors.add(desc);
		}

		else if (qualifiedName.equalsIgnoreCase("point_shape")){

			layerName = attrib.getValue("Name");
			description = attrib.getValue("Description");
			defaultStyle = attrib.getValue("DefaultStyle");
			crs = attrib.getValue("CRS");
			minx = Double.parseDouble(attrib.getValue("minx"));
			miny = Double.parseDouble(attrib.getValue("miny"));
			maxx = Double.parseDouble(attrib.getValue("maxx"));
			maxy = Double.parseDouble(attrib.getValue("maxy"));
			bbox = new Bbox(minx, miny, maxx, maxy);
			// Scalefactor and Model are passed on as raw strings, and either may be null.
			scaleFactor = attrib.getValue("Scalefactor");
			modelPath = attrib.getValue("Model");

			filepath = shapefilePath + layerName;

			PointLayerDescriptor desc = new PointLayerDescriptor(layerName,filepath,description,defaultStyle, bbox, crs, modelPath, scaleFactor);
			layerDescriptors.add(desc);
		}

		// ************* Creation of a storage container for colour information ********
		else if (qualifiedName.equalsIgnoreCase("colorstyle")){

			String name = attrib.getValue("Name");
			float red = Float.parseFloat(attrib.getValue("red"));
			float green = Float.parseFloat(attrib.getValue("green"));
			float blue = Float.parseFloat(attrib.getValue("blue"));

			Color3f color = new Color3f(red, green, blue);
			// A later colorstyle with the same Name replaces the earlier color.
			styles.put(name, color);

		}

		// ****************************** VRML Layers ***********************************

		else if (qualifiedName.equalsIgnoreCase("wrl_geom")){

			String name = attrib.getValue("Name");
			String description = attrib.getValue("Description");
			// The bbox attributes here are spelled minX, minY, maxX and maxY, unlike the lowercase
			// names used by the shape layers.
			double minX = Double.parseDouble(attrib.getValue("minX"));
			double minY = Double.parseDouble(attrib.getValue("minY"));
			double maxX = Double.parseDouble(attrib.getValue("maxX"));
			double maxY = Double.parseDouble(attrib.getValue("maxY"));
			Bbox bbox = new Bbox(minX, minY, maxX, maxY);

			StringBuffer content = new StringBuffer();
			// For example, vrmlFilePath "/srv/app/wrl/" and Name "tower" give
			// "/srv/app/wrl/tower.wrl".
			String geometryPath = vrmlFilePath + name + ".wrl";

			content = getVrmlContent(geometryPath);

			VrmlGeometry vrmlGeom = new VrmlGeometry(name, bbox, content, description);
			// A later wrl_geom with the same Name replaces the earlier geometry.
			vrmlGeoms.put(name, vrmlGeom);
		}

		// ************************** Metadata information ****************************
		else if (qualifiedName.equalsIgnoreCase("Service")) {
			metaInf.setServiceName(attrib.getValue("ServiceName"));
			metaInf.setTitle(attrib.getValue("Title"));
			metaInf.setDescription(attrib.getValue("Abstract"));

		} else if (qualifiedName.equalsIgnoreCase("Keyword")) {
			// Each Keyword element appends one entry, so repeated keywords are kept in document
			// order.
			metaInf.getKeywords().add(attrib.getValue("Keyword"));
		} else if (qualifiedName.equalsIgnoreCase("ContactInformation")) {
			metaInf.setContactPerson(attrib.getValue("ContactPerson"));
			metaInf.setContactOrganisation(attrib.getValue("ContactOrganisation"));
			metaInf.setContactPosition(attrib.getValue("ContactPosition"));
			metaInf.setAddressType(attrib.getValue("AddressType"));
			metaInf.setAddress(attrib.getValue("Address"));
			metaInf.setCity(attrib.getValue("City"));
			metaInf.setStateOrProvince(attrib.getValue("StateOrProvince"));
			// PostCode must be an integer. A missing value or one containing letters throws and
			// ends parsing.
			metaInf.setPostCode(Integer.parseInt(attrib.getValue("PostCode")));
			metaInf.setCountry(attrib.getValue("Country"));
			metaInf.setContactVoiceTelephone(attrib.getValue("ContactVoiceTelephone"));
			metaInf.setContactElectronicMailAddress(attrib.getValue("ContactElectronicMailAddress"));
		} else if (qualifiedName.equalsIgnoreCase("CapabilityFormat")) {
			metaInf.getCapFormats().add(attrib.getValue("Format"));
		} else if (qualifiedName.equalsIgnoreCase("SceneFormat")) {
			metaInf.getSceFormats().add(attrib.getValue("Format"));
		} else if (qualifiedName.equalsIgnoreCase("ExceptionFormat")) {
			metaInf.getExpFormats().add(attrib.getValue("Format"));
		}
	}

	/**
	 * Returns the content of a single vrml-file as a StringBuffer.
	 *
	 * @param geometryPath The path, where the static vrml-file is stored.
	 * @return The content of a single vrml-file as a StringBuffer.
	 *
	 */
	private StringBuffer getVrmlContent(String geometryPath){

		StringBuffer content = new StringBuffer();
		// FileReader decodes with the platform default charset. The reader is closed on every
		// path.
		try (FileReader fr = new FileReader(geometryPath)) {

			while (true){
				
				int readInt = fr.read();
				// A return of -1 marks end of file. If the file is missing or a read fails, the
				// empty or partial buffer is returned.
				if (readInt == -1 ) break;
				char gelesenChar = (char) readInt;
				content.append(gelesenChar);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;

	}
}
