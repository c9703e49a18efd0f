/*
 * When a portfolio, benchmark or factor risk model changes on some dates, moves the restart date
 * of the analysis tasks tied to it back to the earliest affected date. Each public entry point
 * checks its arguments, wraps a single date in a sorted set, fetches the related tasks from
 * TaskManager and funnels into one shared update loop. For every analysis task the new date comes
 * from the task's start date, its current restart date and the latest day with saved period
 * results on its latest TaskInstance. Changed tasks are saved together in one call.
 */
package com.teltavo.datacontroller.internal.manager.helper;

import com.teltavo.datacontroller.internal.manager.TaskInstanceManager;
import com.teltavo.datacontroller.internal.manager.TaskManager;
import com.teltavo.model.task.AnalyticsRestartDateType;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.utils.DateHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

public class AnalysisTaskHook implements IAnalysisTaskHook {

    @Inject
    private TaskManager taskManager;

    @Inject
    private TaskInstanceManager taskInstanceManager;

    @Override
    public void updateDependentAnalysisTasksForPortfolio(String portfolioName, LocalDate portfolioDate) {
        // checkArgument throws IllegalArgumentException, not NullPointerException, for a null name
        // or date; the same holds for every public method here.
        Preconditions.checkArgument(portfolioName != null, "Portfolio name cannot be null");
        Preconditions.checkArgument(portfolioDate != null, "Portfolio date cannot be null");
        updateAnalysisTasksDependingOnPortfolio(portfolioName, portfolioDate);
    }

    @Override
    public void updateDependentAnalysisTasksForBenchmark(String benchmarkName, LocalDate benchmarkDate) {
        Preconditions.checkArgument(benchmarkName != null, "Benchmark name cannot be null");
        Preconditions.checkArgument(benchmarkDate != null, "Benchmark date cannot be null");
        updateAnalysisTasksDependingOnBenchmak(benchmarkName, benchmarkDate);
    }

    @Override
    public void updateDependentAnalysisTasksForPortfolio(String portfolioName, SortedSet<LocalDate> portfolioDates) {
        Preconditions.checkArgument(portfolioName != null, "Portfolio name cannot be null");
        Preconditions.checkArgument(portfolioDates != null, "Portfolio dates cannot be null");
        updateAnalysisTasksDependingOnPortfolio(portfolioName, portfolioDates);
    }

    @Override
    public void updateDependentAnalysisTasksForBenchmark(String benchmarkName, SortedSet<LocalDate> benchmarkDates) {
        Preconditions.checkArgument(benchmarkName != null, "Benchmark name cannot be null");
        Preconditions.checkArgument(benchmarkDates != null, "Benchmark dates cannot be null");
        updateAnalysisTasksDependingOnBenchmak(benchmarkName, benchmarkDates);
    }

    @Override
    public void updateDependentAnalysisTasksForFactorRiskModel(String factorRiskModelName, LocalDate factorRiskModelDate) {
        Preconditions.checkArgument(factorRiskModelName != null, "Factor risk model name cannot be null");
        Preconditions.checkArgument(factorRiskModelDate != null, "Factor risk model dates cannot be null");
        updateAnalysisTasksDependingOnFactorRiskModel(factorRiskModelName, factorRiskModelDate);
    }

    /**
     * Risk model tasks are looked up through getTasksRelatedToRiskModel, while portfolio and
     * benchmark changes both look up tasks by name through getTasksForParams.
     */
    private void updateAnalysisTasksDependingOnFactorRiskModel(String factorRiskModelName, LocalDate factorRiskModelDate) {
        SortedSet<LocalDate> dates = Sets.newTreeSet();
        dates.add(factorRiskModelDate);
        SortedSet<Task> tasks = taskManager.getTasksRelatedToRiskModel(factorRiskModelName);
        updateDependentAnalysisTasks(tasks, dates);
    }

    private void updateAnalysisTasksDependingOnPortfolio(String portfolioName, LocalDate portfolioDate) {
        SortedSet<LocalDate> dates = Sets.newTreeSet();
        dates.add(portfolioDate);
        updateAnalysisTasksDependingOnPortfolio(portfolioName, dates);
    }

    private void updateAnalysisTasksDependingOnPortfolio(String portfolioName, SortedSet<LocalDate> portfolioDates) {
        SortedSet<Task> tasks = taskManager.getTasksForParams(portfolioName);
        updateDependentAnalysisTasks(tasks, portfolioDates);
    }

    private void updateAnalysisTasksDependingOnBenchmak(String benchmarkName, LocalDate benchmarkDate) {
        SortedSet<LocalDate> dates = Sets.newTreeSet();
        dates.add(benchmarkDate);
        updateAnalysisTasksDependingOnBenchmak(benchmarkName, dates);
    }

    private void updateAnalysisTasksDependingOnBenchmak(String benchmarkName, SortedSet<LocalDate> benchmarkDates) {
        SortedSet<Task> tasks = taskManager.getTasksForParams(benchmarkName);
        updateDependentAnalysisTasks(tasks, benchmarkDates);
    }

    private void updateDependentAnalysisTasks(SortedSet<Task> tasks, SortedSet<LocalDate> entityDates) {
        // Returns before touching any task when there is no changed date or no task, so the
        // helpers below can rely on a non-empty date set.
        if (entityDates.isEmpty() || tasks.isEmpty()) {
            return;
        }
        Set<Task> tasksToBeUpdated = Sets.newHashSet();
        for (Task task : tasks) {
            // Tasks that are not analysis tasks are skipped; an analysis task is modified in
            // memory only when getNewRestartDate returns a date.
            if (task.isAnalysisTask()) {
                LocalDate rsltRestartDate = getNewRestartDate(entityDates, task);
                if (rsltRestartDate != null) {
                    // The task switches to restart FROM the new date, written in
                    // DateHelper.TELTAVO_LOCALDATE_FORMAT.
                    task.updateTaskParamRestartDateType(AnalyticsRestartDateType.FROM.getName());
                    task.updateTaskParamRestartDateData(rsltRestartDate.toString(DateHelper.TELTAVO_LOCALDATE_FORMAT));
                    tasksToBeUpdated.add(task);
                }
            }
        }

        if (!tasksToBeUpdated.isEmpty()) {
            // All changed tasks go out in one saveSetAnonymously call, which is skipped when
            // nothing changed.
            taskManager.saveSetAnonymously(tasksToBeUpdated);
        }
    }

    @Nullable
    private LocalDate getNewRestartDate(SortedSet<LocalDate> entityDates, Task task) {
        String restartDateType = task.getTaskParamRestartDateType();
        // A task whose restart type equals FROM_START_DATE, ignoring case, never gets a new
        // restart date; a null type does not match and is processed.
        if (!AnalyticsRestartDateType.FROM_START_DATE.getName().equalsIgnoreCase(restartDateType)) {
            LocalDate startDate = task.getTaskParamStartDate() == null ? null : LocalDate.parse(task.getTaskParamStartDate());
            LocalDate firstChangedDateAfterStartDate = getFirstChangedDateAfterStartDate(entityDates, startDate);
            // No changed date on or after the task's start date means the change does not reach
            // the task, and null is returned.
            if (firstChangedDateAfterStartDate != null) {
                LocalDate latestDateWithSavedPeriodResults = getTaskParamLatestDateWithSavedPeriodResults(task);
                String restartDateData = task.getTaskParamRestartDateData();
                LocalDate currentRestartDate = Strings.isNullOrEmpty(restartDateData) ? null : LocalDate.parse(restartDateData);
                return resolveNewRestartDate(firstChangedDateAfterStartDate, currentRestartDate, latestDateWithSavedPeriodResults);
            }
        }
        return null;
    }

    private LocalDate resolveNewRestartDate(LocalDate firstChangedDateAfterStartDate, LocalDate currentRestartDate, LocalDate latestDateWithSavedPeriodResults) {
        // Example with day numbers: a change on day 10 with the current restart on day 8 or 10
        // gives null, as the task already restarts early enough. A current restart on day 20, or
        // none, with saved results up to day 15 gives day 10. Saved results only up to day 5, or
        // none at all, give null, as no saved results reach day 10.
        if (currentRestartDate != null && (currentRestartDate.isBefore(firstChangedDateAfterStartDate) || currentRestartDate.equals(firstChangedDateAfterStartDate))) {
            return null;
        }
        if (latestDateWithSavedPeriodResults != null && !latestDateWithSavedPeriodResults.isBefore(firstChangedDateAfterStartDate)) {
            return firstChangedDateAfterStartDate;
        }
        return null;
    }

    @Nullable
    private LocalDate getTaskParamLatestDateWithSavedPeriodResults(Task task) {
        // Reads the latest TaskInstance; with no instance or no recorded day the result is null,
        // which resolveNewRestartDate treats as no saved results.
        TaskInstance ti = taskInstanceManager.getLatestAnonymously(task);
        if (ti != null) {
            String latestDayWithSavedPeriodResults = ti.getTaskParamLatestDayWithSavedPeriodResults();
            if (latestDayWithSavedPeriodResults != null) {
                return LocalDate.parse(latestDayWithSavedPeriodResults);
            }
        }
        return null;
    }

    @Nullable
    private LocalDate getFirstChangedDateAfterStartDate(SortedSet<LocalDate> entityDates, LocalDate startDate) {
        // With no start date the earliest changed date is used; first() cannot fail here because
        // updateDependentAnalysisTasks already returned on an empty set.
        if (startDate == null) {
            return entityDates.first();
        }
        // The set iterates in ascending order, so the first date on or after the start date is the
        // earliest such date; for example, a start on day 5 with changes on days 3, 7 and 9
        // returns day 7.
        for (LocalDate date : entityDates) {
            if (startDate.isBefore(date) || startDate.equals(date)) {
                return date;
            }
        }
        return null;
    }

}
