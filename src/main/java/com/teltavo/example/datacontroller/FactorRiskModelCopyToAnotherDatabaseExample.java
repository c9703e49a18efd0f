/*
 * Copies factor risk models from one database to another, together with two related factor
 * attributes for each model date. The constructor opens a data controller for each URL, and main
 * builds it with two fixed local PostgreSQL URLs and then runs copyAllModels. For each model name
 * in the source, up to MAX_DATES dates are taken in the order of the source's sorted date set.
 * Each date is copied by reading the model for that name and date, saving it to the target, then
 * copying the name.Return and name.Cumulative Returns attributes for the same date.
 */
package com.teltavo.example.datacontroller;

import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.encrypt.DigestUtil;

import java.util.SortedSet;

import org.joda.time.LocalDate;

public class FactorRiskModelCopyToAnotherDatabaseExample {

  /**
   * Caps the dates copied per model: a model with 25 dates has only the first 10 of its sorted set
   * copied, one with 3 dates has all 3.
   */
  private static final int MAX_DATES = 10;
	
  private static final String DB1_URL = "jdbc:postgresql://localhost:5432/testdb_trunk_junit";
  private static final String DB2_URL = "jdbc:postgresql://localhost:5432/axiomadbmanager_trunk_junit";
  public static final String DEFAULT_USER_NAME = "teltavo";
  public static final String DEFAULT_PASSWORD = "teltavo";
  public static final String DEFAULT_ENCODED_PASSWORD = new DigestUtil().scrambleString(DEFAULT_PASSWORD);

	/**
	 * The source controller; this class only reads from it.
	 */
	private final IDataController dataController1;
	/**
	 * The target controller; this class only writes to it.
	 */
	private final IDataController dataController2;
	
	public FactorRiskModelCopyToAnotherDatabaseExample(String fromUrl, String toUrl) {
		this.dataController1 = this.getDataController(fromUrl);
		this.dataController2 = this.getDataController(toUrl);
	}
	
	/**
	 * Any factory failure, Errors included, is printed and rethrown as an unchecked exception, so
	 * construction fails instead of holding a null controller.
	 */
	private IDataController getDataController(String url) {
		DataSourceProperties dsp = new DataSourceProperties(DEFAULT_USER_NAME, DEFAULT_USER_NAME, url, "org.postgresql.Driver");
		IDataController dc = null;
		try {
      dc = DirectDataControllerFactory.getInstance(dsp, DEFAULT_USER_NAME, DEFAULT_ENCODED_PASSWORD);
		} catch (Throwable e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
		return dc;
	}

	public static void main(String[] args) {
    System.out.println("FactorRiskModel Copy To");
    System.out.println("-----------------------");
    FactorRiskModelCopyToAnotherDatabaseExample frme = new FactorRiskModelCopyToAnotherDatabaseExample(DB1_URL, DB2_URL);
    frme.copyAllModels();
    
  }

  private void copyAllModels() {
  	SortedSet<String> names = this.dataController1.getFactorRiskModelNames();
  	for (String name : names) {
  		this.copyModel(name);
  	}
  }
  
  private void copyModel(String name) {
  	SortedSet<LocalDate> dates = this.dataController1.getFactorRiskModelDates(name, null, null);
  	int i = 0;
  	for (LocalDate date : dates) {
  		this.copyModel(name, date);
  		// The pre-increment counts the date just copied, so the loop stops right after the tenth
  		// copy.
  		if (++i == MAX_DATES) {
  			break;
  		}
  	}
  }
  private void copyModel(String name, LocalDate date) {
  	System.out.println("Copying model " + name + " for date " + date + "...");
  	
  	FactorRiskModel model = this.dataController1.getFactorRiskModel(name, date);
  	// The copy is saved to the target with EncryptionType.HIDE_VALUE.
  	this.dataController2.saveFactorRiskModel(model, EncryptionType.HIDE_VALUE);
  	
  	System.out.println("Done copying model " + name + " for date " + date + "!");
  	
  	// Attribute names are the model name, a dot and a suffix: model M gives M.Return and
  	// M.Cumulative Returns. Both are copied only after the model itself has been saved.
  	this.copyFactorAttribute(name + "." + "Return", date);
  	this.copyFactorAttribute(name + "." + "Cumulative Returns", date);
  }
  private void copyFactorAttribute(String name, LocalDate date) {
  	System.out.println("Copying factor attribute " + name + " for date " + date + "...");
  	
  	FactorAttribute factorAttribute = this.dataController1.getFactorAttribute(name, date);
  	// The attribute read from the source is passed unchanged to the target.
  	this.dataController2.saveFactorAttribute(factorAttribute);
  	
  	System.out.println("Done copying factor attribute " + name + " for date " + date + "!");
  }
}
