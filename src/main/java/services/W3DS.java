/*
 * Holds the parameters of one scene-service request as mutable fields with getters and setters,
 * pre-filled with defaults. setBbox is the one setter with a side effect: it also builds a JTS
 * geometry covering the box, which getEnvelopeGeo returns. That geometry stays null until setBbox
 * is called, because the default bbox field does not build it. Object-valued setters keep the
 * caller's reference, so later changes to that object show through here.
 */
package services;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import parameters.Bbox;
import parameters.SRS;
import parameters.SpezTime;

public class W3DS {
	
	//mandatory parameters
	private String version = "";
	/**
	 * The servlet reads this and compares it case-insensitively with GetCapabilities and GetScene.
	 */
	private String req = ""; //GetCapabilities or GetScene
	private String service = "";
	private SRS srs = new SRS();
	private Point3d poi = new Point3d();
	
	//optional parameters
	private double pitch = 0.0;
	private double yaw = 0.0;
	private double roll = 0.0;
	private double distance = 5.0;
	private Point3d poc = new Point3d();
	private double aov = 0;
	
	private Bbox bbox = new Bbox();
	/**
	 * Null until setBbox runs; it is built once from the Bbox passed there and is not updated if
	 * that Bbox is later changed through its own setters.
	 */
	private Geometry envelope_geo;
	
	private List layers = new ArrayList();
	private List styles = new ArrayList();
	private String format = "";
	private SpezTime time = new SpezTime();
	private String exceptions = "text/xml";
	private Point3d translate = new Point3d();
	
	/**
	 * Both stay null until set; no default background is supplied.
	 */
	private Color3f bgcolor;
	private URL bgimage;
	
	public W3DS(){
	}

	public double getAov() {
		return aov;
	}

	public void setAov(double aov) {
		this.aov = aov;
	}

	public Bbox getBbox() {
		return bbox;
	}

	public void setBbox(Bbox bbox) {
		this.bbox = bbox;
		
		//create the envelope geometry of the bounding-box
		Envelope envelope = new Envelope(bbox.minx, bbox.maxx, bbox.miny, bbox.maxy);
		GeometryFactory fact = new GeometryFactory();
		// toGeometry yields a rectangular polygon, but a point when width and height are both zero
		// and a line when only one of them is zero.
		envelope_geo = fact.toGeometry(envelope);
	}

	public Geometry getEnvelopeGeo() {
		return envelope_geo;
	}
	
	public Color3f getBgcolor() {
		return bgcolor;
	}

	public void setBgcolor(Color3f bgcolor) {
		this.bgcolor = bgcolor;
	}

	public URL getBgimage() {
		return bgimage;
	}

	public void setBgimage(URL bgimage) {
		this.bgimage = bgimage;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getExceptions() {
		return exceptions;
	}

	public void setExceptions(String exceptions) {
		this.exceptions = exceptions;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public double getPitch() {
		return pitch;
	}

	public void setPitch(double pitch) {
		this.pitch = pitch;
	}

	public Point3d getPoc() {
		return poc;
	}

	public void setPoc(Point3d poc) {
		this.poc = poc;
	}

	public Point3d getPoi() {
		return poi;
	}

	public void setPoi(Point3d poi) {
		this.poi = poi;
	}

	public String getReq() {
		return req;
	}

	public void setReq(String req) {
		this.req = req;
	}

	public double getRoll() {
		return roll;
	}

	public void setRoll(double roll) {
		this.roll = roll;
	}

	public SRS getSrs() {
		return srs;
	}

	public void setSrs(SRS srs) {
		this.srs = srs;
	}

	public List getStyles() {
		return styles;
	}

	public void setStyles(List styles) {
		this.styles = styles;
	}

	public SpezTime getTime() {
		return time;
	}

	public void setTime(SpezTime time) {
		this.time = time;
	}

	public Point3d getTranslate() {
		return translate;
	}

	public void setTranslate(Point3d translate) {
		this.translate = translate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public double getYaw() {
		return yaw;
	}

	public void setYaw(double yaw) {
		this.yaw = yaw;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public List getLayers() {
		return layers;
	}

	public void setLayers(List layers) {
		this.layers = layers;
	}

}
