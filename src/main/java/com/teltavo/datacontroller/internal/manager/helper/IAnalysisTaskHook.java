package com.teltavo.datacontroller.internal.manager.helper;

import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * In AnalysisTaskHook, null names or dates throw IllegalArgumentException, and a single date
 * behaves like a one-element set. A dependent analysis task's restart date moves back to the first
 * changed date on or after its start date. This happens only when that task's saved period results
 * reach that date and its current restart date is unset or later.
 */
public interface IAnalysisTaskHook {

    /**
     * Updates the restart date of all analysis tasks that depend on the portfolio
     *
     * @param portfolioName the name of the updated portfolio,
     * @param portfolioDate the effective date of the updated portfolio
     */
    void updateDependentAnalysisTasksForPortfolio(String portfolioName, LocalDate portfolioDate);

    /**
     * Updates the restart date of all analysis tasks that depend on the portfolio
     *
     * @param portfolioName the name of the updated portfolio,
     * @param portfolioDates the effective dates of the updated portfolio
     */
    void updateDependentAnalysisTasksForPortfolio(String portfolioName, SortedSet<LocalDate> portfolioDates);

    /**
     * Updates the restart date of all analysis tasks that depend on the benchmark
     *
     * @param benchmarkName the name of the updated benchmark
     * @param benchmarkDate the effective date of the updated benchmark
     */
    void updateDependentAnalysisTasksForBenchmark(String benchmarkName, LocalDate benchmarkDate);

    /**
     * Updates the restart date of all analysis tasks that depend on the benchmark
     *
     * @param benchmarkName the name of the updated benchmark
     * @param benchmarkDates the effective dates of the updated benchmark
     */
    void updateDependentAnalysisTasksForBenchmark(String benchmarkName, SortedSet<LocalDate> benchmarkDates);

    /**
     * Updates the restart date of all analysis tasks that depend on the factor risk model
     *
     * @param factorRiskModelName the name of the updated factorRiskModel
     * @param factorRiskModelDate the effective date of the updated factorRiskModel
     */
    void updateDependentAnalysisTasksForFactorRiskModel(String factorRiskModelName, LocalDate factorRiskModelDate);
}
