/*
 * Holds a country's name, the URL of its emblem and the local path where the emblem is stored, and
 * can be serialized with standard Java serialization.
 */
package uk.co.zenvovik.premierleague.model;

import java.io.Serializable;

public class Country implements Serializable{
	private String name;
	private String amblemURL;
	private String amblemURLPath;

	public Country () {

	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAmblemURL() {
		return amblemURL;
	}

	public void setAmblemURL(String amblemURL) {
		this.amblemURL = amblemURL;
	}

	public String getAmblemURLPath() {
		return amblemURLPath;
	}

	public void setAmblemURLPath(String amblemURLPath) {
		this.amblemURLPath = amblemURLPath;
	}


}
