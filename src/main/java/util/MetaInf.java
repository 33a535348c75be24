/*
 * Plain holder of the service metadata: title, description, keywords, a contact block with postal
 * address, and three lists of format strings. Scalar values come in through setters. The four
 * lists have no setters and start empty, so callers fill them by adding to the list a getter
 * returns. Nothing here checks or links the values; each getter hands back exactly what was last
 * set, or null for a string never set.
 */
package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata about this server, read from the configuration file and written into the capabilities.
 */
public class MetaInf {

	private String serviceName;
	private String title;
	private String description;
	/**
	 * Created with the object and never replaced. The sample capabilities test expects its
	 * contents in order: W3DS, VRML, 3D city model.
	 */
	private List keywords = new ArrayList();
	private String contactPerson;
	private String contactOrganisation;
	private String contactPosition;
	private String addressType;
	private String address;
	private String city;
	private String stateOrProvince;
	/**
	 * Kept as an int, so it reaches the output in plain decimal form; the sample configuration
	 * gives 12345.
	 */
	private int postCode;
	private String country;
	private String contactVoiceTelephone;
	private String contactElectronicMailAddress;
	/**
	 * These three lists are also created once and filled only through their getters. The
	 * capabilities test reads one format from each of the GetCapabilities, GetScene and Exception
	 * sections.
	 */
	private List capFormats = new ArrayList();
	private List sceFormats = new ArrayList();
	private List expFormats = new ArrayList();

	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Returns the live list, not a copy, so anything a caller adds or removes changes this
	 * object's keywords.
	 */
	public List getKeywords() {
		return keywords;
	}
	public String getContactPerson() {
		return contactPerson;
	}
	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}
	public String getContactOrganisation() {
		return contactOrganisation;
	}
	public void setContactOrganisation(String contactOrganisation) {
		this.contactOrganisation = contactOrganisation;
	}
	public String getContactPosition() {
		return contactPosition;
	}
	public void setContactPosition(String contactPosition) {
		this.contactPosition = contactPosition;
	}
	public String getAddressType() {
		return addressType;
	}
	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getStateOrProvince() {
		return stateOrProvince;
	}
	public void setStateOrProvince(String stateOrProvince) {
		this.stateOrProvince = stateOrProvince;
	}
	public int getPostCode() {
		return postCode;
	}
	public void setPostCode(int postCode) {
		this.postCode = postCode;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getContactVoiceTelephone() {
		return contactVoiceTelephone;
	}
	public void setContactVoiceTelephone(String contactVoiceTelephone) {
		this.contactVoiceTelephone = contactVoiceTelephone;
	}
	public String getContactElectronicMailAddress() {
		return contactElectronicMailAddress;
	}
	public void setContactElectronicMailAddress(String contactElectronicMailAddress) {
		this.contactElectronicMailAddress = contactElectronicMailAddress;
	}
	/**
	 * Like getKeywords, returns the live list so a reader can fill it. The same holds for the two
	 * getters below.
	 */
	public List getCapFormats() {
		return capFormats;
	}
	public List getSceFormats() {
		return sceFormats;
	}
	public List getExpFormats() {
		return expFormats;
	}
}
