/*
 * Prints a table of asset identifier values for one date. main finds the names of attributes
 * tagged ASSET_IDENTIFIER, loads those attributes for 2007-01-03 and collects every asset that
 * appears in any of them. It then prints one numbered line per asset, listing each attribute's
 * name and its value for that asset.
 */
package com.teltavo.example.datacontroller;

import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.utils.DataSourceProperties;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDate;

public class RetrieveAttributesExample {

	public static final String DEFAULT_USER_NAME = "teltavo";
	public static final String DEFAULT_PASSWORD = new com.teltavo.utils.encrypt.DigestUtil().scrambleString("teltavo");

	public static void main(String[] args) {
		DataSourceProperties dsp = new DataSourceProperties(DEFAULT_USER_NAME, DEFAULT_USER_NAME,
				"jdbc:postgresql://localhost:5432/axiomadbmanager_trunk_junit", "org.postgresql.Driver");
		IDataController dc = null;
	    try {
	      dc = DirectDataControllerFactory.getInstance(dsp, DEFAULT_USER_NAME,
	          DEFAULT_PASSWORD);
	    } catch (Throwable e) {
	      e.printStackTrace();
	    }
	    
	    if (dc != null) {
	    	LocalDate date = new LocalDate("2007-01-03");
	    	Set<String> attrNames = dc.getAttributeNamesForTag(Tag.ASSET_IDENTIFIER);
	    	System.out.println(attrNames);
	    	
	    	Set<Asset> assets = new HashSet<Asset>();
	    	Set<Attribute<?>> attrs = dc.getAttributes(attrNames, date);
	    	for (Attribute<?> attr : attrs) {
	    		// Taking the union lists each asset once, even when several attributes hold it.
	    		assets.addAll(attr.getAssets());
	    	}
	    	
	    	// Numbering starts at 1; HashSet iteration order decides which asset gets which
	    	// number, so the numbering can differ between runs.
	    	int line = 1;
	    	for (Asset asset : assets) {
	    		System.out.print(String.format("%d %s %s ", line, date, asset.getSymbol()));
	    		for (Attribute<?> attr : attrs) {
	    			// Each pair is printed single-quoted, as in 'name' 'value', using whatever get
	    			// returns for that asset.
	    			System.out.print(String.format("'%s' '%s' ", attr.getName(), attr.get(asset)));
	    		}
	    		System.out.println();
	    		line++;
	    	}
	    }
  }

}
