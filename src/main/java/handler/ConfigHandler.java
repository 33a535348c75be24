/*
 * Reads an XML configuration and turns each layer description in it into a loaded layer. The
 * constructor stores the init values, builds the config file path and then calls loadConfig.
 * loadConfig takes the descriptors, styles, VRML geometries and meta information from
 * XMLConfigFileLoader. For each descriptor it picks a loader by the descriptor's exact runtime
 * class, passes it the colour found under the descriptor's default style, and appends the loaded
 * layer to layers.
 */
package handler;

import descriptors.layerDescriptors.DefaultLayerDescriptor;
import descriptors.layerDescriptors.PointLayerDescriptor;
import descriptors.layerDescriptors.complexLayerDescriptors.BuildingLayerDescriptor;
import descriptors.layerDescriptors.complexLayerDescriptors.DemLayerDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Color3f;

import layer.DefaultLayer;
import layer.Layer;
import layer.PointLayer;
import layer.complexLayer.BuildingLayer;
import layer.complexLayer.DemLayer;

import loader.fileLoader.XMLConfigFileLoader;
import loader.layerLoader.DefaultLayerLoader;
import loader.layerLoader.PointLayerLoader;
import loader.layerLoader.complexLayerLoader.BuildingLayerLoader;
import loader.layerLoader.complexLayerLoader.DemLayerLoader;

import util.MetaInf;

/**
 * load the config file to get all information
 * 
 */
public class ConfigHandler {

	/**
	 * These fields are static, so every ConfigHandler instance shares them and each constructor
	 * call replaces the values the earlier instance set.
	 */
	private static Map initValues;
	private static String servletRealPath;
	private static String configRealPath;
	public List layerDescriptors = new ArrayList();
	public Map layerLoaders = new HashMap();
	public List<Object> layers = new ArrayList<>();
	public Map styles = new HashMap();
	public Map vrmlGeoms = new HashMap();
	public MetaInf metaInf = new MetaInf();

	public ConfigHandler(Map initValues) throws IOException {
		ConfigHandler.initValues = initValues;
		servletRealPath = (String) ConfigHandler.initValues.get("servletRealPath");
		// The path is joined by plain concatenation with no separator added, so "/srv/app" and
		// "conf/layers.xml" give "/srv/appconf/layers.xml"; the relative part must bring its own
		// leading separator.
		configRealPath = servletRealPath + ConfigHandler.initValues.get("confRelativePath");
		// loadConfig reads configRealPath and servletRealPath, so both must be assigned before
		// this call.
		loadConfig();
	}

	private void loadConfig() throws IOException {
		File configFile = new File(configRealPath);

		XMLConfigFileLoader xmlLoader = new XMLConfigFileLoader(configFile,
				servletRealPath);
		//LayerDescriptors
		layerDescriptors = xmlLoader.layerDescriptors;
		styles = xmlLoader.styles;
		vrmlGeoms = xmlLoader.vrmlGeoms;
		metaInf = xmlLoader.metaInf;

		Iterator iterator = layerDescriptors.iterator();
	
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			// The match compares the "class " prefix plus the fully qualified name, ignoring case,
			// so a subclass of a descriptor matches no branch and a descriptor of any other class
			// produces no layer.
			if (obj.getClass().toString().equalsIgnoreCase(
					"class descriptors.layerDescriptors.DefaultLayerDescriptor")) {
				DefaultLayerDescriptor ld = (DefaultLayerDescriptor) obj;
				// A default style with no entry in styles gets null back from the map, and that
				// null is passed on to the loader as the colour.
				Color3f color = (Color3f) styles.get(ld.defaultStyle);
				DefaultLayerLoader ll = new DefaultLayerLoader(ld, color);
				DefaultLayer layer = ll.load();
				layers.add(layer);
			} else if (obj.getClass().toString().equalsIgnoreCase(
				"class descriptors.layerDescriptors.PointLayerDescriptor")) {
			PointLayerDescriptor pd = (PointLayerDescriptor) obj;
			Color3f color = (Color3f) styles.get(pd.defaultStyle);
			PointLayerLoader ll = new PointLayerLoader(pd, color);
			PointLayer layer = ll.loadPoints();
			layers.add(layer);
		} else if (obj.getClass().toString().equalsIgnoreCase(
						"class descriptors.layerDescriptors.complexLayerDescriptors.DemLayerDescriptor")) {
				DemLayerDescriptor ld = (DemLayerDescriptor) obj;
				Color3f color = (Color3f) styles.get(ld.defaultStyle);
				DemLayerLoader ll = new DemLayerLoader(ld, color);
				DemLayer layer = ll.loadDEM();
				layers.add(layer);
			
		} else if (obj
						.getClass()
						.toString()
						.equalsIgnoreCase(
								"class descriptors.layerDescriptors.complexLayerDescriptors.BuildingLayerDescriptor")) {
				BuildingLayerDescriptor bd = (BuildingLayerDescriptor) obj;
				Color3f color = (Color3f) styles.get(bd.defaultStyle);
				BuildingLayerLoader ll = new BuildingLayerLoader(bd, color);
				BuildingLayer layer = ll.loadBuildings();
				layers.add(layer);

			}

		}
		// Prints one line per loaded layer, for example "loaded layer roads (DefaultLayer)".
		for (Object obj : layers) {
			System.out.println("loaded layer " + ((Layer) obj).name + " (" + obj.getClass().getSimpleName() + ")");
		}
	}

}
