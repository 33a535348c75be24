package descriptors.layerDescriptors;

import org.apache.log4j.Logger;

import parameters.Bbox;

/*
 * This class extends {@code AbstractLayerDescriptor} to configure the basic layer parameters.
 * It is also used as a superclass for more complex descriptors like {@code BuildingLayerDescriptor}.
 * 
 */
public class DefaultLayerDescriptor extends AbstractLayerDescriptor
{
	private static final Logger log = Logger.getLogger(DefaultLayerDescriptor.class);

	/**
	 * All arguments except bbox are Strings, so swapped positions still compile. Note that
	 * filepath comes second, before description. Values are stored as given, without checks.
	 */
	public DefaultLayerDescriptor(String layerName, String filepath, String description, String defaultStyle, Bbox bbox, String crs)
	{

		this.layerName = layerName;
		this.filepath = filepath;
		this.description = description;
		this.defaultStyle = defaultStyle;
		this.bbox = bbox;
		this.crs = crs;
	}
}
