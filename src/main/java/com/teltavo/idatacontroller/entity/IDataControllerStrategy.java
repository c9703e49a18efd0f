/*
 * Declares the storage and access-control contract for strategies. A Strategy is stored whole or
 * through its parts: options, local universe, objectives, objective terms, the values of terms
 * inside an objective, and constraints. Each part has getters, savers and deleters found by
 * strategy name plus a part name. Sharing goes through an AccessModel, with per-user read and
 * write checks and visibility listings.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.strategy.Constraint;
import com.teltavo.model.strategy.LocalUniverse;
import com.teltavo.model.strategy.Objective;
import com.teltavo.model.strategy.ObjectiveTerm;
import com.teltavo.model.strategy.ObjectiveTermValue;
import com.teltavo.model.strategy.Strategy;
import com.teltavo.model.strategy.StrategyOptions;

import java.util.Set;
import java.util.SortedSet;

public interface IDataControllerStrategy extends IDataControllerContextAware {

    Strategy getStrategy(String strategyName);

    SortedSet<Strategy> getAllStrategies();

    StrategyOptions getStrategyOptions(String strategyName);

    LocalUniverse getStrategyLocalUniverse(String strategyName);

    SortedSet<Objective> getObjectives(String strategyName);

    SortedSet<ObjectiveTerm> getObjectiveTerms(String strategyName);

    /**
     * Returns ObjectiveTermValue rather than ObjectiveTerm and needs both the strategy name and
     * the objective name, since these entries are addressed within one objective of the strategy.
     */
    SortedSet<ObjectiveTermValue> getObjectiveTermsInObjective(String strategyName, String objectiveName);

    Objective getObjective(String strategyName, String objectiveName);

    ObjectiveTerm getObjectiveTerm(String strategyName, String objectiveTermName);

    ObjectiveTermValue getObjectiveTermInObjective(String strategyName, String objectiveName, String objectiveTermName);

    Constraint getConstraint(String strategyName, String constraintName);

    SortedSet<Constraint> getConstraints(String strategyName);

    void saveStrategy(Strategy strategy);

    void saveStrategySet(Set<Strategy> strategies);

    void saveStrategyOptions(String strategyName, StrategyOptions strategyOptions);

    void saveStrategyLocalUniverse(String strategyName, LocalUniverse localUniverse);

    /**
     * The savers for objectives, terms and constraints take a SortedSet, so the elements need an
     * ordering, and elements that compare equal under it collapse into one before the call.
     */
    void saveObjectives(String strategyName, SortedSet<Objective> objectives);

    void saveObjectiveTerms(String strategyName, SortedSet<ObjectiveTerm> objectiveTerms);

    void saveObjectiveTermsToObjective(String strategyName, String objectiveName, SortedSet<ObjectiveTermValue> objectiveTermValues);

    void saveConstraints(String strategyName, SortedSet<Constraint> constraints);

    void deleteStrategy(String strategyName);

    void deleteStrategySet(Set<String> strategyNames);

    /**
     * Deletes come in single and bulk forms for objectives, objective terms, terms within an
     * objective, and constraints, each scoped by strategy name.
     */
    void deleteObjective(String strategyName, String objectiveName);

    void deleteObjectiveTerm(String strategyName, String objectiveTermName);

    void deleteObjectiveTermFromObjective(String strategyName, String objectiveName, String objectiveTermName);

    void deleteObjectives(String strategyName);

    void deleteObjectiveTerms(String strategyName);

    void deleteObjectiveTermsFromObjective(String strategyName, String objectiveName);

    void deleteConstraint(String strategyName, String constraintName);

    void deleteConstraints(String strategyName);

    Boolean userCanWriteStrategy(String name);

    Boolean userCanReadStrategy(String name);

    SortedSet<String> getStrategiesVisibleToUser(String userName);

    SortedSet<String> getStrategiesVisibleToGroup(String groupName);

    /**
     * The parameter is named sharingModel but has type AccessModel, the same type that
     * getStrategyAccessModel returns.
     */
    void saveStrategyAccessModel(String strategyName, AccessModel sharingModel);

    AccessModel getStrategyAccessModel(String strategyName);

    Boolean userCanWriteStrategyAccessModel(String strategyName);

    Boolean strategyExists(String strategyName);

    /**
     * Takes the Strategy object and the new name, unlike the other rename methods in this package,
     * which take old and new name strings.
     */
    void renameStrategy(Strategy strategy, String newStgName);

    SortedSet<String> getStrategyNames();

    SortedSet<String> getConstraintNamesInStrategy(String strategyName);

    SortedSet<String> getObjectiveNamesInStrategy(String strategyName);

    SortedSet<String> getObjectiveTermNamesInStrategy(String strategyName);
}
