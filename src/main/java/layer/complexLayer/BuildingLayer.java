/*
 * Holds one named layer of building objects together with its default style, colour, bounding box
 * and reference system. The list reference is stored as passed, not copied, and setBuildings can
 * swap it later.
 */
package layer.complexLayer;

import java.util.List;

import javax.vecmath.Color3f;

import layer.Layer;

import parameters.Bbox;

/**
 * saves a layer of buildings (geometry.Building)
 */
public class BuildingLayer extends Layer{

	private List buildings;
	private Color3f color;

	/**
	 * Only buildings and color are declared here; name, description, defaultStyle, bbox and crs
	 * are fields inherited from Layer.
	 */
	public BuildingLayer(String name, List buildings, String description, String defaultStyle, Color3f color, Bbox bbox, String crs){

		this.name = name;
		this.buildings = buildings;
		this.description = description;
		this.defaultStyle = defaultStyle;
		this.color = color;
		this.bbox = bbox;
		this.crs = crs;
	}

	public List getBuildings() {
		return buildings;
	}

	public void setBuildings(List buildings) {
		this.buildings = buildings;
	}

	public String getName() {
		return name;
	}

	public String getDefaultStyle() {
		return defaultStyle;
	}

	public Color3f getColor() {
		return color;
	}
}
