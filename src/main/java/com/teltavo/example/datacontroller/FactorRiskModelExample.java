/*
 * Round-trips a small sample factor risk model through one PostgreSQL database. The constructor
 * opens the data controller. main builds a model named test_model dated today, saves it with no
 * encryption, fetches the headers for test_model over a today-to-today range and loads the full
 * model for each header. It then loads the same model again directly by name and date.
 * createFactorRiskModel combines one specific-risk attribute and three exposure attributes, each
 * over the same three assets, with a 3 by 3 covariance matrix and a USD currency.
 */
package com.teltavo.example.datacontroller;

import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.ModelType;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.encrypt.DigestUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

public class FactorRiskModelExample {

  private static final String DB_URL = "jdbc:postgresql://localhost:5432/axiomadbmanager_trunk_junit";
  public static final String DEFAULT_USER_NAME = "teltavo";
  public static final String DEFAULT_PASSWORD = "teltavo";
  public static final String DEFAULT_ENCODED_PASSWORD = new DigestUtil()
      .scrambleString(DEFAULT_PASSWORD);

  /**
   * Set only in the constructor; main reads it directly because it belongs to the same class.
   */
  private IDataController dataController;
  
  public FactorRiskModelExample() {
    DataSourceProperties dsp = new DataSourceProperties(DEFAULT_USER_NAME, DEFAULT_USER_NAME,
    		DB_URL, "org.postgresql.Driver");
    // On failure the trace is printed and the example stops with the cause attached.
    try {
      dataController = DirectDataControllerFactory.getInstance(dsp, DEFAULT_USER_NAME,
          DEFAULT_ENCODED_PASSWORD);
    } catch (Throwable e) {
      e.printStackTrace();
      throw new IllegalStateException("Could not create the data controller", e);
    }
  }

  public static void main(String[] args) {
    System.out.println("FactorRiskModelExample");
    System.out.println("----------------------");
    FactorRiskModelExample frme = new FactorRiskModelExample();
    LocalDate date = new LocalDate(); // today
    FactorRiskModel inputRiskModel = frme.createFactorRiskModel("test_model", date); // create dummy riskModel to use in test
    frme.dataController.saveFactorRiskModel(inputRiskModel, EncryptionType.NONE); // save for later retrieval

    // Both range ends are today's date, taken again at this call rather than reusing date.
    Set<FactorRiskModel> headers = frme.dataController.getFactorRiskModelHeaders("test_model", new LocalDate(), new LocalDate());
    // An empty result prints only "no results found", and no full model is loaded in this branch.
    if (!headers.isEmpty()) {
      System.out.println("found " + headers.size());
      for (FactorRiskModel header : headers) {
        System.out.println("FactorRiskModel header retrieved - " + header.getName() + " " + header.getDate());
        // Each header is passed back to the controller to load its complete model.
        FactorRiskModel full = frme.dataController.getFactorRiskModel(header);
        System.out.println("FactorRiskModel full retrieved - " + full);
      }
    } else {
      System.out.println("no results found");
    }
    // Fetches the same model by name and date instead of through a header.
    FactorRiskModel full = frme.dataController.getFactorRiskModel("test_model", new LocalDate());
    System.out.println("FactorRiskModel full retrieved directly with name/date - " + full.getName() + " " + full.getDate());
  }

  /**
   * Every attribute is named modelName plus a suffix and carries the given date, so for test_model
   * the exposures are test_model.factor1 to test_model.factor3.
   */
  private FactorRiskModel createFactorRiskModel(String modelName, LocalDate date) {
    Attribute<Double> specificRisk = Attribute.getInstance(modelName + ".sprisk", "desc", date,
        UnitType.NUMBER, Double.class);
    // Specific risk is tagged SPECIFIC_RISK, while the three factors below are tagged EXPOSURE.
    specificRisk.addTag(Tag.SPECIFIC_RISK);
    // The same three assets (IBM, CSCO, GOOG) appear in every attribute, each with its own value.
    specificRisk.put(AssetFactory.getSimpleAsset("IBM"), 10d);
    specificRisk.put(AssetFactory.getSimpleAsset("CSCO"), 20d);
    specificRisk.put(AssetFactory.getSimpleAsset("GOOG"), 30d);

    Attribute<Double> factor1 = Attribute.getInstance(modelName + ".factor1", "desc", date,
        UnitType.NUMBER, Double.class);
    factor1.addTag(Tag.EXPOSURE);
    factor1.put(AssetFactory.getSimpleAsset("IBM"), 0.13d);
    factor1.put(AssetFactory.getSimpleAsset("CSCO"), 0.23d);
    factor1.put(AssetFactory.getSimpleAsset("GOOG"), 0.33d);

    Attribute<Double> factor2 = Attribute.getInstance(modelName + ".factor2", "desc", date,
        UnitType.NUMBER, Double.class);
    factor2.addTag(Tag.EXPOSURE);
    factor2.put(AssetFactory.getSimpleAsset("IBM"), 0.15d);
    factor2.put(AssetFactory.getSimpleAsset("CSCO"), 0.25d);
    factor2.put(AssetFactory.getSimpleAsset("GOOG"), 0.35d);

    Attribute<Double> factor3 = Attribute.getInstance(modelName + ".factor3", "desc", date,
        UnitType.NUMBER, Double.class);
    factor3.addTag(Tag.EXPOSURE);
    factor3.put(AssetFactory.getSimpleAsset("IBM"), 0.17d);
    factor3.put(AssetFactory.getSimpleAsset("CSCO"), 0.27d);
    factor3.put(AssetFactory.getSimpleAsset("GOOG"), 0.37d);

    // Three exposures, matching the 3 by 3 size of the covariance matrix below.
    List<Attribute<Double>> exposures = new ArrayList<Attribute<Double>>();
    exposures.add(factor1);
    exposures.add(factor2);
    exposures.add(factor3);

    // A symmetric matrix with a zero diagonal: (0,1) and (1,0) are 0.5, (0,2) and (2,0) are 0.75,
    // and (1,2) and (2,1) are 1.
    RealMatrix covariances = new Array2DRowRealMatrix(new double[][] { { 0d, .5d, .75d }, { .5d, 0d, 1d },
        { .75, 1d, 0d } });

    // Passes null for the argument after the currency and ModelType.TELTAVO as the type.
    FactorRiskModel frm = new FactorRiskModel(modelName, "description", date, specificRisk,
        exposures, covariances, new Currency("USD", "desc"), null, ModelType.TELTAVO);

    return frm;
  }

}
