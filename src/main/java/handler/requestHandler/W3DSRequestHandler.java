/*
 * Turns the parameters of an HTTP W3DS request into a W3DS object and trims the offered layers to
 * the requested area. The constructor runs the steps in a fixed order. The parse loop fills the
 * W3DS object through one check method per parameter. The camera geometry then fills in whichever
 * of POI, POC, distance and yaw are missing, and the layer filter reads the parsed bounding box
 * and layers. VRML models are picked only when a layer named Landmarks was asked for. Most check
 * methods report a bad value by appending an XML exception report to errorList and returning a
 * neutral value instead of throwing, so callers read getErrorList after construction.
 */
package handler.requestHandler;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import exceptions.ServiceExceptionReport;

import geometry.Building;
import geometry.MassPoint;
import geometry.VrmlGeometry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import layer.DefaultLayer;
import layer.Layer;
import layer.PointLayer;
import layer.complexLayer.BuildingLayer;
import layer.complexLayer.DemLayer;

import parameters.Bbox;
import parameters.SRS;
import parameters.SpezTime;

import services.W3DS;

/**
 * Klasse zum Bearbeiten/Auswerten von W3DS-Requests
 */
public class W3DSRequestHandler
{
	
	/**
	 * Selection mode that keeps a geometry when its centroid lies strictly inside the BBOX.
	 * getDemandedGeometries compares it with selection_method, and only DefaultLayer objects are
	 * filtered by that choice.
	 */
	public static int SELECT_BY_CENTER	= 0x1;
	/**
	 * Selection mode that keeps a geometry when it intersects the envelope geometry of the parsed
	 * request; selection_method starts with this mode.
	 */
	public static int SELECT_BY_INTERSECTION	= 0x2;
	
    //HTTP-Servletanfrage
    private HttpServletRequest request;
    //Liste aller Layer, die den Anforderungen entsprechen
    private List possibleLayers;
    //Liste aller Styles, die den Anforderungen entsprechen
    private List possibleStyles;
    //Liste an Fehlermeldungen
    private List<StringBuffer> errorList = new ArrayList<StringBuffer>();
    //Liste an VrmlGeometries
    private Map possibleVrmlGeoms = new HashMap();
    //Liste an benötigten VRML-Geometrien
    private Map neededVrmlGeoms = new HashMap();
    /**
     * The parsed request. It is filled field by field during parsing, and its layer list is then
     * replaced by the area-filtered copies. Callers read it through getW3ds after construction.
     */
    private W3DS w3ds;
    //gibt an ob POI gegeben oder nicht
    private boolean poiIsGiven = false;
    //gibt an ob POC gegeben oder nicht
    private boolean pocIsGiven = false;
    //gibt an ob LANDMARK-Layer angefordert wurde oder nicht
    private boolean landmarks = false;
    
    /**
     * Nothing in this class reassigns this private field and it has no setter, so DefaultLayer
     * filtering uses the intersection test. Point, DEM and building layers each apply their own
     * fixed test instead.
     */
    private int selection_method = SELECT_BY_INTERSECTION;
 

    /**
     * Konstruktor, extrahiert die Informationen aus der HttpServletRequest
     * @param request
     * @param possibleLayers
     * @param possibleStyles
     * @param vrmlGeoms
     */
    public W3DSRequestHandler(HttpServletRequest request,List possibleLayers,List possibleStyles,Map vrmlGeoms)
    {
        // These fields must be set before parsing, because checkLayers reads possibleLayers and
        // getVrmlGeomsWithinBbox reads possibleVrmlGeoms. The W3DS object must also exist before
        // parseRequestToW3DS writes into it.
        setRequest(request);
        setPossibleLayers(possibleLayers);
        setPossibleStyles(possibleStyles);
        setPossibleVrmlGeoms(vrmlGeoms);
        setW3ds(new W3DS());
        parseRequestToW3DS();
        // Runs after parsing because it needs the parsed BBOX and the layers that checkLayers
        // matched. It replaces that layer list with copies holding only the objects in the
        // requested area.
        getDemandedGeometries();
        checkW3DS();
        
        // checkLayers sets landmarks whenever a requested name equals Landmarks, ignoring case,
        // even if no offered layer carries that name. When the flag is not set, neededVrmlGeoms
        // stays the empty map created with the field.
        if(landmarks == true)
        {
            setNeededVrmlGeoms(getVrmlGeomsWithinBbox(getW3ds().getBbox()));
        }
    }	
    
    /**
     * parsed die empfangene http-Anfrage zu einer internen W3DS-Repräsentation
     */
    private void parseRequestToW3DS()
    {
    	// Parameter names are matched ignoring case, so bbox and BBOX reach the same branch. A
    	// name that matches no branch is skipped without an error report. The check methods
    	// examine only the first value of each parameter.
    	Enumeration paramNames = request.getParameterNames();
    	
    	while(paramNames.hasMoreElements())
    	{
    		String param = (String)paramNames.nextElement();
    		
    		if(param.equalsIgnoreCase("REQUEST"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setReq(checkRequest(paramValues));
    			
    		}
    		else if(param.equalsIgnoreCase("BBOX"))
    		{
                // checkBBOX does not catch its own failures. A missing comma or a non-numeric part
                // throws from substring or parseDouble and is turned into an error report here,
                // and setBbox is then not called.
                try
                {
                	String [] paramValues = request.getParameterValues(param);
                    getW3ds().setBbox(checkBBOX(paramValues));  
                }  		
                catch(Exception e)
                {
                    String code = "W3DS-Parameter-Error";
                    String error = "Parameter BBOX is not well-formed. Valid Value is a pair of valid 2D-Coordinates in the following format: minx,maxx,miny,maxy.";
                    ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
                    errorList.add(ser.ExceptionToXML());
                }
    		}
    		else if(param.equalsIgnoreCase("LAYERS"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setLayers(checkLayers(paramValues));
    		}
    		else if(param.equalsIgnoreCase("POC"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setPoc(checkPoc(paramValues));
                // The flag is set whenever the parameter is present, whether or not checkPoc could
                // parse it. If parsing failed, the stored point keeps the coordinates read before
                // the failure and zero for the rest.
                setPocIsGiven(true);
    		}
    		else if(param.equalsIgnoreCase("POI"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setPoi(checkPoi(paramValues));
                // As with POC, the flag marks presence only; a POI that failed to parse still
                // counts as given for the camera calculations below.
                setPoiIsGiven(true);
    		}
    		else if(param.equalsIgnoreCase("VERSION"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setVersion(checkVersion(paramValues));
    		}
    		else if(param.equalsIgnoreCase("SRS"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setSrs(checkSrs(paramValues));
    		}
    		else if(param.equalsIgnoreCase("YAW"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setYaw(checkYaw(paramValues));
    		}
    		else if(param.equalsIgnoreCase("PITCH"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setPitch(checkPitch(paramValues));
    		}    		
    		else if(param.equalsIgnoreCase("ROLL"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setRoll(checkRoll(paramValues));
    		}
    		else if(param.equalsIgnoreCase("DISTANCE"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setDistance(checkDistance(paramValues));
    		}
    		else if(param.equalsIgnoreCase("SERVICE"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setService(checkService(paramValues));
    		}
    		else if(param.equalsIgnoreCase("AOV"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setAov(checkAov(paramValues));
    		}
    		else if(param.equalsIgnoreCase("FORMAT"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setFormat(checkFormat(paramValues));
    		}
    		else if(param.equalsIgnoreCase("TIME"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setTime(checkTime(paramValues));
    		}
    		else if(param.equalsIgnoreCase("EXCEPTIONS"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setExceptions(checkExceptions(paramValues));
    		}
    		else if(param.equalsIgnoreCase("TRANSLATE"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setTranslate(checkTranslate(paramValues));
    		}
    		else if(param.equalsIgnoreCase("BGCOLOR"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setBgcolor(checkBgColor(paramValues));
    		}
    		else if(param.equalsIgnoreCase("BGIMAGE"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setBgimage(checkBgImage(paramValues));
    		}
    		else if(param.equalsIgnoreCase("STYLES"))
    		{
                String [] paramValues = request.getParameterValues(param);
                getW3ds().setStyles(checkStyles(paramValues));
    		}    		
    	}
    	
        // The branch chosen here derives what the request left out. With both points given,
        // distance and yaw are computed from them and replace any DISTANCE or YAW values. With POI
        // only, POC is placed from yaw, pitch and distance, and yaw is then recomputed from the
        // two points. With POC only, POI is placed the same way in the opposite direction.
        if(poiIsGiven == true && pocIsGiven == true)
        {
            calculateDistance();
            calculateYaw();
        }
        else if(poiIsGiven == true && pocIsGiven == false)
        {
            calculatePoc();
            calculateYaw();
        }
        else if(poiIsGiven == false && pocIsGiven == true)
        {
            calculatePoi();
            calculateYaw();
        }
        else if(poiIsGiven == false && pocIsGiven == false)
        {
            // With neither point given, the POI becomes the BBOX centre at height 100; for example
            // BBOX 0,0,1000,500 gives (500,250,100). No POC is computed in this case, and the
            // result depends on BBOX having been parsed.
            double x = (getW3ds().getBbox().maxx + getW3ds().getBbox().minx) / 2;
            double y = (getW3ds().getBbox().maxy + getW3ds().getBbox().miny) / 2;
            double z = 100;
            
            getW3ds().setPoi(new Point3d(x,y,z));
        }
    }
    
    /**
     * prüft den eingegebenen Request-Parameter auf REQUEST
     * 
     * @param value der zu prüfende Request
     * @return der gefilterte REQUEST
     */
    private String checkRequest(String[] value)
    {
        // Only the first value counts. Accepted values keep the caller's spelling, so getScene and
        // GETSCENE are stored as given. Anything else is reported and stored as the empty string.
        String request = value[0];

        if(!(request.equalsIgnoreCase("getCapabilities")) && !(request.equalsIgnoreCase("getScene")))
        {
            String code = "W3DS-Parameter-Error";
            String error = "Parameter REQUEST is not well-formed. Valid Values are GETSCENE or GETCAPABILITIES.";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
            request = "";
        }
        
        return request;
    }
    
    /**
     * prüft den eingegebenen bbox-Parameter
     * 
     * @param value die zu prüfende bbox
     * @return eine nach außen Akzeptable bbox
     */
    private Bbox checkBBOX(String[] value)
    {
        // The values are read in the order minx,miny,maxx,maxy by locating the first three commas.
        // Example: 10,20,30,40 has commas at 2, 5 and 8, giving minX 10, minY 20, maxX 30 and maxY
        // 40.
        String seperator = ",";
        int seperatorPositionMinX = 0;
        int seperatorPositionMinY = 0;
        int seperatorPositionMaxX = 0;
        String str_minX = "";
        String str_minY = "";
        String str_maxX = "";
        String str_maxY = "";
        double minX = 0;
        double minY = 0;
        double maxX = 0;
        double maxY = 0;
        
        for(int i=0; i < value[0].length(); i++)
        {
            if(value[0].substring(i,i+1).equals(seperator))
            {
                seperatorPositionMinX=i;
                break;
            }
        }
        
        // Each search starts one past the previous comma. When a comma is missing, its position
        // stays 0 and a later substring call throws; for 10,20,30 the last part asks for
        // substring(6,0). parseRequestToW3DS reports that exception.
        for(int i=(seperatorPositionMinX+1); i < value[0].length(); i++)
        {
            if(value[0].substring(i,i+1).equals(seperator))
            {
                seperatorPositionMinY=i;
                break;
            }
        }
        
        for(int i=(seperatorPositionMinY+1); i < value[0].length(); i++)
        {
            if(value[0].substring(i,i+1).equals(seperator))
            {
                seperatorPositionMaxX=i;
                break;
            }
        }
        
        str_minX = value[0].substring(0,seperatorPositionMinX);
        str_minY = value[0].substring(seperatorPositionMinX+1,seperatorPositionMinY);
        str_maxX = value[0].substring(seperatorPositionMinY+1,seperatorPositionMaxX);
        // Everything after the third comma becomes maxY, so extra commas leave text such as 40,50
        // here, which parseDouble rejects with a NumberFormatException.
        str_maxY = value[0].substring(seperatorPositionMaxX+1,value[0].length());
        
        minX = Double.parseDouble(str_minX);
        minY = Double.parseDouble(str_minY);
        maxX = Double.parseDouble(str_maxX);
        maxY = Double.parseDouble(str_maxY);

        Bbox bbox = new Bbox(minX,minY,maxX,maxY);

        return bbox;
    }
    

    /**
     * prüft den eingegebenen LAYERS-Parameter
     * 
     * @param value die zu prüfenden Layer
     * @return die, von außen angeforderten Layer, die in der Liste der
     * möglichen Layer enthalten sind.
     */
    private List checkLayers(String[] value)
    {
        // The result holds the offered Layer objects, not names, so an unknown name drops out
        // without a report. An empty LAYERS value is the only case this method reports.
        List requestedLayers = new ArrayList();
        
        if(value[0].equalsIgnoreCase(""))
        {
            String code = "W3DS-Parameter-Error";
            String error = "No layers requested.";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());            
            return requestedLayers;
        }
        // Two passes split the value. The first counts commas to size the position array, the
        // second records their indexes, and the string length is stored as a final end marker.
        // Example: Dem,Landmarks has one comma at 3 and length 13, so the positions are [3,13] and
        // the names are Dem and Landmarks.
        char seperator = ',';
        int count=0;
        
        for(int i=0; i<value[0].length();i++)
        {
            char temp = value[0].charAt(i);
            if(temp==seperator)
            {
                count++;
            }
        }
        
        int [] seperatorPositions = new int[count+1];
        int j=0;
        
        for(int i=0; i<value[0].length();i++)
        {
            char temp = value[0].charAt(i);
            if(temp==seperator)
            {
                seperatorPositions[j]=i;
                j++;
            }
        }
        
        seperatorPositions[count]=value[0].length();
        
        String[] requestedLayerNames = new String[seperatorPositions.length];
        
        int k=0;
        for(int i=0;i<seperatorPositions.length;i++)
        {
            requestedLayerNames[i]=value[0].substring(k,seperatorPositions[i]);
            k=seperatorPositions[i]+1;
            
            // The flag depends only on the requested name, not on a match among the offered
            // layers. The constructor reads it to decide whether VRML models are collected.
            if(requestedLayerNames[i].equalsIgnoreCase("Landmarks"))
            {
                landmarks = true;
            }

        }

        // The outer loop runs over the offered layers, so the result follows their order rather
        // than the request order. The break lets each offered layer appear at most once, even when
        // its name is requested twice. Names are compared ignoring case.
        Iterator it = getPossibleLayers().iterator();

        while(it.hasNext())
        {
            Layer layer = (Layer)it.next();
            
            for(int i=0;i<requestedLayerNames.length;i++)
            {
                if(layer.name.equalsIgnoreCase(requestedLayerNames[i]))
                {
                    requestedLayers.add(layer);
                    break;
                }
            }
        }
        
        return requestedLayers;
    }

    /**
     * prüft den eingegebenen POC-Parameter
     * 
     * @param value der zu prüfende POC
     * @return einen nach außen hin akzeptablen POC
     */
    private Point3d checkPoc(String[] value)
    {
        // The first comma ends x and the last comma ends y, because the second search has no
        // break. Example: 1,2,3 has commas at 1 and 3 and gives (1,2,3), while 1,2,3,4 puts 2,3
        // into y, which fails to parse. The point starts at (0,0,0).
        Point3d poc = new Point3d();
        String seperator = ",";
        int seperatorPositionX = 0;
        int seperatorPositionY = 0;
        
        for(int i=0; i<value[0].length();i++)
        {
            if(value[0].substring(i,i+1).equals(seperator))
            {
                seperatorPositionX=i;
                break;
            }
        }
        
        for(int i=seperatorPositionX+1; i<value[0].length(); i++)
        {
            if(value[0].substring(i,i+1).equals(seperator))
            {
                seperatorPositionY=i;
            }
        }
        
        // A missing second comma leaves seperatorPositionY at 0, so the y substring throws. For
        // 1,2 that is substring(2,0), and it lands in the same catch as a bad number. Coordinates
        // assigned before the failure are kept in the returned point.
        try
        {
            poc.x = Double.parseDouble(value[0].substring(0,seperatorPositionX));
            poc.y = Double.parseDouble(value[0].substring(seperatorPositionX+1,seperatorPositionY));
            poc.z = Double.parseDouble(value[0].substring(seperatorPositionY+1,value[0].length()));
        }
        catch(Exception e)
        {
            String code = "W3DS-Parameter-Error";
            String error = "Value of Parameter POC is not in a valid Point3d format.";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
        }

        return poc;
    }

    /**
     * prüft den eingegebenen POI-Parameter
     * 
     * @param value der zu prüfende POI-Parameter
     * @return einen nach außen akzeptablen POI
     */
    private Point3d checkPoi(String[] value)
    {
        // Parses like checkPoc: x runs up to the first comma, y up to the last, and z follows it.
        // On failure the error is reported and the partly filled point is still returned.
        Point3d poi = new Point3d();
        String seperator = ",";
        int seperatorPositionX = 0;
        int seperatorPositionY = 0;
        
        for(int i=0; i<value[0].length();i++)
        {
            if(value[0].substring(i,i+1).equals(seperator))
            {
                seperatorPositionX=i;
                break;
            }
        }
        
        for(int i=seperatorPositionX+1; i<value[0].length(); i++)
        {
            if(value[0].substring(i,i+1).equals(seperator))
            {
                seperatorPositionY=i;
            }
        }
        
        try
        {
            poi.x = Double.parseDouble(value[0].substring(0,seperatorPositionX));
            poi.y = Double.parseDouble(value[0].substring(seperatorPositionX+1,seperatorPositionY));
            poi.z = Double.parseDouble(value[0].substring(seperatorPositionY+1,value[0].length()));
        }
        catch(Exception e)
        {
            String code = "W3DS-Parameter-Error";
            String error = "Value of Parameter POI is not in a valid Point3d format.";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
        }

        return poi;
    }
    
    /**
     * prüft den eingegebenen VERSION-Parameter
     * 
     * @param value die zu prüfende Version
     * @return eine nach außen hin akzeptable Version
     */
    private String checkVersion(String[] value)
    {
        // Expects three dot-separated decimal integers. A valid string is returned unchanged, so
        // 1.0.0 is stored as 1.0.0. Every rejection reports the same message and returns the empty
        // string.
        if(value[0].equals(""))
        {
            String code = "W3DS-Parameter-Error";
            String error = "A Version has to be specified in the following format: x.x.xx";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
            
            return "";
        }
        else
        {        
	        String seperator = ".";
	        int seperatorPositionA = 0;
	        int seperatorPositionB = 0;
	        int a = 0;
	        int b = 0;
	        int c = 0;
	        
	        // The first two dots split the parts. Example: 1.2.30 has dots at 1 and 3, giving a=1,
	        // b=2 and c=30. A third dot leaves text such as 0.0 in c, which parseInt rejects.
	        for(int i=0; i<value[0].length(); i++)
	        {
	            if(value[0].substring(i,i+1).equals(seperator))
	            {
	                seperatorPositionA=i;
	                break;
	            }
	        }
	        
	        for(int i=seperatorPositionA+1; i<value[0].length(); i++)
	        {
	            if(value[0].substring(i,i+1).equals(seperator))
	            {
	                seperatorPositionB=i;
	                break;
	            }
	        }
	        
	        // With fewer than two dots, seperatorPositionB stays 0 and the substring for b throws
	        // StringIndexOutOfBoundsException; for 1.0 the call is substring(2,0).
	        try
	        {
	            a = Integer.parseInt(value[0].substring(0,seperatorPositionA),10);
	            b = Integer.parseInt(value[0].substring(seperatorPositionA+1,seperatorPositionB),10);
	            c = Integer.parseInt(value[0].substring(seperatorPositionB+1,value[0].length()),10);
	        }        
	        catch(NumberFormatException e)
	        {
	            String code = "W3DS-Parameter-Error";
	            String error = "A Version has to be specified in the following format: x.x.xx";
	            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
	            errorList.add(ser.ExceptionToXML());
	            
	            return "";
	        }
	        catch(StringIndexOutOfBoundsException e)
	        {
	            String code = "W3DS-Parameter-Error";
	            String error = "A Version has to be specified in the following format: x.x.xx";
	            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
	            errorList.add(ser.ExceptionToXML());
	            
	            return "";
	        }
	        
	        // This block rejects an all-zero version such as 0.0.0 and any negative part; for
	        // example -1.0.0 parses a=-1 and ends in the a < 0 branch. Because the outer test
	        // already requires one of those conditions, every path inside returns the empty
	        // string.
	        if(!(a>=0 && b>=0 && c>=0) || (a==0 && b==0 && c==0))
	        {	
	        	if((seperatorPositionA==0) || (seperatorPositionB==0))
	        	{
	                String code = "W3DS-Parameter-Error";
	                String error = "A Version has to be specified in the following format: x.x.xx";
	                ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
	                errorList.add(ser.ExceptionToXML());
	                
	                return "";        		
	        	}
	        	else
	        	{
	        		if(a==0 && b==0 && c==0)
	        		{
		                String code = "W3DS-Parameter-Error";
		                String error = "A Version has to be specified in the following format: x.x.xx";
		                ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
		                errorList.add(ser.ExceptionToXML());
		                
		                return "";   
	        		}
	        		
	        		if(a < 0 || b < 0 || c < 0)
	        		{
		                String code = "W3DS-Parameter-Error";
		                String error = "A Version has to be specified in the following format: x.x.xx";
		                ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
		                errorList.add(ser.ExceptionToXML());
		                
		                return "";   
	        		}
	        	}
	        }

	        // The second and third parts are capped at 99: 1.99.99 passes and 1.100.0 is rejected.
	        // The first part has no upper limit.
	        if(b>99||c>99)
	        {
	            String code = "W3DS-Parameter-Error";
	            String error = "A Version has to be specified in the following format: x.x.xx";
	            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
	            errorList.add(ser.ExceptionToXML());
	            
	            return "";   
	        }

	        return value[0];
        }
    }
    
    /**
     * prüft den eingegebenen SRS-Parameter
     * 
     * @param value das zu prüfende SRS
     * @return ein nach außen hin akzeptables SRS
     */
    private SRS checkSrs(String[] value)
    {
        // Expects namespace:code, with namespace EPSG in any case and a nonzero integer code; for
        // example EPSG:31467 yields namespace EPSG and identifier 31467. Every rejection reports
        // the same message and returns a new SRS built by its no-argument constructor.
        String error="";
        
        if(value[0].equals(""))
        {
            String code = "W3DS-Parameter-Error";
            error = "A SRS has to be specified in the following format: EPSG:xxxxx";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
            
            return new SRS();
        }
        else
        {
	        String seperator = ":";
	        String namespace="";
	        int identifier=0;
	        int seperatorPosition = 0;
	        
	        // There is no break, so the last colon is used. A value with no colon, or with a colon
	        // only at index 0, leaves the position at 0 and is rejected below.
	        for (int i=0;i<value[0].length();i++)
	        {
	            if(value[0].substring(i,i+1).equals(seperator))
	            {
	                seperatorPosition=i;
	            }
	        }
	
	        if(seperatorPosition==0)
	        {
	            String code = "W3DS-Parameter-Error";
	            error = "A SRS has to be specified in the following format: EPSG:xxxxx";
	            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
	            errorList.add(ser.ExceptionToXML());
	            
	            return new SRS();
	        }
	        else if((namespace=value[0].substring(0,seperatorPosition)).equalsIgnoreCase("EPSG") || (namespace=value[0].substring(0,seperatorPosition)).equalsIgnoreCase("EPSG"))
	        {
	            // A non-numeric code is only printed as a stack trace here. identifier stays 0,
	            // and the zero test below then adds the error report.
	            try
	            {
	                identifier = Integer.parseInt(value[0].substring(seperatorPosition+1,value[0].length()));
	            }
	            catch(NumberFormatException e)
	            {
	                e.printStackTrace();
	            }
	        }
	        else
	        {
	            String code = "W3DS-Parameter-Error";
	            error = "A SRS has to be specified in the following format: EPSG:xxxxx";
	            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
	            errorList.add(ser.ExceptionToXML());
	            
	            return new SRS();
	        }
	
	        if(identifier==0)
	        {
	            String code = "W3DS-Parameter-Error";
	            error = "A SRS has to be specified in the following format: EPSG:xxxxx";
	            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
	            errorList.add(ser.ExceptionToXML());
	            
	            return new SRS();
	        }
	        
	        // The namespace keeps the caller's spelling, so epsg:4326 is stored with lowercase
	        // epsg. The code is parsed a second time, and this cannot fail because the same text
	        // already parsed above.
	        SRS srs = new SRS();
	        srs.setNamespace(value[0].substring(0,seperatorPosition));
	        srs.setIdentifier(Integer.parseInt(value[0].substring(seperatorPosition+1,value[0].length())));
	        
	        return srs;
        }
    }

    /**
     * prüft den eingegebenen YAW-Parameter
     * 
     * @param value der zu prüfende YAW-Wert
     * @return ein nach außen hin akzeptabler YAW-Wert
     */
    private double checkYaw(String[] value)
    {
        // Accepts degrees from 0 to 360, both ends included. An out-of-range or unparsable value
        // is reported and replaced by 0. When a POI is given, calculateYaw later overwrites this
        // value with an angle in radians.
        double yaw = 0.0;

        try
        {
            yaw = Double.parseDouble(value[0]);
            
            if(yaw < 0 || yaw > 360)
            {
                String code = "W3DS-Parameter-Error";
                String error = "Value-Range of Parameter YAW is 0 - 360.";
                ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
                errorList.add(ser.ExceptionToXML());
                
                return yaw = 0;                
            }
        }
        catch(NumberFormatException e)
        {
            String code = "W3DS-Parameter-Error";
            String error = "Parameter YAW is not a valid Double-value";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());            

            return yaw = 0;
        }

        return yaw;
    }

    /**
     * prüft den eingegebenen PITCH-Parameter
     * 
     * @param value der zu prüfende PITCH-Parameter
     * @return ein nach außen hin akzeptierbarer PITCH-Parameter
     */
    private double checkPitch(String[] value)
    {
        // Accepts degrees from -90 to 90, both ends included. Out-of-range or unparsable values
        // are reported and replaced by 0. calculatePoc and calculatePoi convert this value to
        // radians.
        double pitch = 0.0;

        try
        {
            pitch = Double.parseDouble(value[0]);
            
            if(pitch < -90 || pitch > 90)
            {
                String code = "W3DS-Parameter-Error";
                String error = "Value-Range of Parameter PITCH is -90 - 90.";
                ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
                errorList.add(ser.ExceptionToXML());
                
                return pitch = 0;                
            }
        }
        catch(NumberFormatException e)
        {
            String code = "W3DS-Parameter-Error";
            String error = "Parameter PITCH is not a valid Double-value";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());            
            
            return pitch = 0;
        }

        return pitch;
    }

    /**
     * prüft den eingegebenen ROLL-Parameter
     * 
     * @param value der zu prüfende ROLL-Parameter
     * @return ein nach außen hin akzeptierbarer ROLL-Parameter
     */
    private double checkRoll(String[] value)
    {
        // Accepts degrees from -180 to 180, both ends included. Out-of-range or unparsable values
        // are reported and replaced by 0.
        double roll = 0.0;

        try
        {
            roll = Double.parseDouble(value[0]);
            
            if(roll < -180 || roll > 180)
            {
                String code = "W3DS-Parameter-Error";
                String error = "Value-Range of Parameter ROLL is -180 - 180.";
                ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
                errorList.add(ser.ExceptionToXML());
                
                return roll = 0;                
            }
        }
        catch(NumberFormatException e)
        {
            String code = "W3DS-Parameter-Error";
            String error = "Parameter ROLL is not a valid Double-value";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());            
            
            return roll = 0;
        }

        return roll;
    }

    /**
     * prüft den übergebenen DISTANCE-Parameter
     * 
     * @param value der zu prüfende DISTANCE-Parameter
     * @return der nach außen hin akzeptierbare DISTANCE-Parameter
     */
    private double checkDistance(String[] value) 
    {
        // There is no range test: any number parseDouble accepts, negative ones included, is kept.
        // Only unparsable text is reported and replaced by 0. When both POI and POC are given,
        // calculateDistance overwrites the value.
        double distance = 0.0;

        try
        {
            distance = Double.parseDouble(value[0]);
        }
        catch(NumberFormatException e)
        {
            String code = "W3DS-Parameter-Error";
            String error = "Parameter DISTANCE is not a valid Double-value";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
            
            return distance = 0;
        }

        return distance;
    }

    /**
     * prüft den SERVICE-Parameter auf W3DS 
     * 
     * @param value der zu prüfende SERVICE-Parameter
     * @return W3DS falls OK, ansonsten empty-String
     */
    private String checkService(String[] value)
    {
        // The comparison ignores case and the accepted value keeps the caller's spelling, so w3ds
        // is stored as w3ds.
        if(!(value[0].equalsIgnoreCase("w3ds")))
        {
            String code = "W3DS-Parameter-Error";
            String error = "Parameter SERVICE has to be W3DS.";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
            
            return "";
        }
        else
        {
            return value[0];
        }

    }   
    
    /**
     * prüft den eingegebenen AOV-Paramereter
     * 
     * @param value der zu prüfende AOV-Parameter
     * @return der nach außen hin akzeptierbare AOV-Parameter
     */
    private double checkAov(String[] value)
    {
        // Accepts degrees from 0 to 90, both ends included. Out-of-range or unparsable values are
        // reported and replaced by 0.
        double aov = 0.0;

        try
        {
            aov = Double.parseDouble(value[0]);
            
            if(aov < 0 || aov > 90)
            {
                String code = "W3DS-Parameter-Error";
                String error = "Value-Range of Parameter AOV is 0 - 90.";
                ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
                errorList.add(ser.ExceptionToXML());
                
                return aov = 0;                
            }
        }
        catch(NumberFormatException e)
        {
            String code = "W3DS-Parameter-Error";
            String error = "Parameter AOV is not a valid Double-value";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
            
            return aov = 0;
        }

        return aov;
    }

    private String checkFormat(String[] value)
    {
        return null;
    }

    private SpezTime checkTime(String[] value)
    {
        return null;
    }

    private String checkExceptions(String[] value)
    {
        return null;
    }

    private Point3d checkTranslate(String[] value)
    {
        
        
        return null;
    }

    private URL checkBgImage(String[] value)
    {
        // The only syntax check is the java.net.URL constructor, which rejects malformed text and
        // unknown protocols without contacting the address. On failure the report is added and
        // null is stored.
        URL bgimage = null;
        try
        {    
            bgimage = new URL(value[0]);
        }
        catch(MalformedURLException e)
        {
            String error ="parameter bgimage is not a valid URL";
            String code = "W3DS-Parameter-Error";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
            return null;
        }
        return bgimage;
    }

    private Color3f checkBgColor(String[] value)
    {
        // Expects 0xRRGGBB. The first two characters are skipped without being checked, and each
        // hex pair is scaled from 0–255 to 0.0–1.0. Example: 0xFFFF00 gives red 255, green 255 and
        // blue 0, so Color3f(1,1,0).
        Color3f color = null;
        int red = 0;
        int green = 0;
        int blue = 0;
       
        try
        {
            red = Integer.parseInt(value[0].substring(2,4),16);
            green = Integer.parseInt(value[0].substring(4,6),16);
            blue= Integer.parseInt(value[0].substring(6,value[0].length()),16);
 
            float fl_red = red/255f;
            float fl_green = green/255f;
            float fl_blue = blue/255f;
            
            color = new Color3f(fl_red,fl_green,fl_blue);
            
        }
        catch(NumberFormatException | StringIndexOutOfBoundsException e)
        {
            String error ="the data for the backgroundcolour is not acceptable, the backgroundcolour should be given in the following format :\n bgcolor=0xRRGGBB \nin which RR GG und BB each are a number form 0 to 255 in hexadecimal notation and they correspond to the Red-(RR) the Green-(GG) and the Blue-value(BB) of the colour. \nexample for the colour Yellow : bgcolor=0xFFFF00";
            String code = "W3DS-Parameter-Error";
            ServiceExceptionReport ser = new ServiceExceptionReport(error,code);
            errorList.add(ser.ExceptionToXML());
            return null;
        }
        return color;
    }
    
    private List checkStyles(String[] value)
    {
        return null;
    }	
    
    /**
     * Gesamtprüfung der W3DS-Anfrage, bisher ohne Inhalt
     */
    private void checkW3DS()
    {
    }
    
    /**
     * Zum Auswählen der geforderten Geometrien aus allen vorhandenen
     * Geometrien der angeforderten Layer.
     */
    private void getDemandedGeometries()
    {
        // Each requested layer is replaced by a new layer of the same class. It keeps the original
        // name, description, style, colour, bbox and crs, but only the content in the request
        // area. The geometry objects themselves are shared with the source layer, not copied.
        if(w3ds.getLayers().size()>0)
        {
            List demandedLayers = new ArrayList();
            
            Iterator iterator = w3ds.getLayers().iterator();
            while(iterator.hasNext())
            {
                Object obj = iterator.next();
                
                // Classes are matched by their exact class name, so an instance of a subclass of
                // these layer types matches no branch and is not added to demandedLayers.
                if(obj.getClass().toString().equalsIgnoreCase("class layer.DefaultLayer"))
                {
                    DefaultLayer layer = (DefaultLayer)obj;
                    
                    Geometry [] geoms = layer.geoms;
                    // The new array has the source length. Kept geometries fill it from index 0,
                    // and the remaining slots stay null. Null geometries and geometries without
                    // coordinates are skipped before a centroid is taken.
                    Geometry [] newGeoms = new Geometry [geoms.length];
                    int geomCounter = 0;
                    
                    for(int i=0;i<geoms.length;i++)
                    {
                        Geometry geom = geoms[i];

                        if(geom != null)
                        {
                            if(geom.getCoordinates().length > 0)
                            {
                            	Point centroid = geom.getCentroid();
                                Coordinate centr_coord = centroid.getCoordinate();

                            	// The centre test uses strict inequalities, so a centroid lying
                            	// exactly on a BBOX edge is not kept.
                            	if(selection_method == SELECT_BY_CENTER)
                            	{
                                    if(centr_coord.x > w3ds.getBbox().getMinx() && centr_coord.x < w3ds.getBbox().getMaxx() && centr_coord.y > w3ds.getBbox().getMiny() && centr_coord.y < w3ds.getBbox().getMaxy())
                                    {
                                        newGeoms[geomCounter++] = geom;
                                    }
                            	}
                            	else if(selection_method == SELECT_BY_INTERSECTION )
                            	{
                            		// The intersection test keeps a geometry that only partly
                            		// overlaps the area, which the centroid test may drop.
                            		Geometry env = w3ds.getEnvelopeGeo();
                            		
                            		if(env.intersects(geom))
                            		{
                            			newGeoms[geomCounter++] = geom;
                            		}
                            	}

                            }
                        }
                    }
                    
                    DefaultLayer newLayer = new DefaultLayer(layer.name,newGeoms,layer.description,layer.defaultStyle,layer.color,layer.bbox,layer.crs);
                    demandedLayers.add(newLayer);
                }
                else if(obj.getClass().toString().equalsIgnoreCase("class layer.PointLayer"))
                {
                    PointLayer layer = (PointLayer)obj;
                    MassPoint [] allmps = layer.mps;
                    
                    List demPoints = new ArrayList();
                    
                    // A mass point is kept only when its point lies strictly inside the BBOX. The
                    // cast requires every MassPoint geometry to be a JTS Point; any other geometry
                    // type throws ClassCastException.
                    double minx = w3ds.getBbox().minx;
                    double miny = w3ds.getBbox().miny;
                    double maxx = w3ds.getBbox().maxx;
                    double maxy = w3ds.getBbox().maxy;
                    
                    for(int i=0;i<allmps.length;i++)
                    {
                        Point point = (Point)allmps[i].getGeom();
                        
                        double x = point.getX();
                        double y = point.getY();
                        
                        if(x > minx && x < maxx && y > miny && y < maxy)
                        {
                            demPoints.add(allmps[i]);
                        }
                    }
                    
                    // Kept points are copied into an array sized exactly to their count, so no
                    // null slots remain, unlike in the DefaultLayer branch.
                    MassPoint [] newPoints = new MassPoint [demPoints.size()];
                    
                    for(int i=0;i<demPoints.size();i++)
                    {
                    	newPoints[i] = (MassPoint)demPoints.get(i);
                    }
                    
                    PointLayer newLayer = new PointLayer(layer.name,newPoints,layer.description,layer.modelPath,layer.bbox,layer.crs);
                    demandedLayers.add(newLayer);
                }
                else if(obj.getClass().toString().equalsIgnoreCase("class layer.complexLayer.DemLayer"))
                {
                    DemLayer layer = (DemLayer)obj;
                    Point3d [] points = layer.points;
                    
                    List pointList = new ArrayList();
                    double minx = w3ds.getBbox().minx;
                    double miny = w3ds.getBbox().miny;
                    double maxx = w3ds.getBbox().maxx;
                    double maxy = w3ds.getBbox().maxy;
                    double deltax = maxx-minx;
                    double deltay = maxy-miny;
                    
                    // Puffer von insgesamt 15% der Ausdehnung um die BBOX
                    double addition_x = ((deltax*15/100)/2);
                    // Example: a BBOX from 0 to 1000 in x gives addition_x = 1000*15/100/2 = 75.
                    // Points with x strictly between -75 and 1075 are kept, and the same rule
                    // applies to y with its own extent. Null points are skipped.
                    double addition_y = ((deltay*15/100)/2);
                    
                    
                    for(int i=0;i<points.length;i++)
                    {
                        Point3d point = points[i];
                        
                        if(point != null)
                        {
                            if(point.x > minx-addition_x && point.x < maxx+addition_x && point.y > miny-addition_y && point.y < maxy+addition_y)
                            {
                                pointList.add(point);
                            }
                        }
                    }
                    
                    Point3d [] newPoints = new Point3d[pointList.size()];
                    int pointCounter = 0;
                    Iterator j = pointList.iterator();
                    
                    while(j.hasNext())
                    {
                    	newPoints[pointCounter] = (Point3d)j.next();
                        pointCounter++;
                    }
                    
                    DemLayer newLayer = new DemLayer(layer.name,newPoints,layer.description,layer.defaultStyle,layer.color,layer.bbox,layer.crs);
                    demandedLayers.add(newLayer);
                }
                else if(obj.getClass().toString().equalsIgnoreCase("class layer.complexLayer.BuildingLayer"))
                {
                    // A building is kept when the centroid of its geometry lies strictly inside
                    // the BBOX, whatever selection_method holds. The new layer takes name, style
                    // and colour through the source layer's getters.
                    BuildingLayer layer = (BuildingLayer)obj;
                    List buildings = layer.getBuildings();
                    
                    List<Building> demBuildings = new ArrayList<Building>();
                    
                    
                    for(int i=0;i<buildings.size();i++)
                    {
                        Building building = (Building)buildings.get(i);

                        Point centroid = building.getGeom().getCentroid();

    	                Coordinate centr_coord = centroid.getCoordinate();
    	                
                        if(centr_coord.x > w3ds.getBbox().getMinx() && centr_coord.x < w3ds.getBbox().getMaxx() && centr_coord.y > w3ds.getBbox().getMiny() && centr_coord.y < w3ds.getBbox().getMaxy())
                        {
                            demBuildings.add(building);
                        }
                    }
                    
                    BuildingLayer newLayer = new BuildingLayer(layer.getName(),demBuildings,layer.description,layer.getDefaultStyle(),layer.getColor(),layer.bbox,layer.crs);
                    demandedLayers.add(newLayer);
                    
                }
                
               // This runs on every pass, so after the last pass the stored list holds the copies
               // of all handled layers. The loop keeps using the iterator obtained from the list
               // read before the first pass.
               w3ds.setLayers(demandedLayers);                
            }
        }
    }

    /**
     * gets vrml-geometries within certain extend (bbox)
     * 
     * @param bbox demanded extend
     * @return Map with name and VrmlGeometry
     */
    private Map getVrmlGeomsWithinBbox(Bbox bbox)
    {
        // A model is kept only when its whole BBOX lies inside the requested one, edges included,
        // so partly overlapping models are left out. Results are keyed by model name, so of two
        // models with the same name only the one visited last remains. A null BBOX gives an empty
        // map.
        Map<String,VrmlGeometry> vrmls = new HashMap<String,VrmlGeometry>();
        Bbox demBbox = bbox;
        
        if(bbox != null)
        {
            Iterator i = getPossibleVrmlGeoms().values().iterator();
            
            while(i.hasNext())
            {
                VrmlGeometry vrmlgeom = (VrmlGeometry)i.next();
                
                Bbox vrmlBbox = vrmlgeom.getBbox();
                
                if(vrmlBbox.minx >= demBbox.minx && vrmlBbox.miny >= demBbox.miny && vrmlBbox.maxx <= demBbox.maxx && vrmlBbox.maxy <= demBbox.maxy)
                {
                    vrmls.put(vrmlgeom.getName(),vrmlgeom);
                }
            }
                
            return vrmls;
        }
        else
        {
            return vrmls;
        }
    }
    
    /**
     * Places the camera relative to the POI. Angles are converted from degrees, and the horizontal
     * offset points along yaw, measured from +y toward +x. The camera is raised by
     * sin(pitch)*distance. Example: POI (0,0,0), yaw 90, pitch 30 and distance 100 give deltah 50
     * and horizontal 86.6, so the POC is (86.6,0,50).
     */
    private void calculatePoc()
    {
        double yaw = getW3ds().getYaw();
        double pitch = getW3ds().getPitch();
        double distance = getW3ds().getDistance();
        
        double yawRad = 0.0;
        double pitchRad = 0.0;
        double distanceHoriz = 0.0;
        double deltah = 0.0;
        
        yawRad = (yaw * Math.PI) / 180;
        pitchRad = (pitch * Math.PI) / 180;
        
        deltah = Math.sin(pitchRad)*distance;
        distanceHoriz = Math.cos(pitchRad)*distance;
        
        double x = getW3ds().getPoi().x  + ((distanceHoriz)*Math.sin(yawRad));
        double y = getW3ds().getPoi().y + ((distanceHoriz)*Math.cos(yawRad));
        double z = getW3ds().getPoi().z + deltah;
        
        Point3d poc = new Point3d(x,y,z);
        
        getW3ds().setPoc(poc);
    }
    
    /**
     * Walks from the POC along the reversed yaw and lowers the height, the inverse of
     * calculatePoc. Example: POC (86.6,0,50), yaw 90, pitch 30 and distance 100 turn yaw into 270
     * and give a POI of (0,0,0) up to rounding.
     */
    public void calculatePoi()
    {
        double yaw = getW3ds().getYaw();
        double pitch = getW3ds().getPitch();
        double distance = getW3ds().getDistance();
        
        double yawRad = 0.0;
        double pitchRad = 0.0;
        double distanceHoriz = 0.0;
        double deltah = 0.0;
        
        // warschon records that 180 was already added, so the second test cannot subtract it
        // again. Yaw 30 becomes 210 and yaw 200 becomes 20, each turned exactly once.
        int warschon = 0;

        // Blickrichtung umkehren (um 180 Grad drehen)
        if(yaw < 180)
        {
        	yaw += 180;
        	warschon = 1;
        }
        if(yaw >= 180 && warschon != 1)
        {
        	yaw -= 180;
        }
        
        yawRad = (yaw * Math.PI) / 180;
        pitchRad = (pitch * Math.PI) / 180;
        
        deltah = Math.sin(pitchRad)*distance;
        distanceHoriz = Math.cos(pitchRad)*distance;
        
        // The camera looks down at the POI by pitch, so the POI lies deltah below the POC.
        double x = getW3ds().getPoc().x  + ((distanceHoriz)*Math.sin(yawRad));
        double y = getW3ds().getPoc().y + ((distanceHoriz)*Math.cos(yawRad));
        double z = getW3ds().getPoc().z - deltah;
        
        Point3d poi = new Point3d(x,y,z);
        
        getW3ds().setPoi(poi);
    }
    
    public void calculateDistance()
    {
        double dist = 0.0;
        
        dist = Math.sqrt(Math.pow((getW3ds().getPoi().x - getW3ds().getPoc().x),2) + Math.pow((getW3ds().getPoi().y - getW3ds().getPoc().y),2) + Math.pow((getW3ds().getPoi().z - getW3ds().getPoc().z),2));
        
        getW3ds().setDistance(dist);
    }
    
    /**
     * Heading from POC to POI in radians, measured from +y toward +x and mapped into the range 0
     * to 2π. Example: dx=1 and dy=-1 give π+atan(-1) = 3π/4, while dx=-1 and dy=1 give 2π−π/4 =
     * 7π/4.
     */
    public void calculateYaw()
    {
        double yaw = 0.0;
        double dx = 0.0;
        double dy = 0.0;
        
        dx = getW3ds().getPoi().x - getW3ds().getPoc().x;
        dy = getW3ds().getPoi().y - getW3ds().getPoc().y;

        if(dx > 0 && dy > 0)
        {
            yaw = Math.atan(dx/dy);
        }
        else if(dx > 0 && dy < 0)
        {
            yaw = Math.PI+Math.atan(dx/dy);
        }
        else if(dx < 0 && dy < 0)
        {
            yaw = Math.PI+Math.atan(dx/dy);
        }
        else if(dx < 0 && dy > 0)
        {
            yaw = 2*Math.PI+Math.atan(dx/dy);
        }
        else if(dx == 0 && dy > 0)
        {
            yaw = 0;
        }
        else if(dx > 0 && dy == 0)
        {
            // When dy is 0, dx/dy is +Infinity and atan returns π/2, so a heading straight along
            // +x gives π/2.
            yaw = Math.atan(dx/dy);
        }
        else if(dx == 0 && dy < 0)
        {
            // dx/dy is 0 here, so the result is exactly π, a heading straight along -y.
            yaw = Math.PI + Math.atan(dx/dy);
        }
        else if(dx < 0 && dy == 0)
        {
            // dx/dy is -Infinity, so the result is 2π−π/2 = 3π/2, a heading straight along -x.
            yaw = 2*Math.PI + Math.atan(dx/dy);
        }
        
        // When POI and POC share x and y, no branch matches and yaw is stored as 0.
        getW3ds().setYaw(yaw);
    }


	public HttpServletRequest getRequest()
	{
		return request;
	}

	public void setRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	public List getPossibleLayers()
	{
		return possibleLayers;
	}

	public void setPossibleLayers(List possibleLayers)
	{
		this.possibleLayers = possibleLayers;
	}

	public List getPossibleStyles()
	{
		return possibleStyles;
	}

	public void setPossibleStyles(List possibleStyles)
	{
		this.possibleStyles = possibleStyles;
	}

	/**
	 * Returns the parsed request, including the values derived from the camera geometry and the
	 * area-filtered layers.
	 */
	public W3DS getW3ds()
	{
		return w3ds;
	}

	public void setW3ds(W3DS w3ds)
	{
		this.w3ds = w3ds;
	}

	/**
	 * Holds one XML report per rejected value, in the order the parameters were enumerated. It
	 * stays empty when no check added a report.
	 */
	public List<StringBuffer> getErrorList()
	{
		return errorList;
	}

	/**
	 * Replacing the list does not re-run any check. Reports added afterwards go to the new list.
	 */
	public void setErrorList(List<StringBuffer> errorList)
	{
		this.errorList = errorList;
	}

	/**
	 * Empty unless a Landmarks layer was requested, in which case the constructor fills it once
	 * from the parsed BBOX.
	 */
	public Map getNeededVrmlGeoms()
	{
		return neededVrmlGeoms;
	}

	public void setNeededVrmlGeoms(Map neededVrmlGeoms)
	{
		this.neededVrmlGeoms = neededVrmlGeoms;
	}

	public Map getPossibleVrmlGeoms()
	{
		return possibleVrmlGeoms;
	}

	public void setPossibleVrmlGeoms(Map possibleVrmlGeoms)
	{
		this.possibleVrmlGeoms = possibleVrmlGeoms;
	}

	/**
	 * True whenever a POC parameter was present, even if it failed to parse.
	 */
	public boolean isPocIsGiven()
	{
		return pocIsGiven;
	}

	public void setPocIsGiven(boolean pocIsGiven)
	{
		this.pocIsGiven = pocIsGiven;
	}

	/**
	 * True whenever a POI parameter was present, even if it failed to parse.
	 */
	public boolean isPoiIsGiven()
	{
		return poiIsGiven;
	}

	public void setPoiIsGiven(boolean poiIsGiven)
	{
		this.poiIsGiven = poiIsGiven;
	}
}
