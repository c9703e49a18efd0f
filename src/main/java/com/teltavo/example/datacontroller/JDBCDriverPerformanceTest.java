/*
 * Times one pass of reads through a data controller configured from a properties file. main passes
 * the file name to the constructor, which builds DataSourceProperties from that file and opens the
 * controller. doReadDataBase then times three reads in sequence with System.nanoTime: the
 * earliest-dated model for each factor risk model name, every attribute on one fixed date, and the
 * GICS classification on another fixed date. The fetched data is discarded, so only the total
 * elapsed time is printed.
 */
package com.teltavo.example.datacontroller;

import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.encrypt.DigestUtil;
import com.teltavo.utils.exception.ValidationException;

import java.io.IOException;
import java.util.SortedSet;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 *
 * Measures how long it takes to read data from a datastore.
 *
 */
public final class JDBCDriverPerformanceTest {

	  /** Logger for this class. */
	  public static final Logger LOG = Logger.getLogger(JDBCDriverPerformanceTest.class);

	  public static final String DEFAULT_USER_NAME = "teltavo";
	  public static final String DEFAULT_PASSWORD = "teltavo";
	  public static final String DEFAULT_ENCODED_PASSWORD = new DigestUtil().scrambleString(DEFAULT_PASSWORD);


	  private final IDataController dataControllerSource;
	  /**
	   * Static, yet reassigned by each getdsp call, so it holds the properties most recently
	   * built.
	   */
	  private static DataSourceProperties dsp;

	  private JDBCDriverPerformanceTest(String source) throws ConfigurationException, ValidationException, IOException {
		  dataControllerSource = getDataController(DEFAULT_USER_NAME, DEFAULT_ENCODED_PASSWORD, source);
	  }

	  public static void main(String[] args) throws ConfigurationException, ValidationException, IOException {
		  // A bare file name; PropertiesConfiguration decides where it is loaded from.
		  final String sourceDB = "db.testsetup.jdbcperformancetest.properties";

		  final JDBCDriverPerformanceTest jDBCDriverPerformanceTest = new JDBCDriverPerformanceTest(sourceDB);
		  jDBCDriverPerformanceTest.doReadDataBase();
	  }

	  private void doReadDataBase() {
		  System.out.println("-----------------------");
		  System.out.println("-----Starting to read the data------------------");

		  long startTime = System.nanoTime();
		  this.readFactorRiskModels();
		  this.readAttribute();
		  this.readClassifications();
		  // Taken after all three reads, so the figure covers them together; an exception in any
		  // read skips the timing output.
		  long endTime   = System.nanoTime();
		  System.out.println("-----Completed------------------");


		  long elapsedTime = endTime - startTime;
		  // Nanoseconds to seconds: 2,500,000,000 ns prints 2.5.
		  double seconds = (double)elapsedTime / 1000000000.0;

		  System.out.println("Time taken to read (in seconds):" + seconds);
	  }
	  private void readFactorRiskModels() {
		  SortedSet<String> names = this.dataControllerSource.getFactorRiskModelNames();
		  for (String name : names) {
			  final SortedSet<LocalDate> allDates = this.dataControllerSource.getFactorRiskModelDates(name, null, null);
			  // first() is the earliest date in the sorted set; a name with no dates would make it
			  // throw NoSuchElementException.
			  this.dataControllerSource.getFactorRiskModel(name, allDates.first());
		  }
	  }
	  private void readAttribute(){
		  final LocalDate date = new LocalDate(2005, 1, 20);
		  SortedSet<String> allAttributeNames = this.dataControllerSource.getAttributeNames();
		  // All names are requested in one batched call, and the result is not kept.
		  this.dataControllerSource.getAttributes(allAttributeNames, date);
	  }
	  private void readClassifications(){
		  final LocalDate date = new LocalDate(2010, 12, 9);
		  this.dataControllerSource.getClassification("GICS", date);
	  }

	  private IDataController getDataController(String username, String password, String propertiesFilePath) throws ValidationException, ConfigurationException {
		  // Reads the properties file again on each call through getdsp.
		  return DirectDataControllerFactory.getInstance(getdsp(propertiesFilePath), username, password);
	  }
	  DataSourceProperties getdsp(String propertiesFilePath) throws ConfigurationException{
		  Configuration config = new PropertiesConfiguration(propertiesFilePath);
		  dsp = DataSourceProperties.buildFromConfiguration(config);
		  return dsp;
	  }
}
