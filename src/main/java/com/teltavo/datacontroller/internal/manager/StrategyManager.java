/*
 * Loads and stores investment strategies together with their options, local universe, objective
 * terms, objectives (which hold weighted references to terms) and constraints (with property data
 * and selections), mapping between the model classes and DTOs across nine injected DAOs. Most
 * single-strategy reads look up the strategy row first, return null when it is absent, check read
 * permission through AuthorizationUtils, then build model objects with the private getX(DTO)
 * helpers, which issue further DAO queries per child. Writes check write permission against the
 * stored strategy row, then replace child rows by deleting them by key or strategy name and
 * batch-saving freshly built DTOs. Every SQLException is wrapped in a DataException, and composite
 * keys always pair the strategy name with a child name.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.ConstraintDAO;
import com.teltavo.dataaccess.dao.ConstraintDataDAO;
import com.teltavo.dataaccess.dao.ConstraintSelectionDAO;
import com.teltavo.dataaccess.dao.LocalUniverseDAO;
import com.teltavo.dataaccess.dao.ObjectiveDAO;
import com.teltavo.dataaccess.dao.ObjectiveTermDAO;
import com.teltavo.dataaccess.dao.ObjectiveTermDataDAO;
import com.teltavo.dataaccess.dao.ObjectiveTermInObjectiveDAO;
import com.teltavo.dataaccess.dao.StrategyDAO;
import com.teltavo.dataaccess.dto.ConstraintDTO;
import com.teltavo.dataaccess.dto.ConstraintDataDTO;
import com.teltavo.dataaccess.dto.ConstraintSelectionDTO;
import com.teltavo.dataaccess.dto.LocalUniverseDTO;
import com.teltavo.dataaccess.dto.ObjectiveDTO;
import com.teltavo.dataaccess.dto.ObjectiveTermDTO;
import com.teltavo.dataaccess.dto.ObjectiveTermDataDTO;
import com.teltavo.dataaccess.dto.ObjectiveTermInObjectiveDTO;
import com.teltavo.dataaccess.dto.StrategyDTO;
import com.teltavo.dataaccess.key.ConstraintStrategyKey;
import com.teltavo.dataaccess.key.ObjectiveKey;
import com.teltavo.dataaccess.key.ObjectiveTermInObjectiveKey;
import com.teltavo.dataaccess.key.ObjectiveTermKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.strategy.Constraint;
import com.teltavo.model.strategy.ConstraintSelection;
import com.teltavo.model.strategy.ConstraintType;
import com.teltavo.model.strategy.ElementType;
import com.teltavo.model.strategy.LocalUniverse;
import com.teltavo.model.strategy.Objective;
import com.teltavo.model.strategy.ObjectiveTerm;
import com.teltavo.model.strategy.ObjectiveTermType;
import com.teltavo.model.strategy.ObjectiveTermValue;
import com.teltavo.model.strategy.Strategy;
import com.teltavo.model.strategy.StrategyOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StrategyManager {
	/**
	 * Message prefix shared by the strategy-level read paths: get, getStrategy, getStrategyOptions
	 * and getStrategyLocalUniverse.
	 */
	private static final String UNABLE_TO_RETRIEVE_PORTFOLIO = "Unable to retrieve strategy ";
	private static final Logger LOG = Logger.getLogger(StrategyManager.class);
	/**
	 * All DAO and manager fields are filled by javax.inject field injection; nothing in this class
	 * assigns them, so an instance created with plain new has null collaborators.
	 */
	@Inject
	private StrategyDAO strategyDAO;
	@Inject
	private LocalUniverseDAO localUniverseDAO;
	@Inject
	private ObjectiveDAO objectiveDAO;
	@Inject
	private ObjectiveTermDAO objectiveTermDAO;
	@Inject
	private ObjectiveTermDataDAO objectiveTermDataDAO;
	@Inject
	private ObjectiveTermInObjectiveDAO objectiveTermInObjectiveDAO;
	@Inject 
	private ConstraintDAO constraintDAO;
	@Inject
	private ConstraintDataDAO constraintDataDAO;
	@Inject
	private ConstraintSelectionDAO constraintSelectionDAO;
	/**
	 * Supplies the default access model applied to newly created strategies and the credentials of
	 * another user for getStrategiesVisibleToUser.
	 */
	@Inject
	private UserManager userManager;
	/**
	 * Used only to check that a group exists before listing the strategies visible to it.
	 */
	@Inject
	private GroupManager groupManager;

	/**
	 * Returns the fully assembled strategy. A null name fails fast with NullPointerException, a
	 * missing row yields null, and a row the caller cannot read raises
	 * PermissionViolationException before any child rows are loaded.
	 */
	public Strategy get(String name, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(name, "Strategy name cannot be null");
			StrategyDTO dto = strategyDAO.findById(name);
			if (dto == null) {
				return null;
			}
			validateUserCanRead(dto, credentials);
			// getStrategy issues one query each for local universe, terms, objectives and
			// constraints, plus further queries per child, so this is the most expensive read
			// here.
			Strategy stg = getStrategy(dto);
			return stg;
		} catch (SQLException e) {
			throw new DataException(UNABLE_TO_RETRIEVE_PORTFOLIO + e.getMessage(), e);
		}
	}

	/**
	 * Both the strategy and the objective are looked up before the read check, so a missing
	 * objective returns null even for a caller who could not read the strategy.
	 */
	public Objective getObjective(String strategyName, String objectiveName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			Preconditions.checkNotNull(objectiveName, "Objective name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				return null;
			}
			
			// Objective names are unique only within a strategy, which is why the key pairs them
			// with the strategy name.
			ObjectiveKey key = buildObjectiveKey(strategyName, objectiveName);			
			ObjectiveDTO objectiveDTO = objectiveDAO.findById(key);
			if (objectiveDTO == null) {
				return null;
			}
			
			validateUserCanRead(strategyDTO, credentials);
			
			Objective obj = getObjective(objectiveDTO);
			return obj;
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve objective " + e.getMessage(), e);
		}		
	}

	/**
	 * Same flow as getObjective, but for a single objective term: strategy lookup, term lookup by
	 * strategy-scoped key, then the read check, then conversion with its property data.
	 */
	public ObjectiveTerm getObjectiveTerm(String strategyName, String objectiveTermName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			Preconditions.checkNotNull(objectiveTermName, "Objective Term name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				return null;
			}
			
			ObjectiveTermKey key = buildObjectiveTermKey(strategyName, objectiveTermName);			
			ObjectiveTermDTO objectiveTermDTO = objectiveTermDAO.findById(key);
			if (objectiveTermDTO == null) {
				return null;
			}
			
			validateUserCanRead(strategyDTO, credentials);
			
			ObjectiveTerm objTerm = getObjectiveTerm(objectiveTermDTO);
			return objTerm;
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve objective term " + e.getMessage(), e);
		}		
	}

	/**
	 * Returns one term's weight and position inside one objective; the wrapped term itself is
	 * loaded in full from the term table by getObjectiveTermValue.
	 */
	public ObjectiveTermValue getObjectiveTermInObjective(String strategyName, String objectiveName, String objectiveTermName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			Preconditions.checkNotNull(objectiveName, "Objective name cannot be null");
			Preconditions.checkNotNull(objectiveTermName, "Objective Term name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				return null;
			}
			
			// The link row is keyed by all three names, so the same term can appear with different
			// weights in different objectives of one strategy.
			ObjectiveTermInObjectiveKey key = buildObjectiveTermInObjectiveKey(strategyName, objectiveName, objectiveTermName);			
			ObjectiveTermInObjectiveDTO objectiveTermInObjectiveDTO = objectiveTermInObjectiveDAO.findById(key);
			if (objectiveTermInObjectiveDTO == null) {
				return null;
			}
			
			validateUserCanRead(strategyDTO, credentials);
			
			ObjectiveTermValue objTermValue = getObjectiveTermValue(objectiveTermInObjectiveDTO);
			return objTermValue;
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve objective term in objective. " + e.getMessage(), e);
		}		
	}

	/**
	 * The result is a TreeSet, so objectives come back ordered by Objective's natural ordering and
	 * two objectives comparing equal collapse to one entry.
	 */
	public SortedSet<Objective> getObjectives(String strategyName, IUserCredentials credentials) {
		Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
		
		try {
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				return null;
			}
			
			validateUserCanRead(strategyDTO, credentials);
			// Each returned DTO is expanded by getObjective, which runs one more query for its
			// term links and one per linked term.
			List<ObjectiveDTO> dtos = objectiveDAO.findAllByStrategyName(strategyName);
			SortedSet<Objective> objectives = Sets.newTreeSet();

			for (ObjectiveDTO dto : dtos) {
				Objective obj = getObjective(dto);				
				LOG.info(String.format("Objective %s retrieved from the database", dto.getObjectiveName()));
				objectives.add(obj);
			}
			return objectives;
		} catch (SQLException e) {
			throw new DataException(String.format("Unable to retrieve objectives for the strategy %s.", strategyName) + e.getMessage(), e);
		}		
	}

	/**
	 * Lists every objective term of the strategy, each with its properties, in a TreeSet ordered
	 * by ObjectiveTerm's natural ordering.
	 */
	public SortedSet<ObjectiveTerm> getObjectiveTerms(String strategyName, IUserCredentials credentials) {
		Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
		
		try {
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				return null;
			}
			
			validateUserCanRead(strategyDTO, credentials);
			List<ObjectiveTermDTO> dtos = objectiveTermDAO.findAllByStrategyName(strategyName);
			SortedSet<ObjectiveTerm> objectiveTerms = Sets.newTreeSet();

			for (ObjectiveTermDTO dto : dtos) {
				ObjectiveTerm objTerm = getObjectiveTerm(dto);				
				LOG.info(String.format("Objective Term %s retrieved from the database", dto.getObjectiveTermName()));
				objectiveTerms.add(objTerm);
			}
			return objectiveTerms;
		} catch (SQLException e) {
			throw new DataException(String.format("Unable to retrieve objective terms for the strategy %s.", strategyName) + e.getMessage(), e);
		}		
	}

	/**
	 * Lists the weighted term values linked to one objective; an objective with no links, or a
	 * name that matches no objective, gives an empty set rather than null.
	 */
	public SortedSet<ObjectiveTermValue> getObjectiveTermsInObjective(String strategyName, String objectiveName, IUserCredentials credentials) {
		Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
		Preconditions.checkNotNull(objectiveName, "Objective name cannot be null");
		
		try {
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				return null;
			}
			
			validateUserCanRead(strategyDTO, credentials);
			ObjectiveKey key = buildObjectiveKey(strategyName, objectiveName);
			List<ObjectiveTermInObjectiveDTO> dtos = objectiveTermInObjectiveDAO.findAllByObjectiveKey(key);
			SortedSet<ObjectiveTermValue> objectiveTermValues = Sets.newTreeSet();

			for (ObjectiveTermInObjectiveDTO dto : dtos) {
				ObjectiveTermValue objTermValue = getObjectiveTermValue(dto);				
				LOG.info(String.format("Objective Term Value %s retrieved from the database", dto.getObjectiveName()));
				objectiveTermValues.add(objTermValue);
			}
			return objectiveTermValues;
		} catch (SQLException e) {
			throw new DataException(String.format("Unable to retrieve objective term valuess for the objective %s in strategy %s.", objectiveName, strategyName) + e.getMessage(), e);
		}		
	}

	/**
	 * Here the read check runs before the constraint lookup, so an unreadable strategy raises a
	 * permission error even when the constraint does not exist.
	 */
	public Constraint getConstraint(String strategyName, String constraintName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			Preconditions.checkNotNull(constraintName, "Constraint name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				return null;
			}
			
			validateUserCanRead(strategyDTO, credentials);
			
			ConstraintStrategyKey key = buildConstraintStrategyKey(strategyName, constraintName);			
			ConstraintDTO constraintDTO = constraintDAO.findById(key);
			if (constraintDTO == null) {
				return null;
			}
			// getConstraint(ConstraintDTO) adds the constraint's property rows and selection rows,
			// both fetched by the same strategy-scoped key.
			Constraint con = getConstraint(constraintDTO);
			return con;
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve constraint " + e.getMessage(), e);
		}		
	}

	/**
	 * Returns all constraints of a readable strategy in a TreeSet ordered by Constraint's natural
	 * ordering; a missing strategy gives null.
	 */
	public SortedSet<Constraint> getConstraints(String strategyName, IUserCredentials credentials) {
		Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
		
		try {
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				return null;
			}
			
			validateUserCanRead(strategyDTO, credentials);
			List<ConstraintDTO> dtos = constraintDAO.findAllByStrategyName(strategyName);
			SortedSet<Constraint> constraints = Sets.newTreeSet();

			for (ConstraintDTO dto : dtos) {
				Constraint con = getConstraint(dto);				
				LOG.info(String.format("Constraint %s retrieved from the database", dto.getConstraintName()));
				constraints.add(con);
			}
			return constraints;
		} catch (SQLException e) {
			throw new DataException(String.format("Unable to retrieve constraints for the strategy %s.", strategyName) + e.getMessage(), e);
		}		
	}

	/**
	 * Assembles the full model in a fixed order: header and options, local universe, objective
	 * terms, objectives, constraints. A null list from any DAO is treated as empty. Each
	 * objective's term values reload their terms, so a term used by two objectives is queried
	 * three times in total.
	 */
	private Strategy getStrategy(StrategyDTO dto) {
		try {
			List<LocalUniverseDTO> localdtos = localUniverseDAO.findAllByStrategyName(dto.getName());

			Strategy stg = new Strategy(dto.getName(), dto.getDescription(), dto.getDate());

			// Same six flags, in the same order, as getStrategyOptions(StrategyDTO) builds.
			StrategyOptions options = new StrategyOptions(dto.isAllowGrandfathering(), dto.isAllowShorting(), dto.isAllowCrossover(), dto.isIgnoreRoundLots(), dto.isIgnoreCompliance(), dto.isConstraintHierarchy());
			stg.setOptions(options);

			LocalUniverse localUniverse = new LocalUniverse();

			if (localdtos != null) {

				for (LocalUniverseDTO local : localdtos) {
					// Both stored strings are passed to enum valueOf, so a value that names no
					// constant raises IllegalArgumentException; saveLocalUniverse writes them with
					// name(), which keeps the round trip consistent.
					LocalUniverse.Entry eachSet = new LocalUniverse.Entry(local.getElementName(), ElementType.valueOf(local.getElementType()), LocalUniverse.ActionType.valueOf(local.getElementAction()));
					localUniverse.includeExcludeEntry(eachSet);
				}

			}
			stg.setLocalUniverse(localUniverse);

			// Terms are added before objectives, matching the order in which save writes them.
			List<ObjectiveTermDTO> objTermDTOs = objectiveTermDAO.findAllByStrategyName(dto.getName());
			if (objTermDTOs != null) {
				for (ObjectiveTermDTO objTermDTO : objTermDTOs) {
					stg.addObjectiveTerm(getObjectiveTerm(objTermDTO));
				}
			}

			List<ObjectiveDTO> objDTOs = objectiveDAO.findAllByStrategyName(dto.getName());
			if (objDTOs != null) {
				for (ObjectiveDTO objDTO : objDTOs) {
					stg.addObjective(getObjective(objDTO));
				}
			}

			List<ConstraintDTO> conDTOs = constraintDAO.findAllByStrategyName(dto.getName());
			if (conDTOs != null) {
				for (ConstraintDTO conDTO : conDTOs) {
					stg.addConstraint(getConstraint(conDTO));
				}
			}

			return stg;
		} catch (SQLException e) {
			throw new DataException(UNABLE_TO_RETRIEVE_PORTFOLIO + e.getMessage(), e);
		}
	}
	
	/**
	 * Builds an objective from its row plus all link rows under its key. Term values go into a
	 * HashSet, so values that are equal by ObjectiveTermValue.equals are kept once; a null link
	 * list gives an objective with no terms.
	 */
	private Objective getObjective(ObjectiveDTO objectiveDTO) {
		try {
			ObjectiveKey objectiveKey = buildObjectiveKey(objectiveDTO.getStrategyName(), objectiveDTO.getObjectiveName());
			List<ObjectiveTermInObjectiveDTO> objectiveTermInObjectiveDTOs = objectiveTermInObjectiveDAO.findAllByObjectiveKey(objectiveKey);
			Set<ObjectiveTermValue> objectiveTermValues = Sets.newHashSet();
			
			if (objectiveTermInObjectiveDTOs != null) {
				for (ObjectiveTermInObjectiveDTO objectiveTermInObjectiveDTO : objectiveTermInObjectiveDTOs) {
					objectiveTermValues.add(getObjectiveTermValue(objectiveTermInObjectiveDTO));
				}
			}
			
			// The target string is mapped back through Objective.TargetType.getTarget;
			// saveObjectives stores it with getTarget().name().
			Objective obj = new Objective(objectiveDTO.getObjectiveName(), Objective.TargetType.getTarget(objectiveDTO.getTarget()), objectiveTermValues, objectiveDTO.isActive());
			return obj;
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve objective " + e.getMessage(), e);
		}
	}



	/**
	 * Joins a link row with its term definition: the term is read from the term table by strategy
	 * and term name, while weight and position come from the link row itself.
	 */
	private ObjectiveTermValue getObjectiveTermValue(ObjectiveTermInObjectiveDTO dto) {
		try {
			ObjectiveTermKey key = buildObjectiveTermKey(dto.getStrategyName(), dto.getObjectiveTermName());
			ObjectiveTermDTO termDTO = objectiveTermDAO.findById(key);
			ObjectiveTerm term = getObjectiveTerm(termDTO);
			ObjectiveTermValue objTermValue = new ObjectiveTermValue(term, dto.getWeight(), dto.getObjectiveTermPosition());
			return objTermValue;
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve objective " + e.getMessage(), e);
		}
	}



	/**
	 * Converts a term row plus its property rows. The LinkedListMultimap keeps every value of a
	 * repeated property name in DAO order, for example rows (lookback, 20) and (lookback, 60)
	 * become lookback -> [20, 60], matching the one-row-per-value layout written by
	 * saveObjectiveTerms.
	 */
	private ObjectiveTerm getObjectiveTerm(ObjectiveTermDTO dto) {
		try {
			//building properties
			ObjectiveTermKey key = buildObjectiveTermKey(dto.getStrategyName(), dto.getObjectiveTermName());
			List<ObjectiveTermDataDTO> dataDTOs =  objectiveTermDataDAO.findAllByObjectiveTermKey(key);

			Multimap<String, String> multimap = LinkedListMultimap.create();

			if (dataDTOs != null) {

				for (ObjectiveTermDataDTO dataDTO : dataDTOs) {
					multimap.put(dataDTO.getPropertyName(), dataDTO.getPropertyValue());
				}

			}

			// The type is resolved from the name stored by saveObjectiveTerms via
			// term.getType().getName().
			ObjectiveTerm objTerm = new ObjectiveTerm(dto.getObjectiveTermName(), ObjectiveTermType.getObectiveTermType(dto.getObjectiveTermType()), multimap);

			return objTerm;
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve objective term " + e.getMessage(), e);
		}
	}

	
	/**
	 * Converts a constraint row plus its property rows and selection rows, both fetched with one
	 * ConstraintStrategyKey built from the DTO's strategy and constraint names.
	 */
	private Constraint getConstraint(ConstraintDTO dto) {
		try {
			//building properties
			ConstraintStrategyKey key = buildConstraintStrategyKey(dto.getStrategyName(), dto.getConstraintName());
			List<ConstraintDataDTO> dataDTOs =  constraintDataDAO.findAllByConstraintStrategyKey(key);

			Multimap<String, String> multimap = LinkedListMultimap.create();

			if (dataDTOs != null) {

				for (ConstraintDataDTO dataDTO : dataDTOs) {
					multimap.put(dataDTO.getPropertyName(), dataDTO.getPropertyValue());
				}

			}

			
			//building selection
			List<ConstraintSelectionDTO> selectionDTOs =  constraintSelectionDAO.findAllByConstraintStrategyKey(key);
			
			// Selections go into a HashSet, so selections that are equal by
			// ConstraintSelection.equals are kept once.
			Set<ConstraintSelection> selections = Sets.newHashSet();
			
			if (selectionDTOs != null) {

				for (ConstraintSelectionDTO selectionDTO : selectionDTOs) {
					// The three type columns are resolved with ElementType.getAttributeType;
					// saveConstraintSelection writes null into any of them whose type was absent,
					// so this lookup receives whatever those columns hold.
					ConstraintSelection selection = new ConstraintSelection(
						                                   selectionDTO.getElementName(),
						                                   ElementType.getAttributeType(selectionDTO.getElementType()),
						                                   selectionDTO.getMultiplier(),
						                                   selectionDTO.getMinimum(),
						                                   selectionDTO.getMaximum(),
						                                   selectionDTO.getMinElementName(),
						                                   ElementType.getAttributeType(selectionDTO.getMinElementType()),
						                                   selectionDTO.getMaxElementName(),
						                                   ElementType.getAttributeType(selectionDTO.getMaxElementType()),
						                                   selectionDTO.getPenalty(),
						                                   selectionDTO.getMaxViolation(),
						                                   selectionDTO.getElementPosition()
					                                   );
					selections.add(selection);
				}

			}

			
			// The constraint type is resolved from the name that saveConstraints stores via
			// con.getType().getName().
			Constraint con = new Constraint(dto.getConstraintName(), 
			                                ConstraintType.getConstraintType(dto.getConstraintTypeName()),
			                                dto.getConstraintPosition(),
			                                dto.getHierarchyPriority(), 
			                                multimap,
			                                selections);

			return con;
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve constraint " + e.getMessage(), e);
		}
	}

	/**
	 * Takes no credentials and performs no read check; every strategy the DAO lists for the owner
	 * is loaded in full, and the LinkedHashSet keeps the DAO's order.
	 */
	public Set<Strategy> getStrategiesByOwner(String owner) {
		try {
			List<StrategyDTO> dtos = strategyDAO.findAllByOwner(owner);
			Set<Strategy> strategySet = new LinkedHashSet<Strategy>();

			for (StrategyDTO dto : dtos) {
				Strategy stg = getStrategy(dto);
				LOG.info(String.format("Strategy %s retrieved from the database", dto.getName()));
				strategySet.add(stg);
			}
			return strategySet;
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve strategies for the owner " + e.getMessage(), e);
		}
	}

	/**
	 * Scans every strategy row and keeps the names the caller may read, sorted alphabetically;
	 * each denied row produces a debug log line from canRead.
	 */
	public SortedSet<String> getStrategyNames(IUserCredentials credentials) {
		SortedSet<String> names = new TreeSet<String>();
		try {
			List<StrategyDTO> dtos = strategyDAO.findAll();

			for (StrategyDTO dto : dtos) {
				if (canRead(dto, credentials))
					names.add(dto.getName());
			}

			return names;
		} catch (SQLException ex) {
			throw new DataException("Error getting portfolio names", ex);
		}
	}
	
	/**
	 * Same scan as the credentials variant, but readability is decided by
	 * AuthorizationUtils.groupCanRead for the named group instead of a user.
	 */
	private SortedSet<String> getStrategyNames(String groupName) {
		SortedSet<String> names = Sets.newTreeSet();
		try {
			List<StrategyDTO> dtos = strategyDAO.findAll();

			for (StrategyDTO dto : dtos) {
				boolean readable = AuthorizationUtils.groupCanRead(dto, groupName);
				if (readable)
					names.add(dto.getName());
			}

			return names;
		} catch (SQLException ex) {
			throw new DataException("Error getting portfolio names", ex);

		}
	}

	/**
	 * Reads only the strategy row, so it returns the options without loading any child tables;
	 * missing strategies give null.
	 */
	public StrategyOptions getStrategyOptions(String name, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(name, "Strategy name cannot be null");
			StrategyDTO dto = strategyDAO.findById(name);
			if (dto == null) {
				return null;
			}
			validateUserCanRead(dto, credentials);

			StrategyOptions options = getStrategyOptions(dto);
			return options;
		} catch (SQLException e) {
			throw new DataException(UNABLE_TO_RETRIEVE_PORTFOLIO + e.getMessage(), e);
		}
	}

	/**
	 * Maps the six boolean columns of the strategy row onto a StrategyOptions object.
	 */
	private StrategyOptions getStrategyOptions(StrategyDTO dto) {
		Preconditions.checkNotNull(dto, "Strategy dto cannot be null");
		return new StrategyOptions(dto.isAllowGrandfathering(), dto.isAllowShorting(), dto.isAllowCrossover(), dto.isIgnoreRoundLots(), dto.isIgnoreCompliance(), dto.isConstraintHierarchy());
	}

	/**
	 * Loads only the local universe entries of a readable strategy; an existing strategy with no
	 * entries yields an empty LocalUniverse, a missing one yields null.
	 */
	public LocalUniverse getStrategyLocalUniverse(String name, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(name, "Strategy name cannot be null");
			StrategyDTO dto = strategyDAO.findById(name);
			if (dto == null) {
				return null;
			}
			validateUserCanRead(dto, credentials);
			List<LocalUniverseDTO> localdtos = localUniverseDAO.findAllByStrategyName(name);

			LocalUniverse localUniverse = new LocalUniverse();

			if (localdtos != null) {
				for (LocalUniverseDTO local : localdtos) {
					LocalUniverse.Entry eachSet = new LocalUniverse.Entry(local.getElementName(), ElementType.valueOf(local.getElementType()), LocalUniverse.ActionType.valueOf(local.getElementAction()));
					localUniverse.includeExcludeEntry(eachSet);
				}
			}

			return localUniverse;
		} catch (SQLException e) {
			throw new DataException(UNABLE_TO_RETRIEVE_PORTFOLIO + e.getMessage(), e);
		}
	}

	/**
	 * Upserts a whole strategy. The order matters: the parent row is written first because every
	 * delete and save helper called afterwards looks the strategy up again and throws
	 * ModelObjectNotFoundException when it is missing.
	 */
	public void save(Strategy strategy, IUserCredentials credentials) {
		Preconditions.checkNotNull(strategy, "Strategy");
		Preconditions.checkNotNull(credentials, "Username");

		String strategyName = strategy.getName();
		// Fetched before any database work and for every call, though it is applied only when the
		// strategy row does not yet exist.
		AccessModel settings = userManager.getMyUserDefaultAccessModel(credentials.getUsername());


		try {
			StrategyDTO dto = strategyDAO.findById(strategyName);
			// Runs before the null check, so for a brand-new strategy the outcome is decided by
			// how AuthorizationUtils.userCanWrite treats a null DTO.
			validateUserCanWrite(dto, credentials);

			// New rows take owner, permission type and shared group from the user's default access
			// model; existing rows keep their stored ownership because the fetched DTO is reused.
			if (dto == null) {
				dto = new StrategyDTO();
				dto.setOwnerUsername(settings.getOwner());
				dto.setPermissionTypeName(settings.getPermissionType().name());
				dto.setGroupName(settings.getSharedGroup());
			} 

			// Name, description, date and options are always overwritten from the model, even on
			// an existing row.
			dto.setName(strategyName);
			dto.setDescription(strategy.getDescription());
			dto.setDate(strategy.getDate());
			dto = setStrategyOptions(dto, strategy.getOptions());

			strategyDAO.saveOrUpdate(dto);
			saveLocalUniverse(dto, strategy.getLocalUniverse());
			// Objectives go first because deleteObjectives also removes their term links, which
			// reference term names; terms are then saved before objectives so the links written by
			// saveObjectives name terms that already exist.
			deleteObjectives(strategyName, credentials);
			deleteObjectiveTerms(strategyName, credentials);
			
			saveObjectiveTerms(strategyName, strategy.getObjectiveTerms(), credentials);
			saveObjectives(strategyName, strategy.getObjectives(), credentials);
			
			// Constraints are wiped before saving, so saveConstraints finds no stored positions:
			// constraints without an explicit position are numbered 0, 1, 2 and so on in the set's
			// iteration order.
			deleteConstraints(strategyName, credentials);
			saveConstraints(strategyName, strategy.getConstraints(), credentials);
		} catch (SQLException ex) {
			throw new DataException("Error saving Strategy " + strategyName, ex);
		}
	}
	/**
	 * Renames an existing strategy; a missing row raises DataException. The DTO carries both the
	 * old name (setOldName) and the new one for strategyDAO.rename, and options are refreshed from
	 * the given model, while description and date are not touched.
	 */
	public void rename(Strategy strategy, IUserCredentials credentials, String newStgName) {
		Preconditions.checkNotNull(strategy, "Strategy");
		Preconditions.checkNotNull(credentials, "Username");
		Preconditions.checkNotNull(newStgName, "New Strategy Name");

		String strategyName = strategy.getName();
		userManager.getMyUserDefaultAccessModel(credentials.getUsername());
		

		try {
			StrategyDTO dto = strategyDAO.findById(strategyName);
			validateUserCanWrite(dto, credentials);

			if (dto == null) {
				throw new DataException("Strategy " + strategyName + " doesn't exist");
			} 

			// The new name is set on the fetched DTO, so the permission check above was made
			// against the row under its old name.
			dto.setName(newStgName);
			dto.setOldName(strategyName);
			dto = setStrategyOptions(dto, strategy.getOptions());

			strategyDAO.rename(dto);
			
		} catch (SQLException ex) {
			throw new DataException("Error renaming Strategy " + strategyName + " to " + newStgName, ex);
		}
	}

	/**
	 * Saves a set of strategies to the database by calling
	 * {@link StrategyDAO#saveOrUpdate(StrategyDTO)}.
	 *
	 * @param strategies
	 *            The strategies to be saved to the database.
	 * @throws DataException
	 *             If an error occurs when accessing the database.
	 */
	public void saveSet(Set<Strategy> strategies, IUserCredentials credentials) {
		// Strategies are saved one at a time; an exception stops the loop and strategies already
		// saved stay saved.
		for (Strategy strategy : strategies) {
			save(strategy, credentials);
			LOG.info(String.format("Strategy %s saved to database", strategy.getName()));
		}
	}

	/**
	 * Updates only the option flags of an existing strategy; a blank name fails with
	 * IllegalArgumentException before any database access.
	 */
	public void saveStrategyOptions(String strategyName, StrategyOptions strategyOptions, IUserCredentials credentials) {
		Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "Strategy name");
		Preconditions.checkNotNull(strategyOptions, "Strategy Options");
		Preconditions.checkNotNull(credentials, "Username");

		try {
			StrategyDTO dto = strategyDAO.findById(strategyName);
			validateUserCanWrite(dto, credentials);

			dto.setName(strategyName);
			// Reassigns the stored description to itself, so the description column keeps its
			// current value.
			dto.setDescription(dto.getDescription());
			dto = setStrategyOptions(dto, strategyOptions);

			strategyDAO.saveOrUpdate(dto);
		} catch (SQLException ex) {
			throw new DataException("Error saving Strategy Options for " + strategyName, ex);
		}

	}

	/**
	 * Replaces every local universe entry of the strategy after the write check; the strategy row
	 * itself is not rewritten.
	 */
	public void saveStrategyLocalUniverse(String strategyName, LocalUniverse localUniverse, IUserCredentials credentials) {
		Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "Strategy name");
		Preconditions.checkNotNull(localUniverse, "Local Universe");
		Preconditions.checkNotNull(credentials, "Username");

		try {
			StrategyDTO dto = strategyDAO.findById(strategyName);
			validateUserCanWrite(dto, credentials);
			saveLocalUniverse(dto, localUniverse);
		} catch (SQLException ex) {
			throw new DataException("Error saving Strategy's Local Universe" + strategyName, ex);
		}

	}
	
	/**
	 * Saves objective rows and, per objective, rewrites its term links. Objectives already stored
	 * but absent from the set are left in place; save removes them beforehand through
	 * deleteObjectives.
	 */
	public void saveObjectives(String strategyName, Set<Objective> objectives, IUserCredentials credentials) {
		Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "Strategy name");
		Preconditions.checkNotNull(objectives, "Objectives");
		Preconditions.checkNotNull(credentials, "Credentials");

		try {
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			validateUserCanWrite(strategyDTO, credentials);
			
			List<ObjectiveDTO> objectiveDTOs = Lists.newArrayList();
			for (Objective obj : objectives) {
				ObjectiveDTO objectiveDTO = new ObjectiveDTO();
				objectiveDTO.setObjectiveName(obj.getName());
				objectiveDTO.setStrategyName(strategyName);
				// The target is stored by enum name so that getObjective can resolve it back
				// through TargetType.getTarget.
				objectiveDTO.setTarget(obj.getTarget().name());
				objectiveDTO.setActive(obj.isActive());
				objectiveDTOs.add(objectiveDTO);
			}
			
			objectiveDAO.saveBatch(objectiveDTOs);
			for (Objective obj : objectives) {
				// Deleting the objective's links before writing them makes the stored links match
				// obj.getObjectiveTerms() exactly, dropping terms the caller removed.
				objectiveTermInObjectiveDAO.deleteByObjectiveKey(buildObjectiveKey(strategyName, obj.getName()));
				saveObjectiveTermValues(strategyName, obj.getName(), obj.getObjectiveTerms());
			}
			
		} catch (SQLException ex) {
			throw new DataException("Error saving Objectives " + strategyName, ex);
		}
	}

	/**
	 * Writes term links for one objective without deleting its existing links first; how a link
	 * that already exists is treated depends on objectiveTermInObjectiveDAO.saveBatch.
	 */
	public void saveObjectiveTermsToObjective (String strategyName, String objectiveName, Set<ObjectiveTermValue> objectiveTermValues, IUserCredentials credentials) {
		Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "Strategy name");
		Preconditions.checkArgument(StringUtils.isNotBlank(objectiveName), "Objective name");
		Preconditions.checkNotNull(objectiveTermValues, "Objective Term Values");
		Preconditions.checkNotNull(credentials, "Credentials");

		try {
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			validateUserCanWrite(strategyDTO, credentials);
			saveObjectiveTermValues(strategyName, objectiveName, objectiveTermValues);
		} catch (SQLException ex) {
			throw new DataException("Error saving ObjectiveTerms " + strategyName, ex);
		}
	}
	
	/**
	 * Builds one link DTO per term value with the term's name, weight and position, then writes
	 * them in one batch. Only the term name is stored, so the term itself must be saved through
	 * saveObjectiveTerms for getObjectiveTermValue to find it.
	 */
	private void saveObjectiveTermValues(String strategyName, String objectiveName, Set<ObjectiveTermValue> termValues) {
		try {
			List<ObjectiveTermInObjectiveDTO> objectiveTermInObjectiveDTOs = Lists.newArrayList();
			for (ObjectiveTermValue termValue : termValues) {
				ObjectiveTermInObjectiveDTO objectiveTermInObjectiveDTO = new ObjectiveTermInObjectiveDTO();
				objectiveTermInObjectiveDTO.setObjectiveName(objectiveName);
				objectiveTermInObjectiveDTO.setStrategyName(strategyName);
				objectiveTermInObjectiveDTO.setObjectiveTermName(termValue.getTerm().getName());
				objectiveTermInObjectiveDTO.setWeight(termValue.getWeight());
				objectiveTermInObjectiveDTO.setObjectiveTermPosition(termValue.getPosition());
				objectiveTermInObjectiveDTOs.add(objectiveTermInObjectiveDTO);
			}
			
			objectiveTermInObjectiveDAO.saveBatch(objectiveTermInObjectiveDTOs);
		} catch (SQLException ex) {
			throw new DataException("Error saving ObjectiveTermValues " + strategyName, ex);
		}
	}

	/**
	 * Saves term rows in one batch, then, per term, deletes its property rows and writes new ones.
	 * The property multimap is flattened to one row per value, for example {lookback: [20, 60],
	 * mode: [fast]} yields three rows.
	 */
	public void saveObjectiveTerms(String strategyName, Set<ObjectiveTerm> objectiveTerms, IUserCredentials credentials) {
		Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "Strategy name");
		Preconditions.checkNotNull(objectiveTerms, "Objective Terms");
		Preconditions.checkNotNull(credentials, "Credentials");

		try {
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			validateUserCanWrite(strategyDTO, credentials);
			
			List<ObjectiveTermDTO> objectiveTermDTOs = Lists.newArrayList();
			for (ObjectiveTerm term : objectiveTerms) {
				ObjectiveTermDTO objectiveTermDTO = new ObjectiveTermDTO();
				objectiveTermDTO.setObjectiveTermName(term.getName());
				objectiveTermDTO.setObjectiveTermType(term.getType().getName());
				objectiveTermDTO.setStrategyName(strategyName);
				objectiveTermDTOs.add(objectiveTermDTO);
			}
			
			objectiveTermDAO.saveBatch(objectiveTermDTOs);
			for (ObjectiveTerm term : objectiveTerms) {
				objectiveTermDataDAO.deleteByObjectiveTermKey(buildObjectiveTermKey(strategyName, term.getName()));
				List<ObjectiveTermDataDTO> objectiveTermDataDTOs = Lists.newArrayList();
				for (String key : term.getProperties().keySet()) {
					for (String value : term.getProperties().get(key)) {
						ObjectiveTermDataDTO objectiveTermDataDTO = new ObjectiveTermDataDTO();
						objectiveTermDataDTO.setObjectiveTermName(term.getName());
						objectiveTermDataDTO.setStrategyName(strategyName);
						objectiveTermDataDTO.setPropertyName(key);
						objectiveTermDataDTO.setPropertyValue(value);
						objectiveTermDataDTOs.add(objectiveTermDataDTO);
					}
				}
				// Called for every term, including those with no properties, in which case the
				// list is empty.
				objectiveTermDataDAO.save(objectiveTermDataDTOs);
			}
			
		} catch (SQLException ex) {
			throw new DataException("Error saving ObjectiveTerms " + strategyName, ex);
		}
	}
	
	/**
	 * Saves constraint rows, keeping stored positions for constraints that do not set one and
	 * appending new ones after the highest stored position. Example: stored A at 0, B at 3, C
	 * without a position; saving A (no position), D (no position) and E (position 7) gives A 0, D
	 * 4, E 7.
	 */
	public void saveConstraints(String strategyName, Set<Constraint> constraints, IUserCredentials credentials) {
		Preconditions.checkArgument(StringUtils.isNotBlank(strategyName), "Strategy name");
		Preconditions.checkNotNull(constraints, "Constraints");
		Preconditions.checkNotNull(credentials, "Credentials");

		try {
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			validateUserCanWrite(strategyDTO, credentials);
			
			// build the map constraint -> position
			List<ConstraintDTO> dtos = constraintDAO.findAllByStrategyName(strategyName);
			// Starting at -1 makes the first appended position 0 when no stored constraint has a
			// position.
			int maxPosition = -1;
			Map<String, Integer> positionMap = new LinkedHashMap<String, Integer>();
			if (dtos != null) {
				for (ConstraintDTO dto : dtos) {
					Integer currentPostion = dto.getConstraintPosition();
					// Rows without a stored position are skipped, so they neither appear in the
					// map nor raise the maximum.
					if (currentPostion != null) {
						positionMap.put(dto.getConstraintName(), currentPostion);
						maxPosition = currentPostion > maxPosition ? currentPostion : maxPosition;
					}
				}
			}

			
			List<ConstraintDTO> constraintDTOs = Lists.newArrayList();
			for (Constraint con : constraints) {
				ConstraintDTO conDTO = new ConstraintDTO();
				conDTO.setConstraintName(con.getName());
				// get constraint position. If it was specified by the user, use
				// it, otherwise lookup in the map or if doesn't exist in map
				// then append to the end of the set
				Integer conPosition = con.getPosition() != null ? con.getPosition() : positionMap.get(con.getName());
				// Only constraints with neither an explicit nor a stored position reach here;
				// explicit positions do not raise maxPosition, so an appended one can coincide
				// with an explicit value.
				if (conPosition == null) {
					conPosition = ++maxPosition; // append to the end
				}
				conDTO.setConstraintPosition(conPosition);
				conDTO.setConstraintTypeName(con.getType().getName());
				conDTO.setHierarchyPriority(con.getPriority());
				conDTO.setStrategyName(strategyName);
				constraintDTOs.add(conDTO);
			}
			
			constraintDAO.saveBatch(constraintDTOs);
			// Properties and selections are written after the constraint rows, each replacing the
			// constraint's previous rows.
			saveConstraintData(strategyName, constraints);
			saveConstraintSelection(strategyName, constraints);
		} catch (SQLException ex) {
			throw new DataException("Error saving Constraints " + strategyName, ex);
		}
	}
	
	/**
	 * For each constraint, deletes its property rows and writes one row per property value. When
	 * getProperties() is null the old rows are still deleted and nothing is written.
	 */
	private void saveConstraintData(String strategyName, Set<Constraint> constraints) throws SQLException {
		for (Constraint con : constraints) {
			constraintDataDAO.deleteByConstraintStrategyKey(buildConstraintStrategyKey(strategyName, con.getName()));
			List<ConstraintDataDTO> constraintDataDTOs = Lists.newArrayList();
			if (con.getProperties() != null) {
				for (String key : con.getProperties().keySet()) {
					for (String value : con.getProperties().get(key)) {
						ConstraintDataDTO constraintDataDTO = new ConstraintDataDTO();
						constraintDataDTO.setConstraintName(con.getName());
						constraintDataDTO.setStrategyName(strategyName);
						constraintDataDTO.setPropertyName(key);
						constraintDataDTO.setPropertyValue(value);
						constraintDataDTOs.add(constraintDataDTO);
					}
				}
				constraintDataDAO.save(constraintDataDTOs);
			}
		}
		
	}
	
	/**
	 * For each constraint, deletes its selection rows and writes one row per selection; unlike
	 * saveConstraintData, save is called even when the list is empty.
	 */
	private void saveConstraintSelection(String strategyName, Set<Constraint> constraints) throws SQLException {
		for (Constraint con : constraints) {
			constraintSelectionDAO.deleteByConstraintStrategyKey(buildConstraintStrategyKey(strategyName, con.getName()));
			List<ConstraintSelectionDTO> constraintSelectionDTOs = Lists.newArrayList();
			if (con.getSelection() != null) {
				for (ConstraintSelection selection : con.getSelection()) {
					ConstraintSelectionDTO selectionDTO = new ConstraintSelectionDTO();
	
					selectionDTO.setConstraintName(con.getName());
					selectionDTO.setElementName(selection.getElementName());
					selectionDTO.setElementPosition(selection.getElementPosition());
					// Enum-typed fields are stored by name, or null when unset, for this and the
					// min and max element types below.
					selectionDTO.setElementType(selection.getElementType() != null ? selection.getElementType().name() : null);
					selectionDTO.setMaxElementName(selection.getMaxElementName());
					selectionDTO.setMaxElementType(selection.getMaxElementType() != null ? selection.getMaxElementType().name() : null);
					selectionDTO.setMaximum(selection.getMaximum());
					selectionDTO.setMaxViolation(selection.getMaxViolation());
					selectionDTO.setMinElementName(selection.getMinElementName());
					selectionDTO.setMinElementType(selection.getMinElementType() != null ? selection.getMinElementType().name() : null);
					selectionDTO.setMinimum(selection.getMinimum());
					selectionDTO.setMultiplier(selection.getMultiplier());
					selectionDTO.setPenalty(selection.getPenalty());
					selectionDTO.setStrategyName(strategyName);
					constraintSelectionDTOs.add(selectionDTO);
				}
			}
			
			constraintSelectionDAO.save(constraintSelectionDTOs);
		}
		
	}
	

	/**
	 * Replaces all local universe rows of the strategy. Each entry's position is its 0-based index
	 * in getActionEntries() iteration order, so three entries are stored with positions 0, 1 and
	 * 2.
	 */
	private void saveLocalUniverse(StrategyDTO dto, LocalUniverse localUniverse) throws SQLException {
		Preconditions.checkNotNull(dto, "Strategy");
		Preconditions.checkNotNull(localUniverse, "Local Universe");

		localUniverseDAO.deleteByStrategyName(dto.getName());
		List<LocalUniverseDTO> dtos = new ArrayList<>();
		int i = 0;
		for (LocalUniverse.Entry element : localUniverse.getActionEntries()) {
			LocalUniverseDTO localdto = new LocalUniverseDTO();
			localdto.setStrategyName(dto.getName());
			localdto.setElementAction(element.getAction().name());
			localdto.setElementType(element.getType().name());
			localdto.setElementName(element.getName());
			localdto.setElementPosition(i);
			i++;
			dtos.add(localdto);
		}
		localUniverseDAO.saveBatch(dtos);
	}

	/**
	 * Copies the six option flags onto the given DTO and returns that same instance; the hierarchy
	 * flag is read with isConstraintHierarchyEnabled and read back from the row with
	 * isConstraintHierarchy.
	 */
	private static StrategyDTO setStrategyOptions(StrategyDTO dto, StrategyOptions strategyOptions) {
		Preconditions.checkNotNull(dto, "StrategyDTO");
		Preconditions.checkNotNull(strategyOptions, "Strategy Options");

		dto.setAllowCrossover(strategyOptions.isAllowCrossover());
		dto.setAllowGrandfathering(strategyOptions.isAllowGrandfathering());
		dto.setAllowShorting(strategyOptions.isAllowShorting());
		dto.setIgnoreRoundLots(strategyOptions.isIgnoreRoundLots());
		dto.setIgnoreCompliance(strategyOptions.isIgnoreCompliance());
		dto.setConstraintHierarchy(strategyOptions.isConstraintHierarchyEnabled());

		return dto;
	}

	/**
	 * Unlike get, a missing strategy raises ModelObjectNotFoundException here. Child tables are
	 * cleared before the strategy row; each delete helper looks the strategy up and checks write
	 * permission again.
	 */
	public void delete(String name, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(name, "Strategy name cannot be null");
			StrategyDTO dto = strategyDAO.findById(name);
			if (dto == null) {
				throw new ModelObjectNotFoundException(String.format("Strategy %s does not exist in database", name));
			}
			validateUserCanWrite(dto, credentials);
			localUniverseDAO.deleteByStrategyName(name);
			
			deleteObjectives(name, credentials);
			deleteObjectiveTerms(name, credentials);
			deleteConstraints(name, credentials);
			
			strategyDAO.delete(dto.getName());
		} catch (SQLException ex) {
			throw new DataException("Error deleting strategy " + name + " ", ex);
		}

	}
	
	/**
	 * Deletes strategies one by one; the first failure stops the loop and earlier deletions
	 * remain.
	 */
	public void deleteSet(Set<String> strategies, IUserCredentials credentials) {
		for (String strategy : strategies) {
			delete(strategy, credentials);
			LOG.info(String.format("Strategy %s deleted from database", strategy));
		}
	}
	
	/**
	 * The objective's term links are removed before the objective row itself.
	 */
	public void deleteObjective(String strategyName, String objectiveName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			Preconditions.checkNotNull(objectiveName, "Objective name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				throw new ModelObjectNotFoundException(String.format("Strategy %s does not exist in database", strategyName));
			}
			
			validateUserCanWrite(strategyDTO, credentials);
			
			ObjectiveKey key = buildObjectiveKey(strategyName, objectiveName);
			objectiveTermInObjectiveDAO.deleteByObjectiveKey(key);
			objectiveDAO.delete(key);
		} catch (SQLException ex) {
			throw new DataException("Error deleting objective " + objectiveName + " ", ex);
		}
	}
	
	/**
	 * Removes the term's property rows, then the term row; link rows in objectives that name this
	 * term are not touched here.
	 */
	public void deleteObjectiveTerm(String strategyName, String objectiveTermName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			Preconditions.checkNotNull(objectiveTermName, "Objective Term name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				throw new ModelObjectNotFoundException(String.format("Strategy %s does not exist in database", strategyName));
			}
			
			validateUserCanWrite(strategyDTO, credentials);
			
			ObjectiveTermKey key = buildObjectiveTermKey(strategyName, objectiveTermName);
			objectiveTermDataDAO.deleteByObjectiveTermKey(key);
			objectiveTermDAO.delete(key);
		} catch (SQLException ex) {
			throw new DataException("Error deleting objective term " + objectiveTermName + " ", ex);
		}
	}
	
	/**
	 * Removes a single term link from one objective; the term and the objective both remain.
	 */
	public void deleteObjectiveTermFromObjective(String strategyName, String objectiveName, String objectiveTermName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			Preconditions.checkNotNull(objectiveName, "Objective name cannot be null");
			Preconditions.checkNotNull(objectiveTermName, "Objective Term name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				throw new ModelObjectNotFoundException(String.format("Strategy %s does not exist in database", strategyName));
			}
			
			validateUserCanWrite(strategyDTO, credentials);
			
			ObjectiveTermInObjectiveKey key = buildObjectiveTermInObjectiveKey(strategyName, objectiveName, objectiveTermName);
			objectiveTermInObjectiveDAO.delete(key);
		} catch (SQLException ex) {
			throw new DataException(String.format("Error deleting objective term (%s) in objective %s. ", objectiveTermName, objectiveName), ex);
		}
	}
	
	/**
	 * Removes all term links of the strategy, then all its objective rows; the term definitions
	 * remain.
	 */
	public void deleteObjectives(String strategyName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				throw new ModelObjectNotFoundException(String.format("Strategy %s does not exist in database", strategyName));
			}
			
			validateUserCanWrite(strategyDTO, credentials);
			objectiveTermInObjectiveDAO.deleteByStrategyName(strategyName);
			objectiveDAO.deleteByStrategyName(strategyName);
		} catch (SQLException ex) {
			throw new DataException("Error deleting objectives in strategy " + strategyName + " ", ex);
		}
	}
	
	/**
	 * Removes all term property rows of the strategy, then all term rows.
	 */
	public void deleteObjectiveTerms(String strategyName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				throw new ModelObjectNotFoundException(String.format("Strategy %s does not exist in database", strategyName));
			}
			
			validateUserCanWrite(strategyDTO, credentials);
			objectiveTermDataDAO.deleteByStrategyName(strategyName);
			objectiveTermDAO.deleteByStrategyName(strategyName);
		} catch (SQLException ex) {
			throw new DataException("Error deleting objective terms in strategy " + strategyName + " ", ex);
		}
	}
	
	/**
	 * Clears every term link of one objective but keeps the objective row, so it reloads with no
	 * terms.
	 */
	public void deleteObjectiveTermsFromObjective(String strategyName, String objectiveName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			Preconditions.checkNotNull(objectiveName, "Objective name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				throw new ModelObjectNotFoundException(String.format("Strategy %s does not exist in database", strategyName));
			}
			
			validateUserCanWrite(strategyDTO, credentials);

			ObjectiveKey key = buildObjectiveKey(strategyName, objectiveName);
			objectiveTermInObjectiveDAO.deleteByObjectiveKey(key);
		} catch (SQLException ex) {
			throw new DataException(String.format("Error deleting objective terms from objective %s. ", objectiveName), ex);
		}
	}
	
	/**
	 * Property rows and selection rows are removed before the constraint row, the reverse of the
	 * order in which saveConstraints writes them.
	 */
	public void deleteConstraint(String strategyName, String constraintName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			Preconditions.checkNotNull(constraintName, "Constraint name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				throw new ModelObjectNotFoundException(String.format("Strategy %s does not exist in database", strategyName));
			}
			validateUserCanWrite(strategyDTO, credentials);
			
			ConstraintStrategyKey key = buildConstraintStrategyKey(strategyName, constraintName);
			constraintDataDAO.deleteByConstraintStrategyKey(key);
			constraintSelectionDAO.deleteByConstraintStrategyKey(key);
			constraintDAO.delete(key);
		} catch (SQLException ex) {
			throw new DataException("Error deleting constraint " + constraintName + " ", ex);
		}
	}
	
	/**
	 * Removes all constraint property rows, selection rows and constraint rows for the strategy,
	 * in that order.
	 */
	public void deleteConstraints(String strategyName, IUserCredentials credentials) {
		try {
			Preconditions.checkNotNull(strategyName, "Strategy name cannot be null");
			
			StrategyDTO strategyDTO = strategyDAO.findById(strategyName);
			if (strategyDTO == null) {
				throw new ModelObjectNotFoundException(String.format("Strategy %s does not exist in database", strategyName));
			}
			validateUserCanWrite(strategyDTO, credentials);
			
			constraintDataDAO.deleteByStrategyName(strategyName);
			constraintSelectionDAO.deleteByStrategyName(strategyName);
			constraintDAO.deleteByStrategyName(strategyName);
		} catch (SQLException ex) {
			throw new DataException("Error deleting constraints in strategy " + strategyName + " ", ex);
		}
	}
	
	/**
	 * Throws the PermissionViolationException built for a WRITE action on this strategy when
	 * canWrite returns false.
	 */
	private void validateUserCanWrite(StrategyDTO dto, IUserCredentials credentials) {
		if (!canWrite(dto, credentials)) {
			throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, dto.getName());
		}
	}

	/**
	 * Throws the PermissionViolationException built for a READ action on this strategy when
	 * canRead returns false.
	 */
	private void validateUserCanRead(StrategyDTO dto, IUserCredentials credentials) {
		if (!canRead(dto, credentials)) {
			throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.READ, dto.getName());
		}
	}

	/**
	 * Returns null when the name matches no strategy, and wraps SQL errors as DataException.
	 */
	private StrategyDTO getStrategyDTO(String name) {
		try {
			return strategyDAO.findById(name);
		} catch (SQLException e) {
			throw new DataException("Unable to retrieve strategy " + e.getMessage(), e);
		}
	}

	/**
	 * Non-throwing permission check by name, for callers that want to test access before acting.
	 */
	public boolean canWrite(String name, IUserCredentials credentials) {
		StrategyDTO dto = getStrategyDTO(name);
		return canWrite(dto, credentials);
	}

	/**
	 * Delegates to AuthorizationUtils.userCanWrite with the caller's user and groups, logging at
	 * debug level when access is denied; a null strategy name is logged as an empty string.
	 */
	private boolean canWrite(StrategyDTO dto, IUserCredentials credentials) {

		if (!AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups())) {
			LOG.debug(String.format("User %s can't write strategy %s", credentials.getUsername(), dto.getName() != null ? dto.getName() : ""));
			return false;
		}
		return true;
	}

	public boolean canRead(String name, IUserCredentials credentials) {
		StrategyDTO dto = getStrategyDTO(name);
		return canRead(dto, credentials);
	}

	/**
	 * Same as canWrite but with AuthorizationUtils.userCanRead.
	 */
	private boolean canRead(StrategyDTO dto, IUserCredentials credentials) {
		if (!AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
			LOG.debug(String.format("User %s can't read strategy %s", credentials.getUsername(), dto.getName() == null ? "" : dto.getName()));
			return false;
		}
		return true;
	}

	/**
	 * Only an admin caller may use this; readability is then judged with the named user's
	 * credentials, not the caller's.
	 */
	public SortedSet<String> getStrategiesVisibleToUser(String wantedUser, IUserCredentials credentials) {
		validateIsAdmin(credentials);
		IUserCredentials userCredentials = userManager.getUserCredentials(wantedUser);
		return getStrategyNames(userCredentials);
	}

	/**
	 * The group checks run before the admin check, so a non-admin passing a blank or unknown group
	 * gets IllegalArgumentException rather than a permission error.
	 */
	public SortedSet<String> getStrategiesVisibleToGroup(String groupName, IUserCredentials credentials) {
		Preconditions.checkArgument(StringUtils.isNotBlank(groupName), "Group name cannot be null or empty.");
		Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
		
		validateIsAdmin(credentials);
		return getStrategyNames(groupName);
	}

	/**
	 * Throws the admin-only PermissionViolationException unless the caller's user is an admin.
	 */
	private void validateIsAdmin(IUserCredentials credentials) {
		if (!credentials.getUser().isAdmin()) throw PermissionViolationException.adminOnlyAction(credentials.getUsername());
	}

	/**
	 * Existence check with no permission check, wrapping SQL errors as DataException.
	 */
	public boolean strategyExists(String strategyName) {
		try {
			return strategyDAO.exists(strategyName);
		} catch (SQLException ex) {
			throw new DataException("Error getting strategy " + strategyName, ex);
		}		
	}
	
	/**
	 * These builders create the composite keys the DAOs use; each pairs the strategy name with the
	 * child's name, and the link key adds both objective and term names.
	 */
	private ObjectiveKey buildObjectiveKey(String strategyName, String objectiveName) {
		ObjectiveKey key = new ObjectiveKey();
		key.setObjectiveName(objectiveName);
		key.setStrategyName(strategyName);
		return key;
	}

	private ObjectiveTermKey buildObjectiveTermKey(String strategyName, String objectiveTermName) {				
		ObjectiveTermKey key = new ObjectiveTermKey();
		key.setStrategyName(strategyName);
		key.setObjectiveTermName(objectiveTermName);
		return key;
	}

	private ObjectiveTermInObjectiveKey buildObjectiveTermInObjectiveKey(String strategyName, String objectiveName, String objectiveTermName) {				
		ObjectiveTermInObjectiveKey key = new ObjectiveTermInObjectiveKey();
		key.setStrategyName(strategyName);
		key.setObjectiveName(objectiveName);
		key.setObjectiveTermName(objectiveTermName);
		return key;
	}

	private ConstraintStrategyKey buildConstraintStrategyKey(String strategyName, String constraintName) {				
		ConstraintStrategyKey key = new ConstraintStrategyKey();
		key.setStrategyName(strategyName);
		key.setConstraintName(constraintName);
		return key;
	}
	
	/**
	 * Loads the full strategy through get, so read permission applies; returns null for a missing
	 * strategy, otherwise its constraint names sorted alphabetically.
	 */
	public SortedSet<String> getConstraintNamesInStrategy(String name, IUserCredentials credentials) {
		SortedSet<String> constraintNames = Sets.newTreeSet();
		Strategy stg = get(name, credentials); 
		
		if (stg != null) {
			for (Constraint con : stg.getConstraints()) {
				constraintNames.add(con.getName());
			}
			return constraintNames;
		}
		return null;
		
	}
	
	/**
	 * Same pattern as getConstraintNamesInStrategy, for objective names.
	 */
	public SortedSet<String> getObjectiveNamesInStrategy(String name, IUserCredentials credentials) {
		SortedSet<String> objectiveNames = Sets.newTreeSet();
		Strategy stg = get(name, credentials); 
		
		if (stg != null) {
			for (Objective obj : stg.getObjectives()) {
				objectiveNames.add(obj.getName());
			}
			return objectiveNames;
		}
		return null;
		
	}

	/**
	 * Same pattern as getConstraintNamesInStrategy, for objective term names.
	 */
	public SortedSet<String> getObjectiveTermNamesInStrategy(String name, IUserCredentials credentials) {
		SortedSet<String> objectiveTermNames = Sets.newTreeSet();
		Strategy stg = get(name, credentials); 
		
		if (stg != null) {
			for (ObjectiveTerm con : stg.getObjectiveTerms()) {
				objectiveTermNames.add(con.getName());
			}
			return objectiveTermNames;
		}
		return null;
		
	}

}
