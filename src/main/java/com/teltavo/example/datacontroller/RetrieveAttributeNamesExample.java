/*
 * Sets one portfolio's access model so that it keeps its current owner but becomes owner-only.
 * main opens a PostgreSQL-backed data controller and reads the portfolio's current access model.
 * It builds a new model from that owner, with null as the second argument and
 * PermissionType.OWNER_ONLY, and saves it under the same portfolio name. If no controller is
 * obtained, the trace is printed and nothing is changed.
 */
package com.teltavo.example.datacontroller;

import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.utils.DataSourceProperties;

public class RetrieveAttributeNamesExample {

  private static final String DEFAULT_USER_NAME = "teltavo";
  private static final String DEFAULT_PASSWORD = DigestUtilHelper.scrambleString("teltavo");

  private static final String DB_URL = "jdbc:postgresql://localhost:5432/teltavo_coso";
  private static final String DB_DRIVER = "org.postgresql.Driver";

  public static void main(String[] args) {
    DataSourceProperties dsp = new DataSourceProperties(DEFAULT_USER_NAME, DEFAULT_USER_NAME, DB_URL, DB_DRIVER);

    String userName = "otro";
    IDataController dc = null;
    try {
      dc = DirectDataControllerFactory.getInstance(dsp, DEFAULT_USER_NAME, DEFAULT_PASSWORD);
    } catch (Throwable e) {
      e.printStackTrace();
    }

    if (dc != null) {
      String groupName = "group1";
      String portfolioName = "15153second";
      AccessModel accessModel = dc.getPortfolioAccessModel("15153second");
      // Only the owner is carried over from the model that was read.
      AccessModel newAccessModel = new AccessModel(accessModel.getOwner(), null, PermissionType.OWNER_ONLY);
      dc.savePortfolioAccessModel("15153second", newAccessModel);
    }
  }
}
