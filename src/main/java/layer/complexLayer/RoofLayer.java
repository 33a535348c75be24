package layer.complexLayer;

import geometry.RoofContourPoint;
import geometry.RoofPrimitive;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Color3f;

import util.ConvexHull.ConvexHull3D;

/**
 * A RoofLayer groups roof contour points by building and level
 * and builds roof primitives (convex hulls) from them.
 **/
public class RoofLayer {

	/** All Roofpoints of this roof layer.*/
	private static List roofPoints = new ArrayList();
	
	private List buildingIDs = new ArrayList();
	
	private static List roofContourPoints = new ArrayList();
	
	public List primitives = new ArrayList();

	private static List[] roofs;
	
	/** The color of this roof layer.*/
	private static Color3f color;


	/**
	 * Points and color are kept in static fields, so every RoofLayer instance sees the values of
	 * the most recent construction.
	 */
	public RoofLayer(List roofPoints, Color3f color){
		
		setRoofPoints(roofPoints);
		setColor(color);
		roofContourPoints = roofPoints;
		processRoofs();
		
	}
		
	/**
	 * Processes the roof data.
	 *
	 */
	private void processRoofs() {
		// The order matters: the building count sizes the roofs array, and roofs must be filled
		// before primitives are built from it.
		int number = getNumberOfBuildingsHavingARoof();
		calculatePointListForEachBuilding(number);
		calculatePrimitives();
		
	}


	/**
	 * Returns the number of buildings, having a roof- used for processing following steps.
	 * @return int- returns number of buildings
	 *
	 */
	private int getNumberOfBuildingsHavingARoof() {
		
		// Collects distinct building IDs in order of first appearance. For example, IDs 7, 7, 3
		// give [7, 3].
		for (int i=0; i<roofContourPoints.size(); i++){
			
			RoofContourPoint rcp = (RoofContourPoint)roofContourPoints.get(i);
			int id = rcp.getGebID();
			
			// The add autoboxes id to an Integer, so this equals-based contains check matches it
			// and duplicates are skipped.
			if (!buildingIDs.contains(new Integer(id))){
				buildingIDs.add(id);
			}
		}
		
		return buildingIDs.size();
		
	}
	
	/**
	 * Collects the contour points of each building into a separate list.
	 * @param number- number of buildings having a roof.
	 *
	 */
	private void calculatePointListForEachBuilding(int number) {
		
		// roofs[i] holds the points of building buildingIDs.get(i), in input order.
		roofs = new ArrayList[number]; 
		
		for (int i=0; i<number; i++){
			
			List roof = new ArrayList();
			
			int id = ((Integer)buildingIDs.get(i)).intValue();
			
			for (int t=0; t<roofContourPoints.size(); t++){
				
				RoofContourPoint rcp =(RoofContourPoint) roofContourPoints.get(t);
			
				int rcp_id= rcp.getGebID();
				
				if (rcp_id == id){
					
					roof.add(rcp);
					
				}
				
			}
			
			roofs[i] = roof;
		}	
		
	}

	
	/**
	 * Counts the roof primitives, i.e. the distinct levels of all roofs.
	 *
	 */
	private int countPrimitives(){
		
		int levelcounter = 0;
		
		for (int i=0; i<roofs.length; i++){
			
			List roof = roofs[i];
			List levels = new ArrayList();
			
			for (int t=0; t<roof.size(); t++){
				
				RoofContourPoint rcp = (RoofContourPoint) roof.get(t);
				 
				int level = rcp.getLevel();
				
				if (!levels.contains(new Integer(level))){
					
					levels.add(new Integer(level));
				}
			}
			
			levelcounter = levelcounter + levels.size(); 
			
		}
	
		return levelcounter;
		
	}
	
	/**
	 * Calculates the roof primitives.
	 *
	 */
	private void calculatePrimitives(){
		
		
		for (int t=0; t<roofs.length; t++){
			
			// Distinct levels of this building, in order of first appearance. Each level yields at
			// most one primitive.
			List levels = new ArrayList();
		
			List roof = roofs[t];
			
			for (int w=0; w<roof.size(); w++){
				
				RoofContourPoint rcp = (RoofContourPoint) roof.get(w);
				
				int level = rcp.getLevel();
				
				if ( !levels.contains( new Integer( level ) )){
					
					levels.add(new Integer(level)); 
					
				}
				
			}
			
			for (int s=0; s<levels.size(); s++){
				int numLevel = ((Integer)levels.get(s)).intValue();
				List primitive = new ArrayList();
				
				for (int w=0; w<roof.size(); w++){
					
					RoofContourPoint rcp = (RoofContourPoint) roof.get(w);
					
					int level = rcp.getLevel();
					
					if (level == numLevel){
						
					primitive.add(rcp);
						
					}
					
					
				}
				
				// A level counts as flat only when every point has the first point's height exactly.
				// For example, heights 5, 5, 5 are flat, while 4, 5, 6 are not. sum_height adds up
				// the differences from that height.
				boolean coplanar=false;
				double sum_height=0.0;
				double ref_height=0.0;
				
				for (int i=0; i<primitive.size(); i++){
					
					RoofContourPoint rcp1 = (RoofContourPoint) primitive.get(i);
					
					double z1 = rcp1.getZ();
					
					RoofContourPoint rcp_check = (RoofContourPoint) primitive.get(0);
					
					ref_height = rcp_check.getZ();
					
					
					sum_height = sum_height + Math.abs(z1 - ref_height);
					
				}
				
				if (sum_height==0.0){
						
					coplanar=true;
					
				}
				
				// Only levels with more than three points that are not flat get a hull. If
				// building the hull throws, a message is printed and the level is dropped.
				if (primitive.size()>3){
					
					if (coplanar == false){
						try {
					
						ConvexHull3D hull = new ConvexHull3D(primitive);
								
						int i3_gebID = ((RoofContourPoint) primitive.get(0)).getGebID();
						
						int level = ((RoofContourPoint) primitive.get(0)).getLevel();
						
						RoofPrimitive rp = new RoofPrimitive(i3_gebID, level, hull);
 
						primitives.add(rp);
						} catch( Exception e ){
							System.out.println( "Unable to construct hull......");
						}
						
					}
				
				}

			}
		}
	}
	
	
	
	
		
	/**
	 * Returns the color of the roof layer.
	 * @return Color3f- color of this rof-layer.
	 *
	 */
	public static Color3f getColor() {
		return color;
	}

	/**
	 * Sets the color for this roof-layer
	 * @param color_
	 */
	public static void setColor(Color3f color_) {
		color = color_;
	}

	/**
	 * Returns the complete set of roofpoints
	 * @return List containing all roofpoints.
	 */
	public static List getRoofPoints() {
		return roofPoints;
	}

	/**
	 * Sets the roofpoints for this layer.
	 * @param list_
	 */
	public static void setRoofPoints(List list_) {
		roofPoints = list_;
	}

}
