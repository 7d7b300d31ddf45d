package com.bradavan.ar.geo;

import android.location.Location;

/**
 * Point of interest. Identity, equality and hashing are decided only by id.
 */
public class GeoElement 
{
	private Location geoLocation;		//The latitude and longitude of the geoObject
	private double distance;
	private String id;
	private String name;	
	private GeoElementVisibility visibilityParam;
	
	public GeoElement(Location geoLocation, String id, String name){
		this.geoLocation = geoLocation;
		this.id = id;
		this.name = name;
		this.visibilityParam = GeoElementVisibility.ON_ALL;
	}
	
	public GeoElement(Location geoLocation, String id, String name, GeoElementVisibility geoElemVisibility){
		this.geoLocation = geoLocation;
		this.id = id;
		this.name = name;
		this.visibilityParam = geoElemVisibility;
	}
	
	@Override
	public boolean equals(Object obj) {

	    if(obj == null)
	        return false;
	    // Subclasses compare equal to a GeoElement with the same id.
	    if(!GeoElement.class.isAssignableFrom(obj.getClass()))
	        return false;

	    final GeoElement other = (GeoElement) obj;

	    // A null id throws here and in hashCode.
	    if(this.id.equals(other.id))
	        return true;

	    return false;
	}
	
	@Override
	public int hashCode() 
	{
	    return this.id.hashCode();
	}

	/**
	 * @return the geoLocation
	 */
	public Location getGeoLocation() {
		return geoLocation;
	}

	/**
	 * @param geoLocation the geoLocation to set
	 */
	public void setGeoLocation(Location geoLocation) {
		this.geoLocation = geoLocation;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the visibilityParam
	 */
	public GeoElementVisibility getVisibilityParam() {
		return visibilityParam;
	}

	/**
	 * @param visibilityParam the visibilityParam to set
	 */
	public void setVisibilityParam(GeoElementVisibility visibilityParam) {
		this.visibilityParam = visibilityParam;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
}
