/*
 * Loads a building layer and attaches roof data. loadBuildings reads footprint geometries and
 * attribute columns (heights, names, house number, id) from the descriptor's shapefile into
 * Building objects. It then loads the roof shapefile named by roofshape through RoofLayerLoader
 * and merges roof primitives into the buildings whose id matches. The column names come from the
 * BuildingLayerDescriptor and are copied into string fields by the constructor. The merge changes
 * the BuildingLayer in place and returns it.
 */
package loader.layerLoader.complexLayerLoader;

import com.vividsolutions.jts.geom.Geometry;

import descriptors.layerDescriptors.DefaultLayerDescriptor;
import descriptors.layerDescriptors.complexLayerDescriptors.BuildingLayerDescriptor;

import geometry.Building;
import geometry.RoofPrimitive;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Color3f;

import layer.complexLayer.BuildingLayer;
import layer.complexLayer.RoofLayer;

import loader.layerLoader.DefaultLayerLoader;

import org.geotools.data.shapefile.Lock;
import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.dbf.DbaseFileReader.Row;
import org.geotools.data.shapefile.shp.ShapefileException;
import org.geotools.data.shapefile.shp.ShapefileReader;

public class BuildingLayerLoader extends DefaultLayerLoader{

	
	public String blockHeight;
	public String socketHeight;
	public String baseLevel;
	public String streetName;
	public String houseNr;
	public String buildName;
	public String s_id;
	public String roofshape;
	public BuildingLayer layer;
	/**
	 * This instance field hides the parent's layerDescriptor; loadBuildings reads this one.
	 */
	public BuildingLayerDescriptor layerDescriptor;
	/**
	 * Hides the parent's color; the constructor sets both to the same value.
	 */
	public Color3f color;
	
	public BuildingLayerLoader(BuildingLayerDescriptor bd, Color3f color) {
		
		// The parent receives a plain descriptor built from bd, while bd itself is kept in the
		// hiding field for the building-specific values.
		super(new DefaultLayerDescriptor(bd.layerName, bd.filepath, bd.description, bd.defaultStyle, bd.bbox, bd.crs),color);
		this.blockHeight = bd.blockHeight;
		this.baseLevel = bd.baseLevel;
		this.socketHeight = bd.socketHeight;
		this.streetName = bd.streetName;
		this.houseNr = bd.houseNr;
		this.buildName = bd.buildName;
		this.s_id = bd.id;
		this.roofshape = bd.roofshape;

		
		this.layerDescriptor = bd;
		this.color = color;
	}
	
	public BuildingLayer loadBuildings() {
		
		try {
			super.sfr_fc = new FileInputStream(layerDescriptor.filepath+".shp").getChannel();
			super.dbf_fc = new FileInputStream(layerDescriptor.filepath+".dbf").getChannel();

		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		
		try {
			super.sfr = new ShapefileReader(sfr_fc, false, false, new Lock());
			super.dfr = new DbaseFileReader(dbf_fc, true);
			

		} catch (ShapefileException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		int numFields = dfr.getHeader().getNumFields();
		int i_blockHeight=0, i_baseLevel=0;
		int i_socketHeight=0, i_streetName = 0;
		int i_houseNr=0, i_buildName=0,i_id_cn=0;
		// Each field name goes through the branches in order and only the first match is taken, so
		// if two configured names are equal only the earlier one gets the index. A configured name
		// with no matching column leaves its index at 0, and column 0 is read for it.
		for (int i = 0; i < numFields; i++) {
			String fieldName = dfr.getHeader().getFieldName(i);
			if (fieldName.equalsIgnoreCase(blockHeight))
				i_blockHeight = i;
			else if (fieldName.equalsIgnoreCase(socketHeight))
				i_socketHeight = i;
			else if (fieldName.equalsIgnoreCase(baseLevel))
				i_baseLevel = i;
			else if (fieldName.equalsIgnoreCase(buildName))
				i_buildName= i;
			else if (fieldName.equalsIgnoreCase(streetName))
				i_streetName= i;
			else if (fieldName.equalsIgnoreCase(houseNr))
				i_houseNr= i;
			else if (fieldName.equalsIgnoreCase(s_id))
				i_id_cn= i;
			
		}
		
		int numRecords = dfr.getHeader().getNumRecords();
		Row row = null;
		List<Building> buildings = new ArrayList<Building>();
		double d_blockHeight = 0;
		double d_baseLevel = 0;
		double d_socketHeight = 0;
		String s_buildName = "";
		String s_streetName = "";
		String s_houseNr = "";
		int i_id = 0;
		for (int i = 0; i < numRecords; i++) {
			
			try {
				Geometry geom = (Geometry)sfr.nextRecord().shape();
				row = dfr.readRow();
				
				
				// Numeric cells are parsed from text, so "12.5" gives 12.5; a bad cell throws
				// NumberFormatException, which the IOException handler does not catch, and the
				// load ends.
				d_blockHeight = Double.parseDouble(row.read(i_blockHeight).toString());
				d_baseLevel = Double.parseDouble(row.read(i_baseLevel).toString());
				d_socketHeight  = Double.parseDouble(row.read(i_socketHeight).toString());
				s_buildName  = row.read(i_buildName).toString();
				s_streetName  = row.read(i_streetName).toString();
				s_houseNr  = row.read(i_houseNr).toString();
				// The id is parsed as an int from text, so "17" works but "17.0" throws; this id
				// is what mergeBuildingsAndRoofs compares with each primitive's getGebID().
				i_id = Integer.valueOf(row.read(i_id_cn).toString()).intValue();
				

				Building building = new Building(geom, d_blockHeight, d_socketHeight, d_baseLevel, s_buildName, s_houseNr, s_streetName, color, i_id);
				buildings.add(building);
				
			} catch (IOException e) {
				// An IOException is only printed, and that record adds no building, so the list
				// can end up shorter than numRecords.
				e.printStackTrace();
			}
		}
		close(sfr, dfr);
		
		
		layer = new BuildingLayer(layerDescriptor.layerName, buildings, layerDescriptor.description, layerDescriptor.defaultStyle, color , this.layerDescriptor.bbox, this.layerDescriptor.crs);
		
		
		// RoofLayerLoader has its own static readers, so the roof load does not touch the readers
		// closed above.
		RoofLayerLoader rll = new RoofLayerLoader(roofshape);
		RoofLayer rl = rll.loadRoofPoints();
		
		BuildingLayer bl = mergeBuildingsAndRoofs(layer,rl);
		return bl;
		
	}
	
	
	/**
	 * For each building, scans the whole primitive list and collects every primitive whose
	 * getGebID() equals the building's id. The cost is buildings times primitives; e.g. 100
	 * buildings and 2000 primitives make 200000 comparisons.
	 */
	private static BuildingLayer mergeBuildingsAndRoofs(BuildingLayer bl, RoofLayer rl) {
		
		List buildings = bl.getBuildings();
		List new_buildings = new ArrayList();
		
		List primitives = rl.primitives;
		
		for (int i = 0; i < buildings.size(); i++) {
		
			Building building = (Building) buildings.get(i);
			int buildingID = building.getId();
			List primList = new ArrayList();
			
			for (int t = 0; t < primitives.size(); t++) {
				
				RoofPrimitive rp = (RoofPrimitive) primitives.get(t);
				int rpID = rp.getGebID();
				
				if (buildingID == rpID) {
					primList.add(rp);
				}
			}
			

			// Both branches add the building, so new_buildings keeps the size and order of
			// buildings; only matched buildings get roof primitives, and the two lowest-roof
			// calculations run after setRoofPrimitives.
			if (primList.size() > 0) {
				
				building.setRoofPrimitives(primList);
				building.findLowestRoofLevel();
				building.findLowestRoofEdge();
				new_buildings.add(building);
				
			}
			else 
				new_buildings.add(building);
		}
		
		bl.setBuildings(new_buildings);
		
		
		return bl;
	}
	
	
}
