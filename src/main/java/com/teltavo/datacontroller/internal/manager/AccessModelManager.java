/*
 * Reads and changes the access models (owner, shared group and permission type) of attributes,
 * factor risk models, classifications, classification schemes, portfolios, strategies and tasks,
 * all stored as authorization records behind AuthorizationDAO. Every read goes through
 * getAccessModel, which returns null when a record is missing or the caller cannot read it. Every
 * save goes through changeAccessModel, which validates the request, enforces the owner rules and
 * copies the new values into the loaded DTO; the caller then persists it with its typed DAO. Many
 * saves cascade to dependent entities (constituent attributes, classification schemes, partial
 * models) and bump cache generations. The userCanEdit checks walk the same dependency chains:
 * admins pass, while other users must own each record that exists, and a missing record counts as
 * editable.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.AuthorizationDAO;
import com.teltavo.dataaccess.dao.ClassificationDAO;
import com.teltavo.dataaccess.dao.ClassificationSchemeDAO;
import com.teltavo.dataaccess.dao.DataColumnDirectoryDAO;
import com.teltavo.dataaccess.dao.ModelDirectoryDAO;
import com.teltavo.dataaccess.dao.PortfolioDAO;
import com.teltavo.dataaccess.dao.StrategyDAO;
import com.teltavo.dataaccess.dao.TaskDAO;
import com.teltavo.dataaccess.dto.BaseAuthorizationDTO;
import com.teltavo.dataaccess.dto.ClassificationDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.ModelDirectoryDTO;
import com.teltavo.dataaccess.dto.PortfolioDTO;
import com.teltavo.dataaccess.dto.StrategyDTO;
import com.teltavo.dataaccess.dto.TaskDTO;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.cache.generational.manager.AttributeEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationSchemeEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.FactorRiskModelEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.PortfolioEntityGenerationalManager;
import com.teltavo.datacontroller.internal.manager.tag.AttributeTagManager;
import com.teltavo.datacontroller.internal.manager.tag.ClassificationTagManager;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.Tag;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.strategy.Strategy;
import com.teltavo.model.task.Task;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Collaborators arrive two ways: the DAOs and the column directory manager through the
 * constructor, and the other managers and generational cache managers through injected fields. The
 * field-injected members are null until the injector sets them, so building this class with the
 * constructor alone leaves every cascading save and check without its collaborators.
 */
public class AccessModelManager  {

    /**
     * Records at debug level (warn for related attributes of a model) why an edit check returned
     * false.
     */
    private static final Logger LOG = Logger.getLogger(AccessModelManager.class);

    /**
     * User name that changeAttributeOwnershipToTeltavo both acts as and makes the new owner.
     */
    private static final String TELTAVO = "teltavo";

    /**
     * Used only to fetch the credentials of the "teltavo" user in
     * changeAttributeOwnershipToTeltavo.
     */
    private final UserManager userManager;
    /**
     * Attribute records are keyed by attribute name; saveAttributeAccessModel casts what it loads
     * to DataColumnDirectoryDTO.
     */
    private final DataColumnDirectoryDAO dataColumnDirectoryDAO;
    /**
     * Factor risk model records are keyed by model name and cast to ModelDirectoryDTO before
     * saving.
     */
    private final ModelDirectoryDAO modelDirectoryDAO;
    /**
     * Classification records are keyed by classification name and cast to ClassificationDTO before
     * saving.
     */
    private final ClassificationDAO classDAO;
    /**
     * Classification scheme records are keyed by scheme name and cast to ClassificationSchemeDTO
     * before saving.
     */
    private final ClassificationSchemeDAO classSchemeDAO;
    private final PortfolioDAO portfolioDAO;
    /**
     * Task records are keyed by a TaskKey built from the task name and the task type name.
     */
    private final TaskDAO taskDAO;
    private final StrategyDAO strategyDAO;
    /**
     * Its caches are cleared after each attribute save that finds and writes a record.
     */
    private final DataColumnDirectoryManager dataColumnDirectoryManager;

    @Inject
    private ClassificationManager classificationManager;
    @Inject
    private ClassificationSchemeManager classificationSchemeManager;
    /**
     * Supplies the related partial models and the related attribute names that factor risk model
     * saves and checks cascade into.
     */
    @Inject
    private FactorRiskModelManager factorRiskModelManager;
    /**
     * Tag lookups that decide whether an attribute counts as underlying. Non-admins cannot edit
     * the access model of an underlying attribute directly.
     */
    @Inject
    private AttributeTagManager attributeTagManager;
    /**
     * Tag lookups that decide whether a classification counts as underlying, which blocks direct
     * edits by non-admins.
     */
    @Inject
    private ClassificationTagManager classificationTagManager;
    /**
     * Supplies the internal classification and scheme names of a task. Task saves and checks visit
     * these before the task record itself.
     */
    @Inject
    private TaskInstanceManager taskInstanceManager;
    /**
     * Each generational manager has increaseGeneration called with the entity's CacheKey and the
     * caller's credentials after a save of that entity kind.
     */
    @Inject
    private AttributeEntityGenerationalManager attributeEntityGenerationalManager;
    @Inject
    private ClassificationEntityGenerationalManager classificationEntityGenerationalManager;
    @Inject
    private ClassificationSchemeEntityGenerationalManager classificationSchemeEntityGenerationalManager;
    @Inject
    private FactorRiskModelEntityGenerationalManager modelEntityGenerationalManager;
    @Inject
    private PortfolioEntityGenerationalManager portfolioEntityGenerationalManager;
    
    @Inject
    public AccessModelManager(final UserManager userManager, final DataColumnDirectoryDAO dataColumnDirectoryDAO,
            final ModelDirectoryDAO modelDirectoryDAO, final ClassificationDAO classDAO,
            final ClassificationSchemeDAO classSchemeDAO, final PortfolioDAO portfolioDAO, final TaskDAO taskDAO,
            final DataColumnDirectoryManager dataColumnDirectoryManager, final StrategyDAO strategyDAO) {
        super();
        this.userManager = userManager;
        this.dataColumnDirectoryDAO = dataColumnDirectoryDAO;
        this.modelDirectoryDAO = modelDirectoryDAO;
        this.classDAO = classDAO;
        this.classSchemeDAO = classSchemeDAO;
        this.portfolioDAO = portfolioDAO;
        this.taskDAO = taskDAO;
        this.dataColumnDirectoryManager = dataColumnDirectoryManager;
        this.strategyDAO = strategyDAO;
    }

    /**
     * Each public getter delegates to getAccessModel with the DAO for its entity kind. A null
     * result therefore means either that no record exists or that the caller may not read it; no
     * exception is thrown in either case.
     */
    public AccessModel getAttributeAccessModel(final String name, final IUserCredentials credentials) {
        return getAccessModel(name, credentials, dataColumnDirectoryDAO);
    }

    public AccessModel getFactorRiskModelAccessModel(final String name, final IUserCredentials credentials) {
        return getAccessModel(name, credentials, modelDirectoryDAO);
    }

    /**
     * Tasks are identified by a TaskKey, not by a plain name, so this getter matches the DAO typed
     * on TaskKey.
     */
    public AccessModel getTaskAccessModel(final TaskKey key, final IUserCredentials credentials) {
        return getAccessModel(key, credentials, taskDAO);
    }

    public AccessModel getClassificationAccessModel(final String classificationName, final IUserCredentials credentials) {
        return getAccessModel(classificationName, credentials, classDAO);
    }

    public AccessModel getClassificationSchemeAccessModel(final String schemeName, final IUserCredentials credentials) {
        return getAccessModel(schemeName, credentials, classSchemeDAO);
    }

    public AccessModel getPortfolioAccessModel(final String portfolioName, final IUserCredentials credentials) {
        return getAccessModel(portfolioName, credentials, portfolioDAO);
    }

    public AccessModel getStrategyAccessModel(final String strategyName, final IUserCredentials credentials) {
        return getAccessModel(strategyName, credentials, strategyDAO);
    }
    
    /**
     * Looks up the record by key, then hides it unless AuthorizationUtils.userCanRead accepts the
     * caller's user and groups. validateOnlyAdminsAreAllowedToChangeOwner relies on this: for it,
     * "unreadable" and "missing" give the same null. SQLException is wrapped in the unchecked
     * DataException together with its message.
     */
    private <T> AccessModel getAccessModel(final T key, final IUserCredentials credentials, final AuthorizationDAO<T> dao)
            {
        try {
            final BaseAuthorizationDTO dto = dao.findByKey(key);
            if (dto == null || !AuthorizationUtils.userCanRead(dto,  credentials.getUser(), credentials.getGroups())) {
                return null;
            }

            // valueOf throws IllegalArgumentException if the stored name matches no PermissionType
            // constant. changeAccessModel writes the name with name(), so values saved through
            // this class read back correctly.
            return new AccessModel(dto.getOwnerUsername(), dto.getGroupName(),
                    PermissionType.valueOf(dto.getPermissionTypeName()));
        } catch (SQLException e) {
            throw new DataException("Unable to retrieve AccessModel data " + e.getMessage(), e);
        }
    }

    /**
     * Each entry is saved on its own through the single-name overload. The first exception stops
     * the loop, and later entries are never visited.
     */
    public void saveAttributeAccessModel(final Map<? extends Attribute<?>, AccessModel> entities, final IUserCredentials credentials) {
        for (Map.Entry<? extends Attribute<?>, AccessModel> entry : entities.entrySet()) {
            saveAttributeAccessModel(entry.getKey().getName(), entry.getValue(), credentials);
        }
    }

    /**
     * This is the leaf of most cascades: classification, portfolio and factor risk model saves
     * call it for their attributes. A null DTO means no attribute of that name exists. In that
     * case nothing is written, no caches are cleared and no generation is bumped.
     */
    public void saveAttributeAccessModel(final String name, final AccessModel accessModel, final IUserCredentials credentials) {
        try {
            final BaseAuthorizationDTO dto = changeAccessModel(accessModel, name, credentials, dataColumnDirectoryDAO);
            if (dto != null) {
                final DataColumnDirectoryDTO column = (DataColumnDirectoryDTO) dto;
                // Only attribute records have the caller's user name stamped as last modifier; the
                // other entity kinds are saved without it.
                column.setLastModifiedByUser(credentials.getUsername());
                dataColumnDirectoryDAO.saveOrUpdate(column);
                // Runs after saveOrUpdate, so the caches are dropped once the new owner, group and
                // permission have been handed to the DAO.
                dataColumnDirectoryManager.clearCaches();
                attributeEntityGenerationalManager.increaseGeneration(CacheKey.create(name), credentials);
            }
        } catch (SQLException e) {
            throw new DataException("Unable to save Access Model for Attribute " + name, e);
        }
    }

    /**
     * Saves the named model first, then each related partial model with the same AccessModel, and
     * only then bumps the generation of modelName. Example: for model M with partials P1 and P2,
     * doSaveFactorRiskModelAccessModel runs for M, P1 and P2 in that order. Each run cascades into
     * its own attributes, industry classification and factor schemes, but this method bumps only
     * M's model generation.
     */
    public void saveFactorRiskModelAccessModel(final String modelName, final AccessModel accessModel, final IUserCredentials credentials) {
        try {
            doSaveFactorRiskModelAccessModel(modelName, accessModel, credentials);
            final List<String> relatedPartialModels = factorRiskModelManager.getRelatedPartialModels(modelName);
            for (String partialModelName : relatedPartialModels) {
                doSaveFactorRiskModelAccessModel(partialModelName, accessModel, credentials);
            }
            modelEntityGenerationalManager.increaseGeneration(CacheKey.create(modelName), credentials);
        } catch (SQLException e) {
            throw new DataException("Unable to save Access Model for Factor Risk Model " + modelName, e);
        }
    }

    /**
     * Writes one model record and then cascades. If the model has no record, it returns before
     * touching any dependent entity. Otherwise the same AccessModel goes to every related
     * attribute, to the "<model>.Industry Classification" classification, and to the
     * "<model>.Common Factors" and "<model>.Custom Common Factors" schemes when they exist.
     */
    private void doSaveFactorRiskModelAccessModel(final String modelName, final AccessModel accessModel, final IUserCredentials credentials)
            throws SQLException {
        final BaseAuthorizationDTO dto = changeAccessModel(accessModel, modelName, credentials, modelDirectoryDAO);
        if (dto == null) {
            return;
        }
        modelDirectoryDAO.saveOrUpdate((ModelDirectoryDTO) dto);
        // Each attribute save runs changeAccessModel again. A non-admin must therefore own every
        // related attribute too; otherwise PermissionViolationException is thrown after
        // saveOrUpdate for the model has already been called.
        final Set<String> attributeNames = factorRiskModelManager.getFactorRiskModelAttributeRelatedNames(modelName);
        for (String attributeName : attributeNames) {
            saveAttributeAccessModel(attributeName, accessModel, credentials);
        }

        saveFactorRiskModelIndustryClassificationAccessModel(modelName, accessModel, credentials);

        final String factorsClassificationSchemeName = modelName + ".Common Factors";
        if (classificationSchemeManager.exists(factorsClassificationSchemeName)) {
            saveClassificationSchemeAccessModel(factorsClassificationSchemeName, accessModel, credentials);
        }

        final String customFactorsClassificationSchemeName = modelName + ".Custom Common Factors";
        if (classificationSchemeManager.exists(customFactorsClassificationSchemeName)) {
            saveClassificationSchemeAccessModel(customFactorsClassificationSchemeName, accessModel, credentials);
        }
    }

    /**
     * Builds each TaskKey from the task's name and its type's name, the same key form used by
     * getAllTasksWithAccessModels and userCanEditTaskAccessModel.
     */
    public void saveTaskAccessModel(final Map<? extends Task, AccessModel> tasks, final IUserCredentials credentials) {
        for (Map.Entry<? extends Task, AccessModel> entry : tasks.entrySet()) {
            final Task task = entry.getKey();
            final TaskKey key = new TaskKey(task.getName(), task.getType().getName());
            saveTaskAccessModel(key, entry.getValue(), credentials);
        }
    }

    /**
     * The order is fixed: internal schemes first, then internal classifications (each cascading
     * further), and the task record last. Names that no longer exist are skipped by the exists
     * checks. The null-DTO return comes after both loops, so the internal entities of a task with
     * no record are still updated.
     */
    public void saveTaskAccessModel(final TaskKey key, final AccessModel accessModel, final IUserCredentials credentials) {
        final Set<String> schemeNames = taskInstanceManager.getInternalClassificationSchemeNames(key, credentials);
        for (String schemeName : schemeNames) {
            if (classificationSchemeManager.exists(schemeName)) {
                saveClassificationSchemeAccessModel(schemeName, accessModel, credentials);
            }
        }
        // Each classification save cascades further to its constituent attributes and its own
        // schemes, so one task save can reach many attributes.
        final Set<String> classificationNames = taskInstanceManager.getInternalClassificationNames(key, credentials);
        for (String classificationName : classificationNames) {
            if (classificationManager.exists(classificationName)) {
                saveClassificationAccessModel(classificationName, accessModel, credentials);
            }
        }
        try {
            // Only this lookup and save have their SQLException wrapped here. The loops above sit
            // outside the try because the cascaded saves wrap their own.
            final BaseAuthorizationDTO dto = changeAccessModel(accessModel, key, credentials, taskDAO);
            if (dto == null) {
                return;
            }
            taskDAO.saveOrUpdate((TaskDTO) dto);
        } catch (SQLException e) {
            throw new DataException("Unable to save Access Model for Task " + key, e);
        }
    }

    /**
     * Cascades before writing itself: every constituent attribute, then every scheme found for the
     * classification, then the classification record and its cache generation. Unlike the task and
     * model paths, these names are not filtered with exists. An attribute name without a record
     * yields a null DTO and no write.
     */
    public void saveClassificationAccessModel(final String name, final AccessModel accessModel, final IUserCredentials credentials) {
        try {
            final List<String> constituents = classificationManager.findConstituentNames(name, null, null);
            for (String constituentName : constituents) {
                saveAttributeAccessModel(constituentName, accessModel, credentials);
            }
            final Set<String> schemes = classificationManager.findAllClassificationSchemeNames(name, null, null, credentials);
            for (String schemeName : schemes) {
                saveClassificationSchemeAccessModel(schemeName, accessModel, credentials);
            }
            final BaseAuthorizationDTO dto = changeAccessModel(accessModel, name, credentials, classDAO);
            if (dto == null) {
                return;
            }
            classDAO.saveOrUpdate((ClassificationDTO) dto);

            classificationEntityGenerationalManager.increaseGeneration(CacheKey.create(name), credentials);
        } catch (SQLException e) {
            throw new DataException("Unable to save Access Model for Classification " + name, e);
        }
    }

    /**
     * Handles the classification named "<model>.Industry Classification", for example "M.Industry
     * Classification" for model "M", and does nothing when it does not exist. It visits that
     * classification's schemes and then its record. Unlike saveClassificationAccessModel, it does
     * not visit constituent attributes or bump a classification generation.
     */
    public void saveFactorRiskModelIndustryClassificationAccessModel(final String modelName, final AccessModel accessModel, final IUserCredentials credentials) {
        final String industryClassificationName = modelName + ".Industry Classification";
        if (classificationManager.exists(industryClassificationName)) {
            try {
                final Set<String> schemes = classificationManager.findAllClassificationSchemeNames(industryClassificationName, null, null, credentials);
                for (String schemeName : schemes) {
                    saveClassificationSchemeAccessModel(schemeName, accessModel, credentials);
                }
                final BaseAuthorizationDTO dto = changeAccessModel(accessModel, industryClassificationName, credentials, classDAO);
                classDAO.saveOrUpdate((ClassificationDTO) dto);
            } catch (SQLException e) {
                throw new DataException("Unable to save Access Model for Classification " + industryClassificationName, e);
            }
        }
    }

    /**
     * Saves each scheme separately by name; the first exception ends the loop.
     */
    public void saveClassificationsSchemeAccessModel(final Map<? extends ClassificationScheme, AccessModel> schemes, final IUserCredentials credentials) {
        for (Map.Entry<? extends ClassificationScheme, AccessModel> entry : schemes.entrySet()) {
            saveClassificationSchemeAccessModel(entry.getKey().getName(), entry.getValue(), credentials);
        }
    }

    /**
     * Schemes are the end of every cascade: this method calls no other save. The generation for
     * the name is bumped after the lookup whether or not a record was found and written.
     */
    public void saveClassificationSchemeAccessModel(final String name, final AccessModel accessModel, final IUserCredentials credentials) {
        try {
            final BaseAuthorizationDTO dto = changeAccessModel(accessModel, name, credentials, classSchemeDAO);
            if (dto != null) {
                classSchemeDAO.saveOrUpdate((ClassificationSchemeDTO) dto);
            }

            classificationSchemeEntityGenerationalManager.increaseGeneration(CacheKey.create(name), credentials);
        } catch (SQLException e) {
            throw new DataException("Unable to save Access Model for Classification Scheme " + name, e);
        }
    }

    /**
     * Saves each portfolio separately by name, and each one also updates its holdings attribute.
     */
    public void savePortfolioAccessModel(final Map<? extends AbstractPortfolio, AccessModel> entities, final IUserCredentials credentials) {
        for (Map.Entry<? extends AbstractPortfolio, AccessModel> entry : entities.entrySet()) {
            savePortfolioAccessModel(entry.getKey().getName(), entry.getValue(), credentials);
        }
    }

    /**
     * After the portfolio record, the attribute named by the portfolio's holdings column display
     * name receives the same AccessModel. A non-admin must own that attribute as well, or
     * PermissionViolationException follows the portfolio's saveOrUpdate. The portfolio generation
     * is bumped last, and only when a record was found.
     */
    public void savePortfolioAccessModel(final String portfolioName, final AccessModel accessModel, final IUserCredentials credentials) {
        try {
            final BaseAuthorizationDTO dto = changeAccessModel(accessModel, portfolioName, credentials, portfolioDAO);
            if (dto == null) {
                return;
            }
            portfolioDAO.saveOrUpdate((PortfolioDTO) dto);
            saveAttributeAccessModel(((PortfolioDTO) dto).getHoldingsColumnDisplayName(), accessModel, credentials);

            portfolioEntityGenerationalManager.increaseGeneration(CacheKey.create(portfolioName), credentials);
        } catch (SQLException e) {
            throw new DataException("Unable to save Access Model for Portfolio " + portfolioName, e);
        }
    }

    /**
     * The parameter type is exactly Map<Strategy, AccessModel>, so by Java generics it rejects
     * maps keyed by a Strategy subtype, unlike the wildcard-typed bulk savers above.
     */
    public void saveStrategyAccessModel(final Map<Strategy, AccessModel> entities, final IUserCredentials credentials) {
        for (Map.Entry<Strategy, AccessModel> entry : entities.entrySet()) {
            saveStrategyAccessModel(entry.getKey().getName(), entry.getValue(), credentials);
        }
    }

    /**
     * No cascade and no cache generation: only the strategy record itself is written.
     */
    public void saveStrategyAccessModel(final String strategyName, final AccessModel accessModel, final IUserCredentials credentials) {
        try {
            final BaseAuthorizationDTO dto = changeAccessModel(accessModel, strategyName, credentials, strategyDAO);
            if (dto == null) {
                return;
            }
            strategyDAO.saveOrUpdate((StrategyDTO) dto);
        } catch (SQLException e) {
            throw new DataException("Unable to save Access Model for Strategy " + strategyName, e);
        }
    }

    /**
     * Admins pass at once. For other users, attributes tagged EXPOSURE, CLASSIFICATION_ATTRIBUTE
     * or HOLDINGS return false even when the user owns them. Only untagged attributes reach the
     * ownership check.
     */
    public Boolean userCanEditAttributeAccessModelDirectly(final String name, final IUserCredentials credentials) {
        if (credentials.getUser().isAdmin()) {
            return true;
        }

        if (isUnderlyingAttribute(name)) {
            LOG.debug(String.format("Attribute %s access model cannot be modified directly. It's an underlying attribute", name));
            return false;
        }

        return userCanEditAttributeAccessModel(name, credentials);
    }

    /**
     * The cascading checks for classifications, models and tasks call this protected method rather
     * than the Directly variant. Tagged attributes reached through a parent are therefore judged
     * by ownership alone.
     */
    protected Boolean userCanEditAttributeAccessModel(final String name, final IUserCredentials credentials) {
        try {
            final Boolean userCanEditAccessModel = userCanEditAccessModel(name, credentials, dataColumnDirectoryDAO);
            if (!userCanEditAccessModel) {
                LOG.debug(String.format("User %s can't edit attribute %s access model", credentials.getUsername(), name));
            }
            return userCanEditAccessModel;
        } catch (SQLException e) {
            throw new DataException("Unable to check Access Model for Attribute " + name, e);
        }
    }

    /**
     * The same pattern as the attribute variant: admins pass, classifications tagged
     * GROUP_OF_FACTORS are refused to other users, and the rest go to the cascading check.
     */
    public Boolean userCanEditClassificationAccessModelDirectly(final String name, final IUserCredentials credentials) {
        if (credentials.getUser().isAdmin()) {
            return true;
        }

        if (isUnderlyingClassification(name)) {
            LOG.debug(String.format("Classification %s access model cannot be modified directly. It's an underlying classification", name));
            return false;
        }

        return userCanEditClassificationAccessModel(name, credentials);
    }

    /**
     * Mirrors the order of saveClassificationAccessModel: constituent attributes, then schemes,
     * then the classification record. It returns false at the first refusal, so later entities are
     * not checked. A refused scheme is logged by userCanEditClassificationSchemeAccessModel, not
     * here.
     */
    protected Boolean userCanEditClassificationAccessModel(final String name, final IUserCredentials credentials) {
        try {
            final List<String> constituents = classificationManager.findConstituentNames(name, null, null);
            for (String constituentName : constituents) {
                if (!userCanEditAttributeAccessModel(constituentName, credentials)) {
                    LOG.debug(String.format("User %s cannot edit constituent '%s' access model.", credentials.getUsername(), constituentName));
                    return false;
                }
            }
            final Set<String> schemes = classificationManager.findAllClassificationSchemeNames(name, null, null, credentials);
            for (String schemeName : schemes) {
                if (!userCanEditClassificationSchemeAccessModel(schemeName, credentials)) {
                    return false;
                }
            }

            final Boolean userCanEditAccessModel = userCanEditAccessModel(name, credentials, classDAO);
            if (!userCanEditAccessModel) {
                LOG.debug(String.format("User %s can't edit classification %s access model", credentials.getUsername(), name));
            }
            return userCanEditAccessModel;
        } catch (SQLException e) {
            throw new DataException("Unable to check Access Model for Classification " + name, e);
        }
    }

    /**
     * Public and without tag filtering; schemes have no "directly" variant in this class.
     */
    public Boolean userCanEditClassificationSchemeAccessModel(final String name, final IUserCredentials credentials) {
        try {
            final Boolean userCanEditAccessModel = userCanEditAccessModel(name, credentials, classSchemeDAO);
            if (!userCanEditAccessModel) {
                LOG.debug(String.format("User %s can't edit classification scheme %s access model", credentials.getUsername(), name));
            }
            return userCanEditAccessModel;
        } catch (SQLException e) {
            throw new DataException("Unable to check Access Model for Classification Scheme " + name, e);
        }
    }

    /**
     * True only when the model and every related partial model pass
     * doValidateUserCanEditFactorRiskModelAccessModel. The && skips the partial-model walk once
     * the model itself fails. The result comes from a primitive &&, so it is never null.
     */
    public Boolean userCanEditFactorRiskModelAccessModel(final String modelName, final IUserCredentials credentials) {
        final Boolean canEdit = doValidateUserCanEditFactorRiskModelAccessModel(modelName, credentials);
        return canEdit && userCanEditFactorRiskModelRelatedModelsAccessModel(modelName, credentials);
    }

    /**
     * Stops at the first partial model that fails, logging both the partial and the parent model
     * names.
     */
    private boolean userCanEditFactorRiskModelRelatedModelsAccessModel(final String modelName, final IUserCredentials credentials) {
        final List<String> relatedPartialModels = factorRiskModelManager.getRelatedPartialModels(modelName);
        for (String partialModelName : relatedPartialModels) {
            if (!doValidateUserCanEditFactorRiskModelAccessModel(partialModelName, credentials)) {
                LOG.debug(String.format("User %s cannot change acess model for %s, which is an internal model of %s.", credentials.getUsername(),
                        partialModelName, modelName));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks entities in the order the save visits them: the model record, the related attributes,
     * then the factor schemes and the industry classification. A refused attribute is logged at
     * warn level, the other refusals at debug level.
     */
    private Boolean doValidateUserCanEditFactorRiskModelAccessModel(final String modelName, final IUserCredentials credentials) {
        try {
            if (!userCanEditAccessModel(modelName, credentials, modelDirectoryDAO)) {
                LOG.debug(String.format("User %s cannot edit model '%s' access model.", credentials.getUsername(), modelName));
                return false;
            }

            final Set<String> attributeNames = factorRiskModelManager.getFactorRiskModelAttributeRelatedNames(modelName);
            for (String attributeName : attributeNames) {
                if (!userCanEditAttributeAccessModel(attributeName, credentials)) {
                    LOG.warn(String.format("User %s cannot edit model %s related attribute '%s' access model.", credentials.getUsername(), modelName,
                            attributeName));
                    return false;
                }
            }

            LOG.debug("Everything went ok so far, lets check userCanEditFactorRiskModelUnderlyingEntities");

            return userCanEditFactorRiskModelUnderlyingEntities(modelName, credentials);
        } catch (SQLException e) {
            throw new DataException("Unable to check Access Model for Factor Risk Model " + modelName, e);
        }
    }

    /**
     * Returns true only when the factor schemes and the industry classification both pass. A
     * scheme or classification that does not exist counts as passing.
     */
    private Boolean userCanEditFactorRiskModelUnderlyingEntities(final String modelName, final IUserCredentials credentials) {
        // Both checks are evaluated so that each one logs its own reason
        boolean canEditIndustryClassificationAccessModel = canEditIndustryClassificationAccessModel(modelName, credentials);
        return userCanEditFactorRiskModelUnderlyingSchemes(modelName, credentials) && canEditIndustryClassificationAccessModel;
    }

    /**
     * Mirrors saveFactorRiskModelIndustryClassificationAccessModel: it checks the schemes first,
     * then the classification record. Returns true when "<model>.Industry Classification" does not
     * exist.
     */
    private boolean canEditIndustryClassificationAccessModel(final String modelName, final IUserCredentials credentials) {
        final String industryClassificationName = modelName + ".Industry Classification";
        if (classificationManager.exists(industryClassificationName)) {
            try {
                final Set<String> schemes = classificationManager.findAllClassificationSchemeNames(industryClassificationName, null, null, credentials);
                for (String schemeName : schemes) {
                    if (!userCanEditClassificationSchemeAccessModel(schemeName, credentials)) {
                        LOG.debug(String.format("User %s cannot edit classification %s related to '%s' access model.", credentials.getUsername(),
                                industryClassificationName, modelName));
                        return false;
                    }
                }
                final Boolean userCanEditAccessModel = userCanEditAccessModel(industryClassificationName, credentials, classDAO);
                if (!userCanEditAccessModel) {
                    LOG.debug(String.format("User %s cannot edit classification %s access model.", credentials.getUsername(), industryClassificationName));
                }
                return userCanEditAccessModel;
            } catch (SQLException e) {
                throw new DataException("Unable to check Access Model for Classification " + industryClassificationName, e);
            }
        }

        return true;
    }

    /**
     * Each suffixed scheme is checked only if it exists, so a model with neither scheme passes.
     * Example: for "M", "M.Common Factors" is tested before "M.Custom Common Factors", and the
     * first refusal returns false without testing the second.
     */
    private Boolean userCanEditFactorRiskModelUnderlyingSchemes(final String modelName, final IUserCredentials credentials) {
        final String factorsClassificationSchemeName = modelName + ".Common Factors";
        if (classificationSchemeManager.exists(factorsClassificationSchemeName)
                && !userCanEditClassificationSchemeAccessModel(factorsClassificationSchemeName, credentials)) {
            LOG.debug(String.format("User %s cannot edit classification scheme %s related to '%s' access model.", credentials.getUsername(),
                    factorsClassificationSchemeName, modelName));
            return false;
        }

        final String customFactorsClassificationSchemeName = modelName + ".Custom Common Factors";
        if (classificationSchemeManager.exists(customFactorsClassificationSchemeName)
                && !userCanEditClassificationSchemeAccessModel(customFactorsClassificationSchemeName, credentials)) {
            LOG.debug(String.format("User %s cannot edit classification scheme %s related to '%s' access model.", credentials.getUsername(),
                    customFactorsClassificationSchemeName, modelName));
            return false;
        }

        return true;
    }

    /**
     * Short-circuits across three steps: the task record, then the internal schemes, then the
     * internal classifications. Unlike saveTaskAccessModel, the internal names are not filtered
     * with exists. A scheme name without a record passes because userCanEditAccessModel treats a
     * missing record as editable.
     */
    public Boolean userCanEditTaskAccessModel(final String name, final String typeName, final IUserCredentials credentials) {
        final TaskKey key = new TaskKey(name, typeName);
        try {
            final boolean canEditTaskAccessModel = userCanEditAccessModel(key, credentials, taskDAO) && userCanEditInternalClassificationSchemeAccessModel(key, credentials)
                    && userCanEditInternalClassificationAccessModel(key, credentials);
            if (!canEditTaskAccessModel) {
                // The task is identified in the log as "name:typeName".
                LOG.debug(String.format("User %s cannot edit Access Model for Task %s .", credentials.getUsername(), name + ":" + typeName));
            }

            return canEditTaskAccessModel;
        } catch (SQLException e) {
            throw new DataException("Unable to check Access Model for Task " + name + " of type " + typeName, e);
        }
    }

    /**
     * Runs the full classification cascade check for each internal classification, covering its
     * constituent attributes, its schemes and its record.
     */
    private boolean userCanEditInternalClassificationAccessModel(final TaskKey key, final IUserCredentials credentials) {
        final Set<String> classificationNames = taskInstanceManager.getInternalClassificationNames(key, credentials);
        for (String schemeName : classificationNames) {
            if (!userCanEditClassificationAccessModel(schemeName, credentials)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A plain ownership check for each internal scheme; the first refusal returns false.
     */
    private boolean userCanEditInternalClassificationSchemeAccessModel(final TaskKey key, final IUserCredentials credentials) {
        final Set<String> schemeNames = taskInstanceManager.getInternalClassificationSchemeNames(key, credentials);
        for (String schemeName : schemeNames) {
            if (!userCanEditClassificationSchemeAccessModel(schemeName, credentials)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the ownership of the portfolio record itself through userCanEditAccessModel.
     */
    public Boolean userCanEditPortfolioAccessModel(final String name, final IUserCredentials credentials) {
        try {
            final Boolean userCanEditAccessModel = userCanEditAccessModel(name, credentials, portfolioDAO);
            if (!userCanEditAccessModel) {
                LOG.debug(String.format("User %s can't edit portfolio %s access model", credentials.getUsername(), name));
            }
            return userCanEditAccessModel;
        } catch (SQLException e) {
            throw new DataException("Unable to check Access Model for Portfolio " + name, e);
        }
    }

    /**
     * Matches saveStrategyAccessModel, which also touches only the strategy record.
     */
    public Boolean userCanEditStrategyAccessModel(final String name, final IUserCredentials credentials) {
        try {
            final Boolean userCanEditAccessModel = userCanEditAccessModel(name, credentials, strategyDAO);
            if (!userCanEditAccessModel) {
                LOG.debug(String.format("User %s can't edit strategy %s access model", credentials.getUsername(), name));
            }
            return userCanEditAccessModel;
        } catch (SQLException e) {
            throw new DataException("Unable to check Access Model for Strategy " + name, e);
        }
    }
    
    /**
     * The shared mutation step of every save. It validates the requested model, enforces the
     * owner-change rule, then loads the record; a missing record returns null, which callers treat
     * as nothing to save. It only sets fields on the DTO. Persisting it, casting it to the typed
     * DTO and handling caches are left to the caller.
     */
    private <T> BaseAuthorizationDTO changeAccessModel(final AccessModel accessModel, final T key,
            final IUserCredentials credentials,
            final AuthorizationDAO<T> dao) throws SQLException {
        // Both validations run before the lookup, so an illegal model or a forbidden owner change
        // throws even for a key with no record.
        validateAccessModelIsLegal(accessModel);
        validateOnlyAdminsAreAllowedToChangeOwner(key, accessModel, credentials, dao);

        BaseAuthorizationDTO dto = dao.findByKey(key);
        if (dto == null) {
            return null;
        }
        // Example: for a record owned by "alice", a non-admin "bob" gets
        // PermissionViolationException with CHANGE_ACCESS_MODEL, while "alice" or any admin
        // proceeds.
        if (!credentials.getUser().isAdmin() && !dto.getOwnerUsername().equals(credentials.getUsername())) {
            throw PermissionViolationException.unableToPerformAction(
                    credentials.getUser().getUserName(), PermissionViolationException.Action.CHANGE_ACCESS_MODEL, key.toString());
        }
        dto.setOwnerUsername(accessModel.getOwner());
        dto.setGroupName(accessModel.getSharedGroup());
        // Stored as the enum constant's name, which getAccessModel turns back with
        // PermissionType.valueOf.
        dto.setPermissionTypeName(accessModel.getPermissionType().name());

        return dto;
    }

    /**
     * A permission type in PermissionType.GROUP_PERMISSION_TYPES needs a non-null shared group,
     * and any other type needs a null group. Both violations throw IllegalArgumentException. Since
     * the save methods catch only SQLException, it reaches the caller unwrapped.
     */
    private void validateAccessModelIsLegal(final AccessModel accessModel) {
        if (PermissionType.GROUP_PERMISSION_TYPES.contains(accessModel.getPermissionType())) {
            if (accessModel.getSharedGroup() == null) {
                throw new IllegalArgumentException("AccessModel has permission " + accessModel.getPermissionType() + " but does not declare a group.");
            }
        } else if (accessModel.getSharedGroup() != null) {
            throw new IllegalArgumentException("AccessModel has permission " + accessModel.getPermissionType() + " but does declare group "
                    + accessModel.getSharedGroup());
        }
    }

    /**
     * Non-admins may not change the owner. If the user can read the current model, the requested
     * owner must equal the current owner. If the record is missing or unreadable, the requested
     * owner must be the user. Example: non-admin "bob" naming owner "bob" for a key with no record
     * passes; naming "alice" throws CHANGE_OWNER.
     */
    private <T> void validateOnlyAdminsAreAllowedToChangeOwner(final T key,
            final AccessModel accessModel,
            final IUserCredentials credentials,
            final AuthorizationDAO<T> dao) {
        if (credentials.getUser().isAdmin()) {
            return;
        }

        // getAccessModel applies the read check, so an existing record this user cannot read is
        // handled here exactly like a missing one.
        final AccessModel currentAccessModel = getAccessModel(key, credentials, dao);
        final String userName = credentials.getUser().getUserName();
        if (currentAccessModel == null) {
            if (!userName.equals(accessModel.getOwner())) {
                throw PermissionViolationException.unableToPerformAction(
                        userName, PermissionViolationException.Action.CHANGE_OWNER, key.toString());
            }
        } else if (!currentAccessModel.getOwner().equals(accessModel.getOwner())) {
            throw PermissionViolationException.unableToPerformAction(
                    userName, PermissionViolationException.Action.CHANGE_OWNER, key.toString());
        }
    }

    /**
     * Every requested name gets an entry, and its value is null when the model is missing or
     * unreadable. The HashMap accepts null values, so containsKey is true for every requested
     * name.
     */
    public Map<String, AccessModel> getAllFactorRiskModelsWithAccessModels(final Set<String> frmNames, final IUserCredentials credentials) {
        final Map<String, AccessModel> retVal = Maps.newHashMap();
        for (String name : frmNames) {
            final AccessModel accessModel = getFactorRiskModelAccessModel(name, credentials);
            retVal.put(name, accessModel);
        }
        return retVal;
    }

    /**
     * The keys are the Task objects passed in, while each lookup uses a TaskKey built from the
     * task's name and its type's name.
     */
    public Map<Task, AccessModel> getAllTasksWithAccessModels(final Set<Task> tasks, final IUserCredentials credentials) {
        final Map<Task, AccessModel> retVal = Maps.newHashMap();
        for (Task task : tasks) {
            final TaskKey key = new TaskKey(task.getName(), task.getType().getName());
            final AccessModel accessModel = getTaskAccessModel(key, credentials);
            retVal.put(task, accessModel);
        }
        return retVal;
    }

    /**
     * Every requested attribute name gets an entry, with a null value when the attribute is
     * missing or unreadable.
     */
    public Map<String, AccessModel> getAllAttributesWithAccessModels(final Set<String> attNames, final IUserCredentials credentials) {
        final Map<String, AccessModel> retVal = Maps.newHashMap();
        for (String name : attNames) {
            final AccessModel accessModel = getAttributeAccessModel(name, credentials);
            retVal.put(name, accessModel);

        }
        return retVal;
    }

    /**
     * Every requested portfolio name gets an entry, with a null value when the portfolio is
     * missing or unreadable.
     */
    public Map<String, AccessModel> getAllPortfoliosWithAccessModels(final Set<String> portNames, final IUserCredentials credentials) {
        final Map<String, AccessModel> retVal = Maps.newHashMap();
        for (String name : portNames) {
            final AccessModel accessModel = getPortfolioAccessModel(name, credentials);
            retVal.put(name, accessModel);

        }
        return retVal;
    }

    /**
     * Every requested classification name gets an entry, with a null value when it is missing or
     * unreadable.
     */
    public Map<String, AccessModel> getAllClassificationsWithAccessModels(final Set<String> clfNames, final IUserCredentials credentials) {
        final Map<String, AccessModel> retVal = Maps.newHashMap();
        for (String name : clfNames) {
            final AccessModel accessModel = getClassificationAccessModel(name, credentials);
            retVal.put(name, accessModel);
        }
        return retVal;
    }

    /**
     * Every requested scheme name gets an entry, with a null value when it is missing or
     * unreadable.
     */
    public Map<String, AccessModel> getAllClassificationSchemesWithAccessModels(final Set<String> schemeNames, final IUserCredentials credentials) {
        final Map<String, AccessModel> retVal = Maps.newHashMap();
        for (String name : schemeNames) {
            final AccessModel accessModel = getClassificationSchemeAccessModel(name, credentials);
            retVal.put(name, accessModel);
        }
        return retVal;
    }

    /**
     * The ownership test behind every edit check. Admins get true. For an existing record, the
     * result is whether its owner equals credentials.getUsername(), the same pair that
     * changeAccessModel compares before mutating. A missing record gives true.
     */
    private <T> Boolean userCanEditAccessModel(final T key, final IUserCredentials credentials, final AuthorizationDAO<T> dao)
            throws SQLException {
        if (credentials.getUser().isAdmin()) {
            return true;
        }

        final BaseAuthorizationDTO dto = dao.findByKey(key);
        if (dto != null) {
            return dto.getOwnerUsername().equals(credentials.getUsername());
        }

        // the entity is not persisted, we can edit it
        return true;
    }

    /**
     * Reads and writes with the credentials of the "teltavo" user. The group and permission type
     * are kept and only the owner changes. The attribute must exist and be readable by that user;
     * otherwise getAttributeAccessModel returns null and the next line fails.
     */
    public void changeAttributeOwnershipToTeltavo(final String columnName, final IUserCredentials credentials) {
        // Both the read and the save run as "teltavo". changeAccessModel therefore succeeds only
        // when "teltavo" is an admin or already owns the attribute. For a non-admin "teltavo", the
        // requested owner must also match the current owner.
        final IUserCredentials teltavoCredentials = userManager.getUserCredentials(TELTAVO);
        AccessModel attributeAccessModel = getAttributeAccessModel(columnName, teltavoCredentials);
        // we have to rebuild the AccessModel with the same permissions so we can grant ownership to teltavo.
        AccessModel ownedByTeltavo = new AccessModel(TELTAVO, attributeAccessModel.getSharedGroup(), attributeAccessModel.getPermissionType());
        saveAttributeAccessModel(columnName, ownedByTeltavo, teltavoCredentials);
    }

    /**
     * The tag set is rebuilt on each call, and a match on any one of the three tags makes the
     * attribute underlying.
     */
    private boolean isUnderlyingAttribute(final String name) {
        final Set<Tag> underlyingAttributeTags = Sets.newHashSet(Tag.EXPOSURE, Tag.CLASSIFICATION_ATTRIBUTE, Tag.HOLDINGS);
        return attributeTagManager.containsAny(name, underlyingAttributeTags);
    }

    /**
     * Only GROUP_OF_FACTORS marks a classification as underlying.
     */
    private boolean isUnderlyingClassification(final String name) {
        final Set<Tag> underlyingClassificationTags = Sets.newHashSet(Tag.GROUP_OF_FACTORS);
        return classificationTagManager.containsAny(name, underlyingClassificationTags);
    }

}
