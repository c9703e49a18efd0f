/*
 * Times a single classification lookup. main opens a PostgreSQL-backed data controller and blocks
 * until ENTER is pressed. It then measures only the getClassification call with a Stopwatch and
 * prints the elapsed milliseconds. If no controller is obtained, the trace is printed and nothing
 * is timed.
 */
package com.teltavo.example.datacontroller;

import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.encrypt.DigestUtil;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;

public class RetrieveFactorRiskModelExample {

	public static final String DEFAULT_USER_NAME = "teltavo";
	public static final String DEFAULT_PASSWORD = new DigestUtil().scrambleString("teltavo");

	public static void main(String[] args) throws Exception {
		DataSourceProperties dsp = new DataSourceProperties(DEFAULT_USER_NAME, DEFAULT_USER_NAME, "jdbc:postgresql://localhost:5432/teltavo_coso", "org.postgresql.Driver");
		IDataController dc = null;
	    try {
	    	dc = DirectDataControllerFactory.getInstance(dsp, DEFAULT_USER_NAME, DEFAULT_PASSWORD);
	    } catch (Throwable e) {
	      e.printStackTrace();
	    }

	    if (dc != null) {

	    	String name = "US2TeltavoMH.Industry Classification";
	    	LocalDate date = LocalDate.parse("2008-07-15");

	    	// The wait ends before the stopwatch starts, so it is not counted in the elapsed time.
	    	pressEnterToContinue();

		    Stopwatch watch = Stopwatch.createStarted();

			dc.getClassification("US2TeltavoMH.Industry Classification", date);
			watch.stop();
			long millis = watch.elapsed(TimeUnit.MILLISECONDS);
			System.out.println("elapsed " + millis);

	    }
	}

	private static void pressEnterToContinue() throws IOException {
		System.out.println("Press ENTER to continue: ");
		// Reads one byte; on a line-buffered console it returns once ENTER is pressed, and any
		// further characters stay unread.
		System.in.read();
	}
}
