package com.teltavo.datacontroller.internal.authentication;

/**
 *
 * Wraps the LDAP url and search base.
 */
public class LDAPProperties {
    /**
     * Name under which the LDAP authentication manager is bound.
     *
     */
    public static final String LDAP = "ldap";
	private final String url;
	private final String searchBase;
	
	public LDAPProperties(String ldapUrl, String searchBase) {
		this.url = ldapUrl;
		this.searchBase = searchBase;
	}

	public String getUrl() {
		return url;
	}

	public String getSearchBase() {
		return searchBase;
	}

	public String getConnectionUrl() {
		
		StringBuilder urlString = new StringBuilder();
		if ( url != null ) {
			urlString.append(url);
		}
		
		if ( searchBase != null ) {
			urlString.append("/").append(searchBase);
		}

		return urlString.toString();
	}
}
