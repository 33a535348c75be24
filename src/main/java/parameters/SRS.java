/*
 * Holds a spatial reference system as a namespace plus a numeric identifier. Until the setters
 * run, these are an empty namespace and identifier 0.
 */
package parameters;

/*
 * Class for a spatial reference system, e.g. EPSG:4326
 */
public class SRS {

	private String namespace = "";
	private int identifier = 0;

	public SRS(){
	}

	public String getNamespace() {
		return namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	public int getIdentifier() {
		return identifier;
	}
	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}
}
