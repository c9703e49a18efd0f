/*
 * Clones one stored import task into a numbered batch of tasks that differ only in their file
 * path, then saves the batch. main gets a data controller from the factory and reads the template
 * task MCI-001. It prints that task's key/value entries, then builds tasks 002 through 069 by
 * copying all of the template's entries and replacing filePaths, and saves them in one call. A
 * separate helper times a callable over repeated runs and prints the count, max, min, average and
 * one bar per run.
 */
package com.teltavo.example.datacontroller;

import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskType;
import com.teltavo.utils.DataSourceProperties;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class DeleteMeExample {
	private static final String DEFAULT_USER_NAME = "teltavo";
	private static final String DEFAULT_PASSWORD = DigestUtilHelper.scrambleString("teltavo");

	private static final String DB_URL = "jdbc:sqlserver://localhost:1433;database=history";
	private static final String DB_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	/**
	 * Assigned only in main; it stays null if the factory call fails, and that decides both
	 * whether tasks are built and the exit status.
	 */
	private static IDataController dc;

	public static void main(String[] args) throws Exception {
		DataSourceProperties dsp = new DataSourceProperties(DEFAULT_USER_NAME, DEFAULT_USER_NAME, DB_URL, DB_DRIVER);

		dc = null;
		// Any Throwable, Errors included, is printed and swallowed, so execution continues with dc
		// still null.
		try {
			dc = DirectDataControllerFactory.getInstance(dsp, DEFAULT_USER_NAME, DEFAULT_PASSWORD);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (dc != null) {
			// The lookup passes a Task holding only an identifier and a type; the returned task
			// supplies the entries that every clone copies.
			Task task = dc.getTask(new Task("teltavo.MCI-001", TaskType.IMPORT_COMPOSITE_DATA));

			for (Map.Entry<String, String> entry : task.getAll().entries()) {
				System.out.println(entry.getKey() + " " + entry.getValue());
			}

			// Tasks that are equal by Task's equals/hashCode are kept only once.
			HashSet<Task> tareas = Sets.newHashSet();
			
			// The "%03d" format pads to three digits, so i = 7 gives "teltavo.MCI-007" and
			// "MCI-007.csv".
			for (int i = 2; i < 70; i++) {
				// The range 2 to 69 skips 001, the template's own identifier, and yields 68 tasks.
				Task t = new Task(String.format("teltavo.MCI-%03d", i), TaskType.IMPORT_COMPOSITE_DATA);
				// putAll runs before replace, so replace acts on the filePaths entry just copied
				// from the template.
				t.putAll(task.getAll());
				t.replace("filePaths", String.format("D:\\Vendor\\Axioma\\UAT_MCI\\MCI-%03d.csv", i));
				tareas.add(t);
			}
			
			// The set is saved only after all 68 clones have been built.
			dc.saveTaskSet(tareas);
		}

		// Exits with status 0 only if a controller was obtained, otherwise with status 1.
		System.exit(dc != null ? 0 : 1);
	}

	/**
	 * Runs the given input 5 times, collecting time statistics
	 *
	 */
	private static void profilier(Callable<Integer> callable, String methodName) throws Exception {
	    List<Long> times = Lists.newArrayList();
	    Integer elementsCount = 0; 
	    int iteration = 5;
		for (int i = 0; i < iteration; i++) {
		    // A new stopwatch for each run, so each time covers exactly one call.
		    Stopwatch sw = Stopwatch.createStarted();
			// Each run overwrites the count, so only the last call's count is printed.
			elementsCount = callable.call();
		    long elapsed = sw.stop().elapsed(TimeUnit.MILLISECONDS);
		    times.add(elapsed);
		}
		System.out.println("-- " + methodName + " --");
		System.out.println("Elements count: " + elementsCount);
		// getAsLong cannot throw here because iteration is 5 and the list is never empty; with
		// iteration set to 0 these calls would throw NoSuchElementException.
		System.out.println("Max:" + times.stream().mapToLong(a -> a).max().getAsLong());
		long minTime = times.stream().mapToLong(a -> a).min().getAsLong();
		System.out.println("Min:" + minTime);
        System.out.println("Average of " + iteration + " : " + times.stream().mapToLong(a -> a).average().getAsDouble());
		// One row per run, with one square for each millisecond above the fastest run; times 12,
		// 15 and 12 give rows of 0, 3 and 0 squares.
		for (Long time : times) {
			for (int i = 0; i < (time - minTime); i++) {
				System.out.print("\u25a1");
			}
			System.out.println();
		}
	}
}
