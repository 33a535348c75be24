/*
 * Builds XML text by hand in StringBuffers: an errors document from a list of request errors, and
 * a W3DS_Capabilities document from a ConfigHandler. exportCapabilities reads service details,
 * contact details and format lists from the handler's metaInf and writes the Service section. It
 * then writes a Capability section holding the Request and Exception parts and an outer Layer.
 * That outer Layer gets one child per recognised configured layer through toXML, followed by the
 * fixed Landmarks layer from describeLandmarkLayer. The exporter holds no fields, so calls do not
 * affect each other.
 */
package export;

import handler.ConfigHandler;

import java.util.Iterator;
import java.util.List;

import layer.DefaultLayer;
import layer.PointLayer;
import layer.complexLayer.BuildingLayer;
import layer.complexLayer.DemLayer;

import parameters.Bbox;

import util.MetaInf;

public class XMLCapabilitiesExporter
{

	public XMLCapabilitiesExporter()
	{
		super();
	}

	/**
	 * Wraps each entry of reqErrors, in list order, in a request_error element whose ID counts
	 * from 1. Each entry is joined by string concatenation, so its toString text is written as it
	 * is. An empty list yields an errors element with nothing inside, and a null list throws
	 * NullPointerException at size().
	 */
	public StringBuffer exportErrors(List reqErrors)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?> \n");
		sb.append("<errors>");
		
		// push request errors
		if( reqErrors.size() > 0 )
		{
			for( int i = 0; i < reqErrors.size(); i++)
			{
				// For a list of two messages this writes IDs 1 and 2, because the loop index
				// starts at 0 and one is added.
				sb.append( "<request_error ID=\"" + (i+1) + "\">\n" );
				sb.append( reqErrors.get(i) + "\n" );
				sb.append( "</request_error>\n" );			
			}
		}
		
		sb.append("</errors>");
		return sb;
	}
	
	/**
	 * Returns the whole capabilities document as one buffer. confHandler must not be null, and its
	 * metaInf and layers fields are dereferenced directly, so neither may be null either.
	 */
	public StringBuffer exportCapabilities(ConfigHandler confHandler)
	{
		StringBuffer sb = new StringBuffer();
		// Every getter result below is added through StringBuffer.append or string concatenation,
		// so a null value appears as the text null inside its element rather than causing a
		// failure.
		MetaInf metaInf = confHandler.metaInf;
		
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?> \n\n\n\n");
		sb.append("<!-- Version, SchemaLocation, etc. to be added -->");
		sb.append("<W3DS_Capabilities>\n\n");
		
		// Service general
		sb.append("<Service>\n\n"); 
		// Each simple element in the Service section is written as the opening tag, two line
		// breaks, the value and then the closing tag, so the element text begins with those line
		// breaks.
		sb.append("<Name>\n\n"); 
			sb.append(metaInf.getServiceName());
		sb.append("</Name>\n\n"); 
		
		sb.append("<Title>\n\n"); 
			sb.append(metaInf.getTitle());
		sb.append("</Title>\n\n"); 


		sb.append("<Abstract>\n\n"); 
			sb.append(metaInf.getDescription());
		sb.append("</Abstract>\n\n"); 

		
		sb.append("<KeywordList>\n\n"); 
		// Keywords are written back to back with no separator between the Keyword elements; an
		// empty keyword list leaves KeywordList with no children.
		for (int i = 0; i < metaInf.getKeywords().size(); i++)
		{
			sb.append("<Keyword>" + metaInf.getKeywords().get(i) + "</Keyword>");
		}	
		sb.append("</KeywordList>\n\n"); 		
		
		sb.append("<!-- To be created -->"); 			
		sb.append("<OnlineResource/>\n\n"); 
		
		sb.append("<ContactInformation>\n\n"); 
			sb.append("<ContactPersonPrimary>\n\n");
				sb.append("<ContactPerson>\n\n");  
					sb.append(metaInf.getContactPerson());
				sb.append("</ContactPerson>\n\n");
				sb.append("<ContactOrganisation>\n\n");  
					sb.append(metaInf.getContactOrganisation());
				sb.append("</ContactOrganisation>\n\n");
			sb.append("</ContactPersonPrimary>\n\n");

			sb.append("<ContactPosition>\n\n"); 
			sb.append(metaInf.getContactPosition());
			sb.append("</ContactPosition>\n\n"); 
				
			sb.append("<ContactAddress>\n\n"); 
			sb.append("<AddressType>\n\n"); 
				sb.append(metaInf.getAddressType());
			sb.append("</AddressType>\n\n"); 
			sb.append("<Address>\n\n"); 
				sb.append(metaInf.getAddress());
			sb.append("</Address>\n\n"); 
			sb.append("<City>\n\n"); 
				sb.append(metaInf.getCity());
			sb.append("</City>\n\n"); 
			sb.append("<StateOrProvince>\n\n"); 
				sb.append(metaInf.getStateOrProvince());
			sb.append("</StateOrProvince>\n\n"); 
			sb.append("<PostCode>\n\n"); 
				sb.append(metaInf.getPostCode());
			sb.append("</PostCode>\n\n"); 
			sb.append("<Country>\n\n"); 
				sb.append(metaInf.getCountry());
			sb.append("</Country>\n\n"); 
			sb.append("</ContactAddress>\n\n");
		
			sb.append("<ContactVoiceTelephone>\n\n");
				sb.append(metaInf.getContactVoiceTelephone());
			sb.append("</ContactVoiceTelephone>\n\n");
			sb.append("<ContactElectronicMailAddress>\n\n");
				sb.append(metaInf.getContactElectronicMailAddress());
			sb.append("</ContactElectronicMailAddress>\n\n");
		sb.append("</ContactInformation>\n\n");

		sb.append("<Fees>\n\n"); 
		sb.append("none");
		sb.append("</Fees>\n\n"); 
		
		sb.append("<AccessContraints>\n\n");
		sb.append("none");
		sb.append("</AccessContraints>\n\n");
		
		sb.append("</Service>\n\n"); 

		// Capability general -----------------------------------------
		sb.append("<Capability>\n\n");
		// The Request part advertises GetCapabilities with Get and Post bindings and GetScene with
		// a Get binding only; each lists its formats from metaInf, one Format element per entry.
		sb.append("<Request>\n\n");
		
		// getCapabilities
			sb.append("<GetCapabilities>\n\n");
			
			// capabilities formats
			for (int i = 0; i < metaInf.getCapFormats().size(); i++)
			{
				sb.append("<Format>" + metaInf.getCapFormats().get(i) + "</Format>");
			}
			
			sb.append("<DCPType>\n\n");
				sb.append("<HTTP>\n\n");
					sb.append("<Get>\n\n");
					sb.append("<!-- To be created -->");  
					sb.append("<OnlineResource/>\n\n"); 
					sb.append("</Get>\n\n");
					sb.append("<Post>\n\n");
					sb.append("<!-- To be created -->");
					sb.append("<OnlineResource/>\n\n");
					sb.append("</Post>\n\n");
				sb.append("</HTTP>\n\n");
			sb.append("</DCPType>\n\n");		
			sb.append("</GetCapabilities>\n\n");
		
		// getScene
			sb.append("<GetScene>\n\n");
			
			// scene formats
			for (int i = 0; i < metaInf.getSceFormats().size(); i++)
			{
				sb.append("<Format>" + metaInf.getSceFormats().get(i) + "</Format>");
			}
			
			sb.append("<DCPType>\n\n");
				sb.append("<HTTP>\n\n");
					sb.append("<Get>\n\n");
					sb.append("<!-- To be created -->");  
					sb.append("<OnlineResource/>\n\n");  
					sb.append("</Get>\n\n");
				sb.append("</HTTP>\n\n");
			sb.append("</DCPType>\n\n");		
			sb.append("</GetScene>\n\n");
				
		sb.append("</Request>\n\n");
		
		sb.append("<Exception>\n\n"); 
		
		// Exception formats
		for (int i = 0; i < metaInf.getExpFormats().size(); i++)
		{
			sb.append("<Format>" + metaInf.getExpFormats().get(i) + "</Format>");
		}
		
		sb.append("</Exception>\n\n"); 

		
		// A list of layer names and descriptions ----------------------------------
		sb.append("<Layer>");
		sb.append("<Title>"); 
		sb.append(metaInf.getTitle());
		sb.append("</Title>");
		
		sb.append("<CRS>"); 
		sb.append("</CRS>");
		
		sb.append("<EX_GeographicBoundingBox>"); 
		sb.append("<westBoundingLongitude>"); 
		sb.append("</westBoundingLongitude>");
		sb.append("<eastBoundingLongitude>"); 
		sb.append("</eastBoundingLongitude>");	
		sb.append("<southBoundingLatitude>"); 
		sb.append("</southBoundingLatitude>");		
		sb.append("<northBoundingLatitude>"); 
		sb.append("</northBoundingLatitude>");
		sb.append("</EX_GeographicBoundingBox>");
		
		sb.append("<AuthorityURL name=\"XXX\">"); 
		sb.append("<!-- To be created -->");  
		sb.append("<OnlineResource/>\n\n"); 
		sb.append("</AuthorityURL>");
		
		// add a layer description, based on the layer type

		for (Iterator i = confHandler.layers.iterator(); i.hasNext();)
		{
			// Layers are matched on the text of getClass().toString(), which is "class " plus the
			// fully qualified name, compared without regard to case. Only these four concrete
			// classes match. An instance of a subclass or any other type falls through every
			// branch and adds nothing to the document. Each cast follows a matching name, so it
			// cannot fail.
			Object obj = i.next();

			// default layer ------------------
			if (obj.getClass().toString().equalsIgnoreCase("class layer.DefaultLayer"))
			{
				DefaultLayer layer = (DefaultLayer) obj;

				sb.append(toXML(layer.name, layer.description, layer.crs, layer.bbox, layer.defaultStyle));
			}

			// dem layer ------------------------
			else if (obj.getClass().toString().equalsIgnoreCase("class layer.complexLayer.DemLayer"))
			{
				DemLayer layer = (DemLayer) obj;

				sb.append(toXML(layer.name, layer.description, layer.crs, layer.bbox, layer.defaultStyle));
			}

			// building layer -------------------
			else if (obj.getClass().toString().equalsIgnoreCase("class layer.complexLayer.BuildingLayer"))
			{
				BuildingLayer layer = (BuildingLayer) obj;

				// The building layer's style comes from getDefaultStyle() instead of the direct
				// field read used in the other branches.
				sb.append(toXML(layer.name, layer.description, layer.crs, layer.bbox, layer.getDefaultStyle()));
			}
			
			// point layer ----------------------
			else if (obj.getClass().toString().equalsIgnoreCase("class layer.PointLayer"))
			{
				PointLayer layer = (PointLayer) obj;

				// Point layers pass the fixed style text NONE instead of a value taken from the
				// layer.
				sb.append(toXML(layer.name, layer.description, layer.crs, layer.bbox, "NONE"));
			}
			
		}

		// Landmarklayer ---------------------
		sb.append(describeLandmarkLayer());
		// The Landmarks entry is always appended after the configured layers, so it comes last
		// inside the outer Layer, even when no configured layer matched.
		sb.append("</Layer>");
		// -----------------------------------------------------------------------

		sb.append("</Capability>\n\n"); 
		sb.append("</W3DS_Capabilities>");



		return sb;

	}
	
	// ------------------------------------------------------------------------------------------------
	private StringBuffer toXML(String name, String description, String crs, Bbox bbox, String defaultStyle)
	{

		// Builds one child Layer element from the given values. crs is written twice, as element
		// text and as the BoundingBox CRS attribute. The four bbox values are concatenated as
		// their string forms, so bbox must not be null. The Style block carries the same fixed
		// text for every layer.
		StringBuffer sb = new StringBuffer();

		sb.append("<Layer>\n\n");

		sb.append("\t<Name>" + name + "</Name>\n\n");

		sb.append("\t<Title>" + description + "</Title>\n\n");

		sb.append("\t<CRS>" + crs + "</CRS>\n\n");

		sb.append("\t<BoundingBox CRS=\"" + crs + "\" minx=\"" + bbox.minx + "\" miny=\"" + bbox.miny + "\" maxx=\"" + bbox.maxx + "\" maxy=\""
				+ bbox.maxy + "\" />\n\n");

		sb.append("\t<Style>\n\n");

		sb.append("\t\t<Name>Not implemnted yet</Name>\n\n");

		sb.append("\t\t<Title>Not implemnted yet</Title>\n\n");

		sb.append("\t\t<Abstract>Not implemnted yet</Abstract>\n\n");


		sb.append("\t</Style>\n\n");

		sb.append("</Layer>\n\n\n\n");

		return sb;
	}
	
	/**
	 * Describes the Landmarks layer with a fixed bounding box in CRS 31644.
	 *   
	 * @return a xml description of the landmarklayer as StringBuffer
	 */
	private StringBuffer describeLandmarkLayer()
	{
		// Unlike toXML, every value here is a literal, so the output is the same on each call and
		// does not depend on the configuration.
		StringBuffer sb = new StringBuffer();

		sb.append("<Layer>\n\n");

		sb.append("\t<Name>Landmarks</Name>\n\n");

		sb.append("\t<Title>A collection of predefined VRML-Models for a detailed visualisation of important buildings.</Title>\n\n");

		sb.append("\t<CRS>31644</CRS>\n\n");

		sb.append("\t<BoundingBox CRS=\"31644\" minx=\"3468500\" miny=\"5467567\" maxx=\"3485482\" maxy=\"5480532\" />\n\n");

		sb.append("\t<Style>\n\n");

		sb.append("\t\t<Name>Not implemnted yet</Name>\n\n");

		sb.append("\t\t<Title>Not implemnted yet</Title>\n\n");

		sb.append("\t\t<Abstract>Not implemnted yet</Abstract>\n\n");


		sb.append("\t</Style>\n\n");

		sb.append("</Layer>\n\n\n\n");

		return sb;
	}
}
