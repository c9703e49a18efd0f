package com.teltavo.example.datacontroller;

import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.PeriodAssetData;
import com.teltavo.model.task.PeriodEntityData;
import com.teltavo.model.task.PeriodSummaryData;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskInstanceResult;
import com.teltavo.model.task.TaskType;
import com.teltavo.utils.DataSourceProperties;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;

/**
 * Command-line example that connects to a local PostgreSQL database and prints the stored results
 * of every visible attribute-import task.
 */
public class TaskResultsExample {

	public static final String DEFAULT_USER_NAME = "example_user";
	public static final String DEFAULT_PASSWORD = "<password>";

	private static final String DRIVER = "org.postgresql.Driver";
	private static final String DB1_URL = "jdbc:postgresql://localhost:5432/example_today";

	private final IDataController dataController;

	public TaskResultsExample(String fromUrl) {

		dataController = getDataController(fromUrl);
	}

	private IDataController getDataController(String url) {

		DataSourceProperties dsp = new DataSourceProperties(DEFAULT_USER_NAME,
				DEFAULT_PASSWORD,
				url,
				DRIVER);

		// Any failure from the factory, checked or not, is rethrown unchecked so the constructor
		// needs no throws clause; the stack trace is printed first.
		try {
			IDataController dc = DirectDataControllerFactory.getInstance(dsp, DEFAULT_USER_NAME, DEFAULT_PASSWORD);
			return dc;
		} catch(Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	public static void main(String[] args) {
		System.out.println("TaskResults!!!!");
		System.out.println("---------------");

		TaskResultsExample frme = new TaskResultsExample(DB1_URL);
		frme.getAllTaskResults();

	}

	private void getAllTaskResults() {

		// Only tasks of this type are processed; add types here to widen the output.
		Set<? extends ITaskType> types = Sets.newHashSet(TaskType.IMPORT_ATTRIBUTE_DATA);

		SortedSet<Task> tasks = dataController.getTasksVisibleToUser(DEFAULT_USER_NAME);

		// Every task visible to the user is fetched, then filtered on the client side by type.
		for (Task task : tasks) {
			if(types.contains(task.getType())) {
				processTask(task);
			}
		}

	}


	private void processTask(Task task) {

		SortedSet<TaskInstance> taskInstances = dataController.getTaskInstances(task, false);

		// For each instance the result, then its asset, entity and summary data are printed in
		// this order; each call queries independently.
		for(TaskInstance taskInstance : taskInstances) {
			getTaskInstanceResult(taskInstance);
			getTaskInstancePeriodAssetData(taskInstance);
			getTaskInstancePeriodEntityData(taskInstance);
			getTaskInstancePeriodSummaryData(taskInstance);
		}

	}


	private void getTaskInstanceResult(TaskInstance taskInstance) {

		// Now get the TaskInstanceResult
		TaskInstanceResult taskInstanceResult = dataController.getTaskInstanceResult(taskInstance);
		// A null result means nothing is stored for this instance, and nothing is printed.
		if(taskInstanceResult != null) {
			System.out.println(taskInstanceResult);
		}
	}


	private void getTaskInstancePeriodEntityData(TaskInstance taskInstance) {

		String entityName = null;
		Collection<PeriodEntityData> result = dataController.getTaskInstanceResultEntityData(
				taskInstance,
				// Start time of the data; may be null.
				null,
				// End time of the data; may be null.
				null,
				// Entity name to filter on; null for no filtering.
				entityName,
				// To reduce the amount of data returned to the client.
				-1);

		// Nothing is printed for a null or empty collection, so instances without entity data
		// produce no output.
		if((result != null)
				&& !result.isEmpty()) {
			System.out.println(result);
		}
	}

	private void getTaskInstancePeriodAssetData(TaskInstance taskInstance) {

		Asset asset = null;
		Collection<PeriodAssetData> result = dataController.getTaskInstanceResultAssetData(
				taskInstance,
				// Start time of the data; may be null.
				null,
				// End time of the data; may be null.
				null,
				// Asset to filter on; null for no filtering.
				asset);

		if((result != null)
				&& !result.isEmpty()) {
			System.out.println(result);
		}
	}


	private void getTaskInstancePeriodSummaryData(TaskInstance taskInstance) {

		Collection<PeriodSummaryData> result = dataController.getTaskInstanceResultSummaryData(
				taskInstance,
				// Start time of the data; may be null.
				null,
				// End time of the data; may be null.
				null,
				// To reduce the amount of data returned to the client.
				-1);

		if((result != null)
				&& !result.isEmpty()) {
			System.out.println(result);
		}
	}
}
