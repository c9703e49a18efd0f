/*
 * Exposes a strategy and its parts through one controller: options, local universe, objectives,
 * objective terms, term values placed inside objectives, constraints and access models. Most
 * methods check their arguments with Guava Preconditions and then delegate to StrategyManager or
 * AccessModelManager. They pass along the credentials taken from getContext(). A rejected argument
 * throws before any manager is called. The two injected managers are the only state held here, and
 * getAllStrategies is the only method that reshapes a result rather than returning it as received.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.AccessModelManager;
import com.teltavo.datacontroller.internal.manager.StrategyManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerStrategy;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.strategy.Constraint;
import com.teltavo.model.strategy.LocalUniverse;
import com.teltavo.model.strategy.Objective;
import com.teltavo.model.strategy.ObjectiveTerm;
import com.teltavo.model.strategy.ObjectiveTermValue;
import com.teltavo.model.strategy.Strategy;
import com.teltavo.model.strategy.StrategyOptions;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@Transactional
public class DataControllerStrategy extends AbstractDataController implements IDataControllerStrategy {

   /**
    * Handles every strategy, objective, objective-term and constraint call in this class; it is
    * set by field injection, so an instance created with new has it null.
    */
   @Inject
   private StrategyManager strategyManager;
   
   /**
    * Used only by the three access-model methods; no strategy data goes through it.
    */
   @Inject
   private AccessModelManager accessModelManager;

   @Override
   public Strategy getStrategy(String strategyName) {
      // isNotBlank rejects null, "" and whitespace alike: a name of "  " throws
      // IllegalArgumentException with this message and the manager is never reached. Most
      // name-taking methods below open with this same guard.
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      // The lookup sends the caller's full credentials object, whereas getAllStrategies sends only
      // the user name.
      return strategyManager.get(strategyName, getContext().getUserCredentials());
   }

   @Override
   public SortedSet<Strategy> getAllStrategies() {
      // Only the caller's user name is passed, so the query is keyed on ownership rather than on
      // the credentials object the other methods send.
      Collection<Strategy> foundStrategies = strategyManager.getStrategiesByOwner(getContext().getUserCredentials().getUsername());
      // Copying into a TreeSet orders the result by Strategy's natural ordering, so Strategy must
      // be Comparable. Two strategies that compare as equal collapse into one entry, and an empty
      // collection gives an empty set.
      NavigableSet<Strategy> navigableGroups = new TreeSet<Strategy>();
      navigableGroups.addAll(foundStrategies);
      // The returned set is a new TreeSet, so adding or removing entries in it does not change the
      // collection the manager returned.
      return navigableGroups;
   }

   @Override
   public StrategyOptions getStrategyOptions(String strategyName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      // Options are fetched on their own by strategy name rather than read off a Strategy object.
      return strategyManager.getStrategyOptions(strategyName, getContext().getUserCredentials());
   }

   @Override
   public LocalUniverse getStrategyLocalUniverse(String strategyName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      return strategyManager.getStrategyLocalUniverse(strategyName, getContext().getUserCredentials());
   }

   @Override
   public SortedSet<Objective> getObjectives(String strategyName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      // Objectives and objective terms are separate collections of a strategy; this returns only
      // the objectives, already as a sorted set from the manager.
      return strategyManager.getObjectives(strategyName, getContext().getUserCredentials());
   }

   @Override
   public SortedSet<ObjectiveTerm> getObjectiveTerms(String strategyName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      return strategyManager.getObjectiveTerms(strategyName, getContext().getUserCredentials());
   }

   /**
    * Terms are defined per strategy and their values are attached per objective, so this needs
    * both names and returns ObjectiveTermValue rather than ObjectiveTerm.
    */
   @Override
   public SortedSet<ObjectiveTermValue> getObjectiveTermsInObjective(String strategyName, String objectiveName) {
      // The strategy name is checked first, so when both names are blank the error reported is the
      // strategy-name one.
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveName),
            "The Objective Name cannot be null or empty.");

      return strategyManager.getObjectiveTermsInObjective(strategyName, objectiveName, getContext().getUserCredentials());
   }

   @Override
   public Objective getObjective(String strategyName, String objectiveName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveName),
            "The Objective Name cannot be null or empty.");
      // Fetches one objective by the pair of names; the objective name alone is not enough to
      // locate it.
      return strategyManager.getObjective(strategyName, objectiveName, getContext().getUserCredentials());
   }

   @Override
   public ObjectiveTerm getObjectiveTerm(String strategyName, String objectiveTermName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveTermName),
            "The Objective Term Name cannot be null or empty.");

      // An objective term is looked up within its strategy, not within an objective;
      // getObjectiveTermInObjective is the per-objective variant.
      return strategyManager.getObjectiveTerm(strategyName, objectiveTermName, getContext().getUserCredentials());

   }

   @Override
   public ObjectiveTermValue getObjectiveTermInObjective(String strategyName, String objectiveName,
         String objectiveTermName) {
      // The three names are checked in the order strategy, objective, term, and the first blank
      // one decides the message.
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveName),
            "The Objective Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveTermName),
            "The Objective Term Name cannot be null or empty.");

      return strategyManager.getObjectiveTermInObjective(strategyName, objectiveName, objectiveTermName,
            getContext().getUserCredentials());
   }

   @Override
   public Constraint getConstraint(String strategyName, String constraintName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(constraintName),
            "The Constraint Name cannot be null or empty.");
      // Constraints are addressed by strategy name plus constraint name, in the same way as
      // objectives.
      return strategyManager.getConstraint(strategyName, constraintName, getContext().getUserCredentials());
   }

   @Override
   public SortedSet<Constraint> getConstraints(String strategyName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      return strategyManager.getConstraints(strategyName, getContext().getUserCredentials());
   }

   @Override
   public void saveStrategy(Strategy strategy) {
      // Only the null reference is checked here; the strategy's own contents, including its name,
      // are left to the manager.
      Preconditions.checkNotNull(strategy, "The Strategy cannot be null.");
      strategyManager.save(strategy, getContext().getUserCredentials());
   }

   @Override
   public void saveStrategySet(Set<Strategy> strategies) {
      // Only the set reference is checked, so an empty set passes through to the manager.
      Preconditions.checkNotNull(strategies, "The Strategy cannot be null.");
      strategyManager.saveSet(strategies, getContext().getUserCredentials());

   }

   @Override
   public void saveStrategyOptions(String strategyName, StrategyOptions strategyOptions) {
      // The options carry no strategy name of their own here; they are saved against the name
      // given in the first argument.
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkNotNull(strategyOptions, "Strategy Options cannot be null.");
      strategyManager.saveStrategyOptions(strategyName, strategyOptions, getContext().getUserCredentials());
   }

   @Override
   public void saveStrategyLocalUniverse(String strategyName, LocalUniverse localUniverse) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkNotNull(localUniverse, "Local Universe cannot be null.");
      strategyManager.saveStrategyLocalUniverse(strategyName, localUniverse, getContext().getUserCredentials());
   }

   @Override
   public void saveObjectives(String strategyName, SortedSet<Objective> objectives) {
      // The strategy name is checked before the set, so a blank name and a null set together
      // report the name error.
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkNotNull(objectives, "The set of objectives to save cannot be null.");
      strategyManager.saveObjectives(strategyName, objectives, getContext().getUserCredentials());
   }

   @Override
   public void saveObjectiveTerms(String strategyName, SortedSet<ObjectiveTerm> objectiveTerms) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      // The set type is SortedSet, so the order in which terms reach the manager is the set's own
      // ordering.
      Preconditions.checkNotNull(objectiveTerms, "The set of objective terms to save cannot be null.");
      strategyManager.saveObjectiveTerms(strategyName, objectiveTerms, getContext().getUserCredentials());
   }

   @Override
   public void saveObjectiveTermsToObjective(String strategyName, String objectiveName,
         SortedSet<ObjectiveTermValue> objectiveTermValues) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveName),
            "The Objective Name cannot be null or empty.");
      // The values are checked after both names; all three must pass before the manager saves
      // anything.
      Preconditions.checkNotNull(objectiveTermValues, "The set of objective term values to save cannot be null.");
      strategyManager.saveObjectiveTermsToObjective(strategyName, objectiveName, objectiveTermValues,
            getContext().getUserCredentials());
   }

   @Override
   public void saveConstraints(String strategyName, SortedSet<Constraint> constraints) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkNotNull(constraints, "The set of constraints to save cannot be null.");
      // The whole constraint set is handed over in one call together with the credentials.
      strategyManager.saveConstraints(strategyName, constraints, getContext().getUserCredentials());
   }

   @Override
   public void deleteStrategy(String strategyName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      // Deletion is by name with the caller's credentials, the same pairing the reads use.
      strategyManager.delete(strategyName, getContext().getUserCredentials());
   }

   @Override
   public void deleteStrategySet(Set<String> strategyNames) {
      // Only the set reference is checked; the names inside it go to the manager as given.
      Preconditions.checkNotNull(strategyNames, "The Strategy Name cannot be null.");
      strategyManager.deleteSet(strategyNames, getContext().getUserCredentials());
   }

   @Override
   public void deleteObjective(String strategyName, String objectiveName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveName),
            "The Objective Name cannot be null or empty.");
      // Removes one objective, selected by the pair of names.
      strategyManager.deleteObjective(strategyName, objectiveName, getContext().getUserCredentials());
   }

   @Override
   public void deleteObjectiveTerm(String strategyName, String objectiveTermName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveTermName),
            "The Objective Term Name cannot be null or empty.");
      // Removes a term at strategy level; deleteObjectiveTermFromObjective handles the
      // per-objective value.
      strategyManager.deleteObjectiveTerm(strategyName, objectiveTermName, getContext().getUserCredentials());
   }

   @Override
   public void deleteObjectiveTermFromObjective(String strategyName, String objectiveName, String objectiveTermName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveName),
            "The Objective Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveTermName),
            "The Objective Term Name cannot be null or empty.");
      // Needs all three names because a term value belongs to a given objective within a given
      // strategy.
      strategyManager.deleteObjectiveTermFromObjective(strategyName, objectiveName, objectiveTermName,
            getContext().getUserCredentials());
   }

   @Override
   public void deleteObjectives(String strategyName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      // Takes only the strategy name, with no objective selector, so the manager receives the
      // whole strategy as the scope.
      strategyManager.deleteObjectives(strategyName, getContext().getUserCredentials());
   }

   @Override
   public void deleteObjectiveTerms(String strategyName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      // Like deleteObjectives, it takes only the strategy name and passes no term selector.
      strategyManager.deleteObjectiveTerms(strategyName, getContext().getUserCredentials());
   }

   @Override
   public void deleteObjectiveTermsFromObjective(String strategyName, String objectiveName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(objectiveName),
            "The Objective Name cannot be null or empty.");
      // Differs from the singular form by omitting the term name, so the manager receives the
      // objective as the whole scope.
      strategyManager.deleteObjectiveTermsFromObjective(strategyName, objectiveName, getContext().getUserCredentials());
   }

   @Override
   public void deleteConstraint(String strategyName, String constraintName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      Preconditions.checkArgument(StringUtils.isNotBlank(constraintName),
            "The Constraint Name cannot be null or empty.");
      // Removes one constraint, selected by strategy name and constraint name.
      strategyManager.deleteConstraint(strategyName, constraintName, getContext().getUserCredentials());
   }

   @Override
   public void deleteConstraints(String strategyName) {
      Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
      // Takes only the strategy name and passes no constraint selector.
      strategyManager.deleteConstraints(strategyName, getContext().getUserCredentials());
   }

   @Override
   public Boolean userCanWriteStrategy(String name) {
      // Only null is rejected, with a NullPointerException that carries no message; an empty name
      // still reaches the manager, unlike the isNotBlank guards above.
      Preconditions.checkNotNull(name);
      return strategyManager.canWrite(name, getContext().getUserCredentials());
   }

   @Override
   public Boolean userCanReadStrategy(String name) {
      return strategyManager.canRead(name, getContext().getUserCredentials());
   }

   @Override
   public SortedSet<String> getStrategiesVisibleToUser(String userName) {
      Preconditions.checkNotNull(userName);
      // The argument names whose visibility is queried, while the caller's own credentials travel
      // alongside it, so the two users can differ.
      return strategyManager.getStrategiesVisibleToUser(userName, getContext().getUserCredentials());
   }
   
   @Override
   public SortedSet<String> getStrategiesVisibleToGroup(String groupName) {
      Preconditions.checkNotNull(groupName);
      // Same pattern as the user variant, keyed by group name.
      return strategyManager.getStrategiesVisibleToGroup(groupName, getContext().getUserCredentials());
   }

   @Override
   public void saveStrategyAccessModel(String strategyName, AccessModel sharingModel) {
      // Both arguments go straight to AccessModelManager, with no preconditions applied in this
      // method.
      accessModelManager.saveStrategyAccessModel(strategyName, sharingModel, getContext()
            .getUserCredentials());
   }

   @Override
   public AccessModel getStrategyAccessModel(String strategyName) {
      return accessModelManager.getStrategyAccessModel(strategyName, getContext().getUserCredentials());
   }

   @Override
   public Boolean userCanWriteStrategyAccessModel(String strategyName) {
      // Maps to the manager's userCanEditStrategyAccessModel, with the strategy name and
      // credentials passed as they are.
      return accessModelManager.userCanEditStrategyAccessModel(strategyName, getContext().getUserCredentials());
   }
   
   @Override
   public Boolean strategyExists(String strategyName) {
      // The only strategy method here that sends nothing about the caller: existence is asked by
      // name alone.
      return strategyManager.strategyExists(strategyName);
   }
   
   @Override
   public void renameStrategy(Strategy strategy, String newStgName) {
      Preconditions.checkNotNull(strategy, "The Strategy cannot be null.");
      // Only the strategy is checked, and the manager receives the strategy, the credentials and
      // then the new name, in that order.
      strategyManager.rename(strategy, getContext().getUserCredentials(), newStgName);
   }
   
   @Override
   public SortedSet<String> getStrategyNames() {
       // Returns names only, selected by credentials, where getAllStrategies returns Strategy
       // objects selected by owner name.
       return strategyManager.getStrategyNames(getContext().getUserCredentials());
   }

    @Override
    public SortedSet<String> getConstraintNamesInStrategy(String strategyName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
        // Returns only constraint names, which avoids loading full Constraint objects when only
        // names are needed.
        return strategyManager.getConstraintNamesInStrategy(strategyName, getContext().getUserCredentials());
    }


    @Override
    public SortedSet<String> getObjectiveNamesInStrategy(String strategyName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
        // Returns only objective names, under the same blank-name guard as the object-returning
        // reads.
        return strategyManager.getObjectiveNamesInStrategy(strategyName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getObjectiveTermNamesInStrategy(String strategyName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "The Strategy Name cannot be null or empty.");
        // Returns only objective-term names for the strategy, as a sorted set from the manager.
        return strategyManager.getObjectiveTermNamesInStrategy(strategyName, getContext().getUserCredentials());
    }

}
