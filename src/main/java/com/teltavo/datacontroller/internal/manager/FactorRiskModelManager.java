package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.cache.DataTableDirectoryCache;
import com.teltavo.dataaccess.dao.DataAssetDAO;
import com.teltavo.dataaccess.dao.DataColumnOccurrenceDAO;
import com.teltavo.dataaccess.dao.DataColumnTagDAO;
import com.teltavo.dataaccess.dao.DataFactorColumnDAO;
import com.teltavo.dataaccess.dao.DataFactorDAO;
import com.teltavo.dataaccess.dao.FactorDAO;
import com.teltavo.dataaccess.dao.FactorOccurrenceDAO;
import com.teltavo.dataaccess.dao.ModelDirectoryDAO;
import com.teltavo.dataaccess.dao.ModelOccurrenceDAO;
import com.teltavo.dataaccess.dao.ModelSpecificCovarianceDAO;
import com.teltavo.dataaccess.dao.ModelTagDAO;
import com.teltavo.dataaccess.dto.BaseAuthorizationDTO;
import com.teltavo.dataaccess.dto.DataAssetDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataFactorColumnDTO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.dto.FactorDTO;
import com.teltavo.dataaccess.dto.FactorOccurrenceDTO;
import com.teltavo.dataaccess.dto.ModelDirectoryDTO;
import com.teltavo.dataaccess.dto.ModelOccurrenceDTO;
import com.teltavo.dataaccess.dto.ModelSpecificCovarianceDTO;
import com.teltavo.dataaccess.dto.ModelTagDTO;
import com.teltavo.dataaccess.key.ModelOccurrenceKey;
import com.teltavo.dataaccess.key.ModelTagKey;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.dataaccess.table.ModelAssetDataTableConfiguration;
import com.teltavo.dataaccess.table.ModelFactorDataTableConfiguration;
import com.teltavo.dataaccess.table.ModelSpecificCovarianceDataTableConfiguration;
import com.teltavo.dataaccess.util.ConnectionUtil;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.cache.generational.manager.FactorRiskModelGenerationalManager;
import com.teltavo.datacontroller.internal.manager.helper.GroupsHelper;
import com.teltavo.datacontroller.internal.manager.helper.IAnalysisTaskHook;
import com.teltavo.datacontroller.internal.manager.internal.FilterNames;
import com.teltavo.datacontroller.internal.manager.internal.IFilterNames;
import com.teltavo.datacontroller.internal.manager.tag.FactorRiskModelTagManager;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.datacontroller.internal.util.SqlDateUtils;
import com.teltavo.db.commons.mybatis.provider.SqlMapClientProvider;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorCovariances;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;
import com.teltavo.model.riskmodel.ModelType;
import com.teltavo.model.riskmodel.SpecificCovariance;
import com.teltavo.model.view.FactorRiskModelViewSummary;
import com.teltavo.utils.IdentityName;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Data manager for factor risk models: plain and encrypted saves, asset-restricted reads and name
 * filtering, all built on the DAOs and managers injected below.
 */
public class FactorRiskModelManager implements IDataManagerAssetGet<FactorRiskModel>, IDataManagerSaveEncrypted<FactorRiskModel>,
        IFilterNames {

    /**
     * Suffix used to build factor names and factor column display names: an exposure attribute
     * named "M.Beta" becomes the factor "M.Beta.cov". stripCov and
     * factorNameShouldAlwaysEndWithCov add and remove it.
     */
    public static final String COVARIANCE = "cov";
    /**
     * Word that validateNameForModelType forbids, compared case-insensitively, in the unprefixed
     * name of a NON_TELTAVO model.
     */
    public static final String SPLIT_WORD = "Teltavo";
    /**
     * Column name suffix joined to a model name with a dot ("M" gives "M.Specific Risk") to find
     * the aliases that point at related partial models.
     */
    static final String SP_RISK = "Specific Risk";
    /**
     * Message prefix for DataExceptions raised by saves and entity writes; the cause's message is
     * appended.
     */
    private static final String ERROR_SAVING_FACTOR_RISK_MODEL = "Error saving factor risk model ";
    private static final Logger LOG = Logger.getLogger(FactorRiskModelManager.class);

    @Inject
    private AttributeManager attributeMgr;
    @Inject
    private AssetManager assetMgr;
    @Inject
    private FactorRiskModelTagManager modelTagMgr;
    @Inject
    private CurrencyManager currencyMgr;
    @Inject
    private DataTableDirectoryManager dataTableDirMgr;
    @Inject
    private FactorRiskModelGenerationalManager factorRiskModelGenerationalManager;
    @Inject
    private DataColumnDirectoryManager dataColDirMgr;
    @Inject
    private ClassificationManager classificationManager;
    @Inject
    private ClassificationSchemeManager classificationSchemeManager;
    @Inject
    private ModelDirectoryDAO modelDirDAO;
    @Inject
    private ModelOccurrenceDAO modelOccurDAO;
    @Inject
    private FactorDAO factorDAO;
    @Inject
    private FactorOccurrenceDAO factorOccurrenceDAO;
    @Inject
    private DataFactorColumnDAO dataFactorColDAO;
    @Inject
    private DataAssetDAO dataAssetDAO;
    @Inject
    private ModelSpecificCovarianceDAO modelSpecificCovarianceDAO;
    @Inject
    private ModelTagDAO modelTagDAO;
    @Inject
    private UserManager userManager;
    @Inject
    private DataColumnOccurrenceDAO dataColumnOccurrenceDAO;
    @Inject
    private DataColumnTagDAO dataColumnTagDAO;
    @Inject
    private DataFactorDAO dataFactorDAO;
    @Inject
    private SqlMapClientProvider provider;
    @Inject
    private FactorRiskModelSpecificCovariancesManager factorRiskModelSpecificCovariancesManager;
    @Inject
    private GroupManager groupManager;
    @Inject
    private DataColumnAliasManager dataColumnAliasManager;
    @Inject
    private PortfolioManager portfolioManager;
    /**
     * Second injected DataTableDirectoryManager. Lookups by table type and suffix, table drops and
     * directory-row deletes go through this field, while saving tables and removing table indexes
     * use dataTableDirMgr.
     */
    @Inject
    private DataTableDirectoryManager dataTableDirectoryManager;
    /**
     * Second injected DataColumnDirectoryManager, used only to delete column directory rows by
     * table id; column creation, lookup and cache clearing go through dataColDirMgr.
     */
    @Inject
    private DataColumnDirectoryManager dataColumnDirectoryManager;
    @Inject
    private DataTableDirectoryCache dataTableDirectoryCache;

    /**
     * Notified after a full save and after standalone saves of factor or specific covariances,
     * with the model name and date that changed.
     */
    @Inject
    private IAnalysisTaskHook analysisTaskHook;

    public void save(final FactorRiskModel frm, final Set<Attribute<?>> frmAttributes, final IUserCredentials credentials,
            final EncryptionType encryption, final Set<String> sparseAttributesNames) {
        // Saves with the given encryption and marks the occurrence as having risk, returns and
        // exposures, so reads that filter on those three flags will see it.
        saveFactorRiskModel(frm, frmAttributes, credentials, encryption, sparseAttributesNames, true, true, true);
    }

    public void save(final FactorRiskModel frm, final Set<Attribute<?>> frmAttributes, final IUserCredentials credentials,
            final Set<String> sparseAttributesNames) {
        // Keeps the model's stored encryption. getCurrentEncryption throws
        // ModelObjectNotFoundException when no directory row exists, so this overload only works
        // for models that are already registered.
        saveFactorRiskModel(frm, frmAttributes, credentials, getCurrentEncryption(frm.getName()), sparseAttributesNames, true, true, true);
    }

    public void save(final FactorRiskModel frm, final Set<Attribute<?>> frmAttributes, final IUserCredentials credentials,
            final EncryptionType encryption) {
        // No sparse attribute names are passed, so every attribute is written in the default,
        // non-sparse way.
        save(frm, frmAttributes, credentials, encryption, new HashSet<String>());
    }

    @Override
    public void save(final FactorRiskModel frm, final IUserCredentials credentials, final EncryptionType encryption) {
        // Delegates with updateOnly false and no extra attributes; all three occurrence flags end
        // up true.
        save(frm, false, credentials, encryption);
    }

    public void save(final FactorRiskModel frm, final IUserCredentials credentials) {
        // Reuses the stored encryption, so it throws ModelObjectNotFoundException for a model that
        // does not yet exist.
        save(frm, false, credentials, getCurrentEncryption(frm.getName()));
    }

    public void save(final FactorRiskModel frm, final boolean updateOnly, final IUserCredentials credentials, final EncryptionType encryption) {
        // Delegates with an empty set of extra attributes and the given encryption; the updateOnly
        // flag is not passed on.
        save(frm, Collections.<Attribute<?>> emptySet(), credentials, encryption);
    }

    public void save(final FactorRiskModel frm, final Set<Attribute<?>> frmAttributes, final IUserCredentials credentials,
            final EncryptionType encryption, final Set<String> sparseAttributesNames, final boolean hasRisk, final boolean hasReturn,
            final boolean hasExposure) {
        // The only public overload that lets the caller set the three occurrence flags. An
        // occurrence saved with any flag false is skipped by getHeaders, get and getSpecificRisks.
        saveFactorRiskModel(frm, frmAttributes, credentials, encryption, sparseAttributesNames, hasRisk, hasReturn, hasExposure);
    }

    /**
     * Each save overload ends here. Order matters: checks first, then the factor occurrences for
     * the date are removed and rebuilt, attributes are written before the directory row, the
     * directory row before the occurrence (which needs its model id), and covariances and tags
     * after that. SQL and IO failures are wrapped in DataException; earlier writes are not rolled
     * back here.
     */
    private void saveFactorRiskModel(final FactorRiskModel frm, final Set<Attribute<?>> frmAttributes, final IUserCredentials credentials,
            final EncryptionType encryption, final Set<String> sparseAttributesNames, final boolean hasRisk, final boolean hasReturn,
            final boolean hasExposure) {
        Preconditions.checkNotNull(frm, "frm cannot be null");
        // Write permission is checked on the model as stored; for a model with no directory row
        // canWrite still consults AuthorizationUtils before returning true.
        validateCanWrite(frm.getName(), credentials);

        final FactorRiskModelEntity entity = getFactorRiskModelEntity(frm, encryption);
        // A null attribute set is treated as empty, and every attribute in it must be writable by
        // the caller, or a PermissionViolationException listing the unwritable names is thrown.
        final Set<Attribute<?>> attributes = getAttributesToWrite(frmAttributes, credentials);
        // Besides building the log text, this throws IllegalArgumentException when any extra
        // attribute's prefix differs from the model name.
        final String attributeNames = getAttributeNames(frm.getName(), attributes);

        LOG.debug("starting to save risk model " + frm.getName() + ", frm attributes " + attributeNames + " for date " + frm.getDate());

        // The three checks run before anything is deleted, so a rejected save leaves stored data
        // as it was.
        this.validateEncryptionTypeIsNotChanged(entity, credentials);
        this.validateModelTypeIsNotChanged(entity, credentials);
        this.validateNameForModelType(entity);

        try {
            // Factor occurrences for this model and date are cleared first; saveCovariances later
            // writes one occurrence per factor in the new matrix, so factors dropped from the
            // model vanish from this date.
            factorOccurrenceDAO.deleteByModelNameAndDate(frm.getName(), frm.getDate());

            // save the base currency to currency table
            Integer currencyId = null;
            if (frm.getBaseCurrency() != null) {
                // The base currency is saved first so that its id can be resolved and stored on
                // the model occurrence; with no base currency the occurrence gets a null currency
                // id.
                currencyMgr.save(frm.getBaseCurrency(), credentials);
                currencyId = currencyMgr.getId(frm.getBaseCurrency());
            }

            LOG.debug("saving exposures, specific risk and other frm attributes together");
            Set<Attribute<?>> attributeSet = new HashSet<Attribute<?>>();
            List<Attribute<Double>> factorExposures = frm.getFactorExposures();
            attributeSet.addAll(factorExposures);
            // Adding the exposures to a set drops equal attributes, so a smaller set means
            // duplicates: three exposures of which two are equal give a set of size 2, and the
            // save is refused. The check runs before specific risk and extra attributes are added,
            // so it only concerns exposures.
            if (attributeSet.size() < factorExposures.size()) {
                throw new IllegalStateException("Exposure attributes are not unique, risk model cannot be saved");
            }
            attributeSet.add(frm.getSpecificRisks());
            attributeSet.addAll(attributes);
            if (!attributeSet.isEmpty()) {

                // Exposures, specific risk and extra attributes are written in one call into the
                // model's asset table.
                saveModelAttributes(frm, attributeSet, encryption, sparseAttributesNames, credentials);
            }

            LOG.info("saving to model directory");
            // The specific risk attribute's name is stored as the directory's column display name;
            // getSpecificRisk later uses it to find that attribute again.
            ModelDirectoryDTO dto = saveToModelDirectory(entity, frm.getSpecificRisks().getName(), credentials);

            LOG.info("saving to model occurrence");
            // The returned directory row supplies the model id; for a new model it exists only
            // after saveOrUpdate, which is why the occurrence is written after the directory.
            saveModelOccurrence(dto.getModelId(), frm.getDate(), currencyId, hasRisk, hasReturn, hasExposure, credentials);

            LOG.info("saving covariances");
            Stopwatch timer = Stopwatch.createStarted();
            // saveCovariances needs the factor exposures in the same order as the matrix rows,
            // since row i is named after exposure i.
            saveCovariances(frm, credentials);
            LOG.info("time to save covariances for " + frm.getName() + " : " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");

            timer.reset().start();
            LOG.info("saving specific covariances");
            // Specific covariances for the date are deleted and rewritten even when the new set is
            // empty, which simply clears them.
            saveSpecificCovariances(frm, credentials);
            LOG.info("time to save specific covariances for " + frm.getName() + " : " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");

            LOG.info("saving tags");
            modelTagMgr.saveTags(frm, credentials);

            // Runs only after every write above has succeeded.
            analysisTaskHook.updateDependentAnalysisTasksForFactorRiskModel(frm.getName(), frm.getDate());

            LOG.info("FactorRiskModel " + frm.getName() + " for date " + frm.getDate() + " saved to database");
        } catch (final SQLException e) {
            throw new DataException(ERROR_SAVING_FACTOR_RISK_MODEL + e.getMessage(), e);
        } catch (IOException e) {
            throw new DataException(ERROR_SAVING_FACTOR_RISK_MODEL + e.getMessage(), e);
        }
    }

    /**
     * Returns the caller's set, or a new empty set for null, after checking the caller may write
     * every attribute in it.
     */
    private Set<Attribute<?>> getAttributesToWrite(final Set<Attribute<?>> frmAttributes, final IUserCredentials credentials) {
        Set<Attribute<?>> attributes = frmAttributes;
        if (attributes == null) {
            attributes = Sets.newHashSet();
        }
        validateCanWrite(attributes, credentials);
        return attributes;
    }

    private void saveModelAttributes(final FactorRiskModel frm, final Set<Attribute<?>> attributeSet, final EncryptionType encryption,
            final Set<String> sparseAttributesNames, final IUserCredentials credentials) {
        // Attributes go to the model's asset table, the same table getAssetDates and
        // getFactorRiskModelAttributeRelatedNames read from.
        DataTableConfiguration tableConfig = new ModelAssetDataTableConfiguration(frm.getName());
        attributeMgr.saveSet(tableConfig, attributeSet, credentials, encryption, sparseAttributesNames);
    }

    /**
     * Saves each model in turn with the given encryption; a failure stops the loop and leaves
     * models already saved in place.
     */
    public void saveSet(final Set<? extends FactorRiskModel> frms, final IUserCredentials credentials, final EncryptionType encryption) {
        for (final FactorRiskModel frm : frms) {
            save(frm, false, credentials, encryption);
        }
    }

    @Override
    public void saveSet(final Set<? extends FactorRiskModel> objects, final IUserCredentials credentials, final EncryptionType encryption,
            final Set<String> sparseObjects) {
        // The sparse names are not forwarded; each model is saved without sparse attributes.
        saveSet(objects, credentials, encryption);
    }

    public void saveSet(final Set<? extends FactorRiskModel> objects, final IUserCredentials credentials, final Set<String> sparseObjects) {
        // The sparse names are not forwarded; each model keeps its stored encryption.
        saveSet(objects, credentials);
    }

    public void saveSet(final Set<? extends FactorRiskModel> frms, final IUserCredentials credentials) {
        for (final FactorRiskModel frm : frms) {
            // The stored encryption is looked up per model, so a model that does not yet exist
            // makes getCurrentEncryption throw and stops the loop.
            save(frm, false, credentials, getCurrentEncryption(frm.getName()));
        }
    }

    @Override
    public SortedSet<FactorRiskModel> getHeaders(final String frmName, final LocalDate startDate, final LocalDate endDate,
            final IUserCredentials credentials) {
        LOG.debug("getHeaders name: " + frmName + " startDate:" + startDate + " endDate:" + endDate);
        // A null name means "all models the caller can shallow-read", each of which goes back
        // through this method with its own name.
        if (frmName == null) {
            return getAllHeaders(startDate, endDate, credentials);
        }

        return getHeadersForModel(frmName, startDate, endDate, credentials);
    }

    private SortedSet<FactorRiskModel> getHeadersForModel(final String frmName, final LocalDate startDate, final LocalDate endDate,
            final IUserCredentials credentials) {
        try {
            // Headers come back in a TreeSet, so FactorRiskModel's natural order decides their
            // order and which ones count as duplicates.
            SortedSet<FactorRiskModel> frms = Sets.newTreeSet();
            ModelDirectoryDTO dto = modelDirDAO.findByName(frmName);

            // Permission is checked before the null test, so the outcome for a missing model
            // depends on how AuthorizationUtils treats a null row; either way an empty set is
            // returned.
            if (!shallowCanRead(dto, credentials)) {
                return Sets.newTreeSet();
            }

            if (dto == null) {
                return frms;
            }

            Set<Tag> tags = modelTagMgr.getTags(frmName);

            ModelType modelType = ModelType.fromName(dto.getModelType());

            // Name and description come from the stored row, so the returned headers carry the
            // stored spelling of the name.
            return getRiskModelHeaders(dto.getName(), dto.getDescription(), modelType, tags, startDate, endDate, credentials);
        } catch (final SQLException ex) {
            throw new DataException("Error gettting factor risk model " + frmName, ex);
        }
    }

    private SortedSet<FactorRiskModel> getAllHeaders(final LocalDate startDate, final LocalDate endDate, final IUserCredentials credentials) {
        SortedSet<FactorRiskModel> frms = Sets.newTreeSet();

        // Only a shallow read check is applied here, so headers may be returned for models whose
        // attributes the caller cannot read.
        Set<String> names = getNamesForTagAndOwnerUserCanRead(null, null, credentials);
        for (String name : names) {
            frms.addAll(getHeaders(name, startDate, endDate, credentials));
        }

        return frms;
    }

    public FactorRiskModel get(final String name, final LocalDate date, @Nullable final Set<Asset> restrictSet,
            final IUserCredentials credentials) {
        try {
            // Unlike getHeaders, a full model needs the deep read check: every related attribute
            // and related internal model must be readable, or null is returned.
            ModelDirectoryDTO dto = modelDirDAO.findByName(name);

            if (dto == null || !deepCanRead(dto, credentials)) {
                return null;
            }

            Set<Tag> tags = modelTagMgr.getTags(name);

            ModelType modelType = ModelType.fromName(dto.getModelType());

            // restrictSet limits the assets in exposures, specific risk and specific covariances;
            // null means no restriction.
            return getRiskModel(dto.getName(), dto.getDescription(), modelType, tags, date, restrictSet, credentials);
        } catch (final SQLException ex) {
            throw new DataException("Error gettting factor risk model " + name, ex);
        }
    }

    @Override
    public Set<FactorRiskModel> getSet(final Set<String> frmNames, final LocalDate date, @Nullable final Set<Asset> restrictSet,
            final IUserCredentials credentials) {
        LOG.debug("getSet name: " + frmNames + " date:" + date);
        // Models the caller cannot deep-read, or that have no valid occurrence on the date, are
        // silently left out.
        SortedSet<FactorRiskModel> frms = new TreeSet<FactorRiskModel>();
        for (String frmName : frmNames) {
            FactorRiskModel frm = get(frmName, date, restrictSet, credentials);
            if (frm != null) {
                frms.add(frm);
            }
        }

        return frms;
    }

    @Override
    public FactorRiskModel getFromHeader(final FactorRiskModel frmHeader, @Nullable final Set<Asset> restrictSet,
            final IUserCredentials credentials) {
        Preconditions.checkNotNull(frmHeader, "frmHeader cannot be null");

        // Only the header's name and date are used; the rest of the header is rebuilt from
        // storage.
        return get(frmHeader.getName(), frmHeader.getDate(), restrictSet, credentials);
    }

    @Override
    public SortedSet<LocalDate> getDatesPresent(final String name, final LocalDate startDate, final LocalDate endDate,
            final IUserCredentials credentials) {
        try {
            // With no name, dates are gathered across all models the caller may see.
            if (name == null) {
                return getAllDatesPresent(startDate, endDate, credentials);
            }

            // The shallow read check alone decides; an unreadable model yields an empty set, not
            // an exception.
            if (!shallowCanRead(name, credentials)) {
                return new TreeSet<LocalDate>();
            }

            // Dates come from model occurrences without filtering on the risk, return or exposure
            // flags, so they can include dates get would return null for.
            List<LocalDate> dates = modelOccurDAO.findDatesPresent(name, startDate, endDate);
            return new TreeSet<LocalDate>(dates);
        } catch (final SQLException ex) {
            throw new DataException("Error getting dates for risk model " + name, ex);
        }
    }

    private SortedSet<LocalDate> getAllDatesPresent(final LocalDate startDate, final LocalDate endDate, final IUserCredentials credentials)
            throws SQLException {

        // Get all dates. For non-admin users, only dates when they have at least one readable model
        if (credentials.getUser().isAdmin()) {
            List<LocalDate> dates = modelOccurDAO.findDatesPresent((String) null, startDate, endDate);
            return new TreeSet<LocalDate>(dates);
        }

        // Only return dates when user can see at least one model.
        SortedSet<String> names = getNamesForTagAndOwnerUserCanRead(null, null, credentials);
        // For other users the query is limited to the readable model names; a date is returned
        // when at least one of those models has an occurrence on it.
        List<LocalDate> dates = modelOccurDAO.findDatesPresent(names, startDate, endDate);
        return new TreeSet<LocalDate>(dates);
    }

    @Override
    @FilterNames
    public SortedSet<String> getNames(final IUserCredentials credentials) {
        // Names from every directory row, with no tag or owner filter, kept when the caller can
        // shallow-read them.
        return getNamesForTagAndOwnerUserCanRead(null, null, credentials);
    }

    /**
     * Returns the names of the models that are active at any time in [startDate, endDate]
     */
    @Override
    @FilterNames
    public SortedSet<String> getActiveNames(final LocalDate startDate, final LocalDate endDate, final IUserCredentials credentials) {
        try {

            // The DAO returns the directory rows active somewhere in the range; only the shallow
            // read check filters them.
            List<BaseAuthorizationDTO> dtos = modelDirDAO.findAllNamesDynamic(startDate, endDate);

            SortedSet<String> names = Sets.newTreeSet();
            for (BaseAuthorizationDTO dto : dtos) {
                if (shallowCanRead(dto, credentials)) {
                    names.add(dto.getName());
                }
            }

            return names;
        } catch (final SQLException ex) {
            throw new DataException("Error getting active factor risk model names", ex);
        }
    }

    public Set<FactorRiskModelEntity> getActive(final LocalDate startDate, final LocalDate endDate, final Tag tag,
            final IUserCredentials credentials) {
        try {

            // A non-null tag narrows the result to models carrying that tag; a null tag returns
            // every active model.
            if (tag != null) {
                return getActiveForTagsAndDates(tag, startDate, endDate, credentials);
            }

            return getActiveForDates(startDate, endDate, credentials);
        } catch (final SQLException ex) {
            throw new DataException("Error getting active factor risk model", ex);
        }
    }

    private Set<FactorRiskModelEntity> getActiveForDates(final LocalDate startDate, final LocalDate endDate, final IUserCredentials credentials)
            throws SQLException {
        Set<FactorRiskModelEntity> entities = Sets.newHashSet();
        // A null name asks the DAO for every model active in the range.
        List<ModelDirectoryDTO> dtos = modelDirDAO.findAllDynamic(null, startDate, endDate);

        for (ModelDirectoryDTO dto : dtos) {
            // Each readable model costs one extra tag query.
            if (shallowCanRead(dto.getName(), credentials)) {
                Set<Tag> tags = Sets.newHashSet();

                List<ModelTagDTO> tagsForDto = modelTagDAO.findAllTagsPresent(dto.getName());
                for (ModelTagDTO tagForDTO : tagsForDto) {
                    tags.add(new Tag(tagForDTO.getTagName(), tagForDTO.getTagDescription()));
                }

                // Entities are built with encryption NONE and no specific risk attribute name;
                // only name, description, tags and model type come from storage.
                entities.add(new FactorRiskModelEntity(dto.getName(), dto.getDescription(), tags, EncryptionType.NONE, ModelType.fromName(dto
                        .getModelType())));
            }
        }
        return entities;
    }

    private Set<FactorRiskModelEntity> getActiveForTagsAndDates(final Tag tag, final LocalDate startDate, final LocalDate endDate,
            final IUserCredentials credentials) throws SQLException {
        Preconditions.checkNotNull(tag);

        Set<FactorRiskModelEntity> entities = Sets.newHashSet();
        // Each row names a model that carries the tag and is active in the range, along with its
        // description and type.
        List<ModelTagDTO> modelsForTag = modelTagDAO.findAllActiveByTag(tag.getName(), startDate, endDate);
        for (ModelTagDTO modelTagDTO : modelsForTag) {
            if (shallowCanRead(modelTagDTO.getModelName(), credentials)) {
                Set<Tag> tags = Sets.newHashSet();

                // The full tag set of each model is loaded, not just the tag searched for.
                List<ModelTagDTO> tagsForDto = modelTagDAO.findAllTagsPresent(modelTagDTO.getModelName());
                for (ModelTagDTO tagForDTO : tagsForDto) {
                    tags.add(new Tag(tagForDTO.getTagName(), tagForDTO.getTagDescription()));
                }

                ModelType modelType = ModelType.fromName(modelTagDTO.getModelType());

                entities.add(new FactorRiskModelEntity(modelTagDTO.getModelName(), modelTagDTO.getModelDescription(), tags, EncryptionType.NONE,
                        modelType));
            }
        }

        return entities;
    }

    @Override
    public SortedSet<FactorRiskModel> getHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate,
            final IUserCredentials credentials) {
        SortedSet<FactorRiskModel> frms = new TreeSet<FactorRiskModel>();

        // Tagged names are reduced to those readable by the caller, and the headers of each
        // remaining model are merged into one sorted set.
        Set<String> frmNames = modelTagMgr.getNamesByTag(tag.getName());
        Set<String> allTagNamesUserCanRead = filterNames(frmNames, credentials);
        for (String name : allTagNamesUserCanRead) {
            frms.addAll(getHeaders(name, startDate, endDate, credentials));
        }
        return frms;
    }

    /**
     * Intersection of the given names with every name the caller can shallow-read, returned as a
     * new sorted set; names with no directory row drop out.
     */
    private SortedSet<String> filterNames(Set<String> names, IUserCredentials credentials) {
        SortedSet<String> namesUserCanRead = getNamesForTagAndOwnerUserCanRead(null, null, credentials);
        return Sets.newTreeSet(Sets.intersection(names, namesUserCanRead));
    }

    @Override
    @FilterNames
    public SortedSet<String> getNamesForTag(final Tag tag, final IUserCredentials credentials) {
        return getNamesForTagAndOwnerUserCanRead(tag, null, credentials);
    }

    @FilterNames
    public SortedSet<String> getNamesForTagAndOwner(Tag tag, String ownerUsername, IUserCredentials credentials) {
        return getNamesForTagAndOwnerUserCanRead(tag, ownerUsername, credentials);
    }

    private SortedSet<String> getNamesForTagAndOwnerUserCanRead(Tag tag, String ownerUsername, IUserCredentials credentials) {
        try {
            // A null tag or owner is passed to the DAO as null; getNames relies on this to list
            // every model.
            String tagname = tag == null ? null : tag.getName();
            List<BaseAuthorizationDTO> names = modelDirDAO.findAllBaseAuthorizationsByTagAndOwner(tagname, ownerUsername);
            return filterNamesUserCanRead(names, credentials);
        } catch (SQLException ex) {
            throw new DataException("Error getting names for owner " + ownerUsername + " and tag " + (tag == null ? null : tag.getName()), ex);
        }
    }

    @Override
    @FilterNames
    public SortedSet<String> getActiveNamesForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate,
            final IUserCredentials credentials) {
        // The tag manager's date-bounded lookup selects tagged models active in the range before
        // the read filter.
        SortedSet<String> names = modelTagMgr.getNamesByTag(tag.getName(), startDate, endDate);

        return filterNames(names, credentials);
    }

    @Override
    public Set<Tag> getTagsForName(final String name, final IUserCredentials credentials) {
        // Callers without shallow read access get an empty set rather than an exception.
        if (!shallowCanRead(name, credentials)) {
            return Sets.newHashSet();
        }

        return modelTagMgr.getTags(name);
    }

    /**
     * Returns one entry for every requested name. The value is the stored encryption, or null when
     * the model has no row or the caller cannot shallow-read it. Example: for {"A","B"} with only
     * A stored and readable, the map is {A=its encryption, B=null}.
     */
    public Map<String, EncryptionType> areEncrypted(final Set<String> modelNames, final IUserCredentials credentials) {
        Map<String, EncryptionType> map = Maps.newHashMap();
        try {
            List<String> nameList = Lists.newArrayList();
            nameList.addAll(modelNames);
            // One query loads all requested rows; each name is then matched in memory.
            List<ModelDirectoryDTO> dtos = modelDirDAO.findAllByModelNameList(nameList);
            for (String name : modelNames) {
                ModelDirectoryDTO dto = getByNameFromList(name, dtos);
                if (dto != null && shallowCanRead(dto, credentials)) {
                    map.put(name, EncryptionType.fromName(dto.getEncryptionTypeName()));
                } else {
                    map.put(name, null);
                }
            }
            return map;
        } catch (final SQLException e) {
            throw new DataException("Error getting encryption states", e);
        }
    }

    /**
     * Returns null both for a missing model and for one the caller cannot read;
     * validateEncryptionTypeIsNotChanged treats null as "nothing to compare".
     */
    public EncryptionType isEncrypted(final String modelName, final IUserCredentials credentials) {
        Map<String, EncryptionType> map = areEncrypted(Sets.newHashSet(modelName), credentials);
        return map.get(modelName);
    }

    public SortedSet<LocalDate> getAssetDates(final String frmName, final Asset asset, final IUserCredentials credentials) {
        if (!shallowCanRead(frmName, credentials)) {
            return Sets.newTreeSet();
        }

        SortedSet<LocalDate> dates = new TreeSet<LocalDate>();

        try {
            // A model can own more than one asset table with its suffix; each table is searched
            // for rows of the asset's primary symbol.
            List<DataTableDirectoryDTO> tables = dataTableDirectoryManager.findAllByTableTypeAndSuffix(DataTableType.MODEL_ASSET, frmName);

            for (DataTableDirectoryDTO table : tables) {
                List<DataAssetDTO> dataAssetDTOs = dataAssetDAO.findAllByPrimarySymbol(table.getTableDisplayName(), asset.getSymbol());
                for (final DataAssetDTO dto : dataAssetDTOs) {
                    dates.add(dto.getDate());
                }
            }

            // keep only the dates present in the model occurrences
            final SortedSet<LocalDate> completionDates = getDatesPresent(frmName, null, null, credentials);

            // Only dates that also have a model occurrence are kept: an asset row on a date with
            // no occurrence is left out.
            dates.retainAll(completionDates);
            return dates;
        } catch (final SQLException ex) {
            throw new DataException("Error getting dates for asset " + asset.getSymbol() + " in factor risk model " + frmName, ex);
        }
    }

    private SortedSet<FactorRiskModel> getRiskModelHeaders(final String name, final String description, final ModelType modelType,
            final Set<Tag> tags, final LocalDate startDate, final LocalDate endDate, final IUserCredentials credentials) throws SQLException {
        SortedSet<FactorRiskModel> frms = new TreeSet<FactorRiskModel>();

        LOG.debug("getRiskModelHeaders - " + name + " startDate:" + startDate + " endDate:" + endDate);

        List<ModelOccurrenceDTO> occurrences = modelOccurDAO.findByDateDynamic(name, startDate, endDate);

        Map<Integer, Currency> currencies = currencyMgr.getIdMap();

        for (ModelOccurrenceDTO occDto : occurrences) {
            // Occurrences missing any of the three flags are skipped, so a model saved with
            // hasRisk false has no header for that date.
            if (!occDto.getHasExposures() || !occDto.getHasReturns() || !occDto.getHasRisk()) {
                continue;
            }
            // A header has no specific risk, an empty exposure list and an empty matrix; only
            // name, description, date, base currency, tags and type are filled in.
            FactorRiskModel frm = new FactorRiskModel(name, description, occDto.getDate(), null, new ArrayList<Attribute<Double>>(),
                    new Array2DRowRealMatrix(), currencies.get(occDto.getBaseCurrencyId()), tags, modelType);

            frms.add(frm);
        }

        return frms;
    }

    /**
     * Builds the full model for one date. Occurrences are read for exactly [date, date] and
     * filtered to those with all three flags; the first remaining one sets the model date and base
     * currency. Returns null when none qualify.
     */
    private FactorRiskModel getRiskModel(final String name, final String description, final ModelType modelType, final Set<Tag> tags,
            final LocalDate date, @Nullable final Set<Asset> restrictSet, final IUserCredentials credentials) throws SQLException {

        Stopwatch overallTimer = Stopwatch.createStarted();
        LOG.debug("getRiskModel - " + name + " date:" + date);
        List<ModelOccurrenceDTO> occurrences = getOccurrences(name, date);
        List<ModelOccurrenceDTO> validOccurrences = removeModelsWithoutReturnsRiskAndExposure(occurrences);

        if (validOccurrences.isEmpty()) {
            return null;
        }

        Stopwatch timer = Stopwatch.createStarted();
        final ModelOccurrenceDTO occDto = validOccurrences.get(0);

        LocalDate modelDate = occDto.getDate();

        LOG.debug("Getting factor exposures");
        // Exposure keys are factor names ending in ".cov"; the attributes themselves are renamed
        // without the suffix.
        Map<String, Attribute<Double>> factorExposuresMap = getFactorExposuresInternal(name, null, modelDate, restrictSet, credentials);
        LOG.debug("getFactorExposures duration - " + timer.elapsed(TimeUnit.MILLISECONDS));

        timer.reset().start();

        List<Attribute<Double>> exposures = new ArrayList<Attribute<Double>>();
        Map<String, Integer> factorNameToIndexMap = new HashMap<String, Integer>();
        // Each factor is given the index of its exposure in the list, so matrix row i and column i
        // match exposures.get(i). Both follow the HashMap's iteration order, so the order can
        // differ between calls but the two always agree.
        for (Map.Entry<String, Attribute<Double>> entry : factorExposuresMap.entrySet()) {
            String factorName = entry.getKey();
            factorNameToIndexMap.put(factorName, exposures.size());

            Attribute<Double> exposure = entry.getValue();
            exposures.add(exposure);
        }

        // The specific risk column name is read from the directory by model id, and the attribute
        // is fetched for the model date with the same asset restriction.
        Attribute<Double> spRisk = getSpecificRisk(occDto, modelDate, restrictSet, credentials);

        // Matrix entries with no stored value stay 0.0.
        RealMatrix covariances = getCovarianceMatrix(name, factorNameToIndexMap, occDto.getDate());
        LOG.debug("getCovariances duration - " + timer.elapsed(TimeUnit.MILLISECONDS));
        // The count logged is rows squared, i.e. every cell of the square matrix, not the number
        // of stored values.
        LOG.debug(String.format("Retrieved %d covariances", covariances.getRowDimension() * covariances.getRowDimension()));

        Currency currency = currencyMgr.getIdMap().get(occDto.getBaseCurrencyId());
        FactorRiskModel frm = new FactorRiskModel(name, description, modelDate, spRisk, exposures, covariances, currency, tags, modelType);
        Set<SpecificCovariance> specCov = Collections.emptySet();

        // An empty restrict set means no asset is allowed, so the specific covariance query is
        // skipped and an empty set is kept; null means all assets.
        if (restrictSet == null || !restrictSet.isEmpty()) {

            // If restrict set is null, it can read all assets. Otherwise, only
            // assets in the restrict set are kept.
            specCov = getSpecificCovariance(name, modelDate, restrictSet);
        }
        frm.setSpecificCovariances(specCov);

        LOG.debug("overall duration - " + overallTimer.elapsed(TimeUnit.MILLISECONDS));
        return frm;
    }

    /**
     * Get the specific risks
     * 
     * @param name name of FRM
     * @param date effective date
     */
    public Attribute<Double> getSpecificRisks(final String name, final LocalDate date, @Nullable final Set<Asset> restrictSet,
            final IUserCredentials credentials) {
        LOG.debug("getSpecificRisks - " + name + " date:" + date);
        List<ModelOccurrenceDTO> occurrences;

        try {
            // Same occurrence selection as the full read: exactly the requested date, all three
            // flags required, first match used. No permission check is made here.
            occurrences = getOccurrences(name, date);
        } catch (SQLException e) {
            throw new DataException("Error getting ocurrences for model " + name + " and date " + date, e);
        }

        List<ModelOccurrenceDTO> validOccurrences = removeModelsWithoutReturnsRiskAndExposure(occurrences);

        if (validOccurrences.isEmpty()) {
            // Null means there is no occurrence with all three flags on that date.
            return null;
        }

        final ModelOccurrenceDTO occDto = validOccurrences.get(0);
        LocalDate modelDate = occDto.getDate();
        Attribute<Double> spRisk;

        try {
            spRisk = getSpecificRisk(occDto, modelDate, restrictSet, credentials);

        } catch (SQLException e) {
            throw new DataException("Error getting specific risks for model " + name + " and date " + modelDate, e);
        }

        return spRisk;
    }

    public FactorCovariances getFactorCovariances(String frmName, LocalDate date, IUserCredentials credentials) {

        LOG.debug("getFactorCovariances - " + frmName + " date:" + date);
        // The directory must list the model as active on the date, otherwise
        // ModelObjectNotFoundException is thrown before any permission check.
        if (!existsOnDate(frmName, date)) {
            throw new ModelObjectNotFoundException(
                    String.format("Factor risk model '%s' does not exist on date '%s' therefore cannot request covariances", frmName,
                            date.toString()));
        }

        // Can't read covariances but should still be able to see model
        if (!deepCanRead(frmName, credentials)) {
            LOG.debug(String.format("User %s cannot read FactorRiskModel %s, therefore cannot read covariances", credentials.getUsername(),
                    frmName));
            // A caller who cannot deep-read the model gets an empty FactorCovariances, not an
            // exception.
            return new FactorCovariances();
        }

        Map<String, Attribute<Double>> factorExposuresMap = null;
        try {
            factorExposuresMap = getFactorExposuresInternal(frmName, null, date, null, credentials);
        } catch (SQLException ex) {
            // The SQL exception's text is appended to the message rather than kept as the cause.
            throw new DataException("Could not get factor exposures from the database." + ex);
        }

        List<Attribute<Double>> exposures = new ArrayList<Attribute<Double>>();
        Map<String, Integer> factorNameToIndexMap = new HashMap<String, Integer>();
        // Builds the same factor-to-index map as the full read, so matrix rows and columns follow
        // the exposure map's iteration order.
        for (Map.Entry<String, Attribute<Double>> entry : factorExposuresMap.entrySet()) {
            String factorName = entry.getKey();
            factorNameToIndexMap.put(factorName, exposures.size());

            Attribute<Double> exposure = entry.getValue();
            exposures.add(exposure);
        }

        Set<String> factorNames = Sets.newLinkedHashSet();
        // The names are taken from the same map in the same iteration order, so the i-th name
        // labels row and column i of the matrix. ".cov" is removed, e.g. "M.Beta.cov" becomes
        // "M.Beta".
        for (String factorNameWithCov : factorExposuresMap.keySet()) {
            factorNames.add(stripCov(factorNameWithCov));
        }

        RealMatrix covarianceMatrix = new Array2DRowRealMatrix();
        try {
            covarianceMatrix = getCovarianceMatrix(frmName, factorNameToIndexMap, date);
        } catch (SQLException ex) {
            throw new DataException("Error getting covariance matrix for factor risk model " + frmName, ex);
        }

        return new FactorCovariances(factorNames, covarianceMatrix);
    }

    public Set<String> getFactorNames(String frmName, LocalDate date, IUserCredentials credentials) {

        LOG.debug("getFactorCovariances - " + frmName + " date:" + date);
        // Existence on the date is checked first, so a missing model throws even for a caller who
        // could not read it.
        if (!existsOnDate(frmName, date)) {
            throw new ModelObjectNotFoundException(
                    String.format("Factor risk model '%s' does not exist on date '%s' therefore cannot request covariances", frmName,
                            date.toString()));
        }

        // Can't read covariances but should still be able to see model
        if (!deepCanRead(frmName, credentials)) {
            LOG.debug(String.format("User %s cannot read FactorRiskModel %s, therefore cannot read covariances", credentials.getUsername(),
                    frmName));
            // Without deep read access, an empty set comes back.
            return Sets.newHashSet();
        }

        Map<String, Attribute<Double>> factorExposuresMap = null;
        try {
            factorExposuresMap = getFactorExposuresInternal(frmName, null, date, null, credentials);
        } catch (SQLException ex) {
            throw new DataException("Could not get factor exposures from the database." + ex);
        }

        Set<String> factorNames = Sets.newLinkedHashSet();
        // Names keep the exposure map's iteration order, with the ".cov" suffix removed.
        for (String factorNameWithCov : factorExposuresMap.keySet()) {
            factorNames.add(stripCov(factorNameWithCov));
        }

        return factorNames;
    }

    /**
     * Loads a full model with no asset restriction and no permission check; saveFactorCovariances
     * uses it to confirm a valid occurrence exists on the date and to take its date.
     */
    private FactorRiskModel getRiskModel(final String name, final LocalDate date, final IUserCredentials credentials) throws SQLException {
        ModelDirectoryDTO modelDto = modelDirDAO.findByName(name);
        if (modelDto == null) {
            return null;
        }

        String desc = modelDto.getDescription();

        ModelType modelType = ModelType.fromName(modelDto.getModelType());

        List<ModelTagDTO> tagDTOs = modelTagDAO.findAllTagsPresent(name);
        Set<Tag> tags = Sets.newHashSet();
        for (ModelTagDTO dto : tagDTOs) {
            // Null tag rows are skipped.
            if (dto != null) {
                tags.add(new Tag(dto.getTagName(), dto.getTagDescription()));
            }
        }

        return getRiskModel(name, desc, modelType, tags, date, null, credentials);
    }

    private Set<Attribute<?>> getFactorExposureAttributes(final Multimap<LocalDate, String> factorColumnDateToNamesMap,
            final Set<Asset> restrictSet, final IUserCredentials credentials) {
        Set<Attribute<?>> factorExposureAttributes = Sets.newHashSet();
        // Exposure columns are grouped by the date their data column was bound, and each group is
        // fetched with one getSet call at that date. Example: columns A and B bound on one date
        // and C on another give two calls.
        for (LocalDate factorColumnDate : factorColumnDateToNamesMap.keySet()) {
            Set<String> factorColumnNames = Sets.newHashSet(factorColumnDateToNamesMap.get(factorColumnDate));
            factorExposureAttributes.addAll(attributeMgr.getSet(factorColumnNames, factorColumnDate, restrictSet, credentials));
        }

        return factorExposureAttributes;
    }

    private Attribute<Double> getSpecificRisk(final ModelOccurrenceDTO dto, final LocalDate modelDate, final Set<Asset> restrictSet,
            final IUserCredentials credentials) throws SQLException {
        // The directory row's column display name is the specific risk attribute's name; a null
        // name is wrapped in a singleton set and passed on.
        String specificRiskFactorName = getSpecificRiskFactorName(dto.getModelId());
        Attribute<Double> spRisk = null;
        // Get the specific risk attributes
        Set<Attribute<?>> modelSpecificRiskAttributes = attributeMgr.getSet(Sets.newHashSet(specificRiskFactorName), modelDate, restrictSet,
                credentials);
        if (!modelSpecificRiskAttributes.isEmpty()) {
            // Only the first attribute returned is used, cast to Double; with no attribute the
            // result is null.
            spRisk = Attribute.cast(modelSpecificRiskAttributes.iterator().next(), Double.class);
        }
        return spRisk;
    }

    /**
     * Keeps occurrences flagged with exposures, returns and risk together, in their original
     * order, so callers can take element 0.
     */
    private List<ModelOccurrenceDTO> removeModelsWithoutReturnsRiskAndExposure(final List<ModelOccurrenceDTO> occurrences) {
        Stopwatch timer = Stopwatch.createStarted();
        List<ModelOccurrenceDTO> validOccurrences = Lists.newArrayList();
        for (ModelOccurrenceDTO modelOccurrenceDTO : occurrences) {
            if (!modelOccurrenceDTO.getHasExposures() || !modelOccurrenceDTO.getHasReturns() || !modelOccurrenceDTO.getHasRisk()) {
                continue;
            }

            validOccurrences.add(modelOccurrenceDTO);
        }
        LOG.debug("remove customized models duration - " + timer.elapsed(TimeUnit.MILLISECONDS));
        return validOccurrences;
    }

    private List<ModelOccurrenceDTO> getOccurrences(final String name, final LocalDate date) throws SQLException {
        Stopwatch timer = Stopwatch.createStarted();
        // Start and end are both the requested date, so only that date's occurrences are returned.
        List<ModelOccurrenceDTO> occurrences = modelOccurDAO.findByDateDynamic(name, date, date);
        LOG.debug("findModelOccurrences duration - " + timer.elapsed(TimeUnit.MILLISECONDS));
        return occurrences;
    }

    /**
     * Reads specific covariances for one date from the model's specific-covariance table. Primary
     * symbols are turned into assets through the asset manager's symbol map; with a restrict set,
     * a pair is kept only when both assets are in it. A null DAO result gives an empty set.
     */
    public Set<SpecificCovariance> getSpecificCovariance(final String name, final LocalDate date, @Nullable final Set<Asset> restrictSet)
            throws SQLException {

        Stopwatch timer = Stopwatch.createStarted();
        DataTableConfiguration tableConfig = new ModelSpecificCovarianceDataTableConfiguration(name);
        List<ModelSpecificCovarianceDTO> dtos = modelSpecificCovarianceDAO.findAllByDate(tableConfig, date);
        Set<SpecificCovariance> scs = new HashSet<SpecificCovariance>();

        if (dtos == null) {
            return scs;
        }

        SortedMap<String, ? extends Asset> assetMap = assetMgr.getAssetMap();
        for (ModelSpecificCovarianceDTO dto : dtos) {

            Asset a = assetMap.get(dto.getPrimarySymbol1());
            Asset b = assetMap.get(dto.getPrimarySymbol2());
            // A null restrict set keeps every pair; a non-null one drops any pair with an asset
            // outside it.
            if (restrictSet != null) {
                if (!restrictSet.contains(a) || !restrictSet.contains(b)) {
                    continue;
                }
            }

            double cov = dto.getCovariance();
            SpecificCovariance sc = new SpecificCovariance(a, b, cov);
            scs.add(sc);
        }

        LOG.debug("get specific covariances size:" + scs.size() + " duration:" + timer.elapsed(TimeUnit.MILLISECONDS));
        return scs;
    }

    public Set<SpecificCovariance> getSpecificCovariances(final String name, final LocalDate date, @Nullable final Set<Asset> restrictSet) {
        // Throws ModelObjectNotFoundException when the directory does not list the model as active
        // on the date; no read permission is checked.
        if (!existsOnDate(name, date)) {
            throw new ModelObjectNotFoundException(
                    String.format("Factor risk model '%s' does not exist on date '%s' therefore cannot request covariances", name,
                            date.toString()));
        }
        try {
            return getSpecificCovariance(name, date, restrictSet);
        } catch (final SQLException ex) {
            throw new DataException("Error getting specific covariances for factor risk model " + name, ex);
        }
    }

    /**
     * Builds an n-by-n matrix, where n is the number of factors. For each row factor i, its data
     * column's values for the date are read in one query keyed by factor name_key, and each value
     * found for factor j is written to both (i,j) and (j,i). Saves store only the upper triangle,
     * so this mirroring is what makes the matrix symmetric.
     */
    private RealMatrix getCovarianceMatrix(final String modelName, final Map<String, Integer> factorNameToIndexMap, final LocalDate date)
            throws SQLException {

        LOG.debug("getCovariances");
        RealMatrix covariances = createEmptyMatrix(factorNameToIndexMap.size());

        // retrieve the latest version of the data columns at this point
        Map<String, DataColumnDirectoryDTO> dataColumns = dataColDirMgr.getDataColumnsByDisplayNames(factorNameToIndexMap.keySet());

        // To optimize the query, we should retrieve the results as follows:
        //
        // get all of the values for each factor and cache them in memory
        // lookup the values for the ROW (I) and COLUMN (J) factors
        // if we have a value set, then we retrieve both IJ and JI (often there is only one in the data table)

        for (Map.Entry<String, Integer> entry : factorNameToIndexMap.entrySet()) {
            final String ifactor = entry.getKey();

            DataColumnDirectoryDTO dataColumn = dataColumns.get(ifactor);
            if (dataColumn == null) {
                // Every factor must have a column; a missing one aborts the whole read with
                // DataException.
                throw new DataException("Attribute " + ifactor + " does not exist.");
            }

            int indexI = factorNameToIndexMap.get(ifactor);

            Map<String, Double> values = getValuesFor(dataColumn, date);

            for (final Map.Entry<String, Integer> e : factorNameToIndexMap.entrySet()) {
                final String jfactor = e.getKey();
                // The lookup key is the upper-cased factor name, so it only matches when the
                // name_key returned for that factor is stored in upper case. Example: factors A at
                // 0 and B at 1, with A's column holding 0.02 under B's key, set entries [0][1] and
                // [1][0] to 0.02.
                Double val = values.get(jfactor.toUpperCase());

                if (val != null) {
                    int indexJ = e.getValue();
                    covariances.setEntry(indexI, indexJ, val);
                    covariances.setEntry(indexJ, indexI, val);
                }
            }
        }

        LOG.debug("Processed covariance result set");

        return covariances;
    }

    /**
     * Runs the per-column covariance query and returns factor name_key to value, leaving out SQL
     * NULLs. The connection pair's right flag says whether this method opened the connection and
     * must close it; the statement and result set are always closed by try-with-resources.
     */
    private Map<String, Double> getValuesFor(DataColumnDirectoryDTO dataColumn, LocalDate date) {
        Pair<Connection, Boolean> connInfo;

        try {
            connInfo = ConnectionUtil.getConnectionPair(provider.get());
        } catch (SQLException e) {
            throw new DataException("Error establishing connection", e);
        }

        Map<String, Double> values = Maps.newHashMap();

        Connection conn = connInfo.getLeft();
        try (PreparedStatement ps = createPreparedStatement(dataColumn, date, conn);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Double value = rs.getDouble(1);
                // getDouble returns 0 for SQL NULL, so wasNull is needed to keep missing cells out
                // of the map instead of reporting them as 0.0.
                if (rs.wasNull()) {
                    continue;
                }
                String factor = rs.getString(2);
                values.put(factor, value);
            }
        } catch (SQLException ex) {
            throw new DataException("Error retrieving covariance value", ex);
        } finally {
            try {
                // The connection is closed only when the pair's flag says it belongs to this call;
                // a connection shared with the caller stays open.
                if (conn != null && connInfo.getRight()) {
                    conn.close();
                }
            } catch (SQLException ex) {
                LOG.error("Error cleaning up JDBC resources", ex);
            }
        }

        return values;
    }

    /**
     * Selects the factor's column from the factor data table joined to the factor table on
     * factor_id, returning value and name_key per row. The date is not placed in the text; it is
     * bound later as the single "?" parameter.
     */
    private String buildCovarianceSQL(DataColumnDirectoryDTO dataColumn, LocalDate date) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT t.").append(dataColumn.getColumnName()).append(", f.name_key FROM ")
                .append(this.getTableName(dataColumn))
                .append(" t ")
                .append("JOIN factor f ON t.factor_id=f.factor_id ")
                .append(" WHERE dt = ? ");
        return sb.toString();
    }

    private String getTableName(DataColumnDirectoryDTO dataColumn) throws SQLException {
        String tableDisplayName = dataColumn.getDataTableDisplayName();
        // The physical table name comes from the table directory cache, keyed by the column's
        // table display name.
        DataTableDirectoryDTO table = dataTableDirectoryCache.getTable(tableDisplayName);
        return table.getTableName();
    }

    private RealMatrix createEmptyMatrix(final int numFactors) {
        // Array2DRowRealMatrix starts filled with zeros, so cells never set read as 0.0.
        return new Array2DRowRealMatrix(numFactors, numFactors);
    }

    private PreparedStatement createPreparedStatement(DataColumnDirectoryDTO dataColumn, LocalDate date, Connection conn) throws SQLException {
        String sql = buildCovarianceSQL(dataColumn, date);

        Date sqlDate = SqlDateUtils.getJavaSqlDate(date);

        PreparedStatement ps = conn.prepareStatement(sql);
        // Binds the date to the single "dt = ?" parameter; the SQL has no other placeholders.
        ps.setDate(1, sqlDate);

        return ps;
    }

    /**
     * Counts the '?' characters in the SQL by recursing on the text after each one. Example: "dt =
     * ? AND id = ?" finds one, recurses on " AND id = ?", finds another, then returns 0, giving 2.
     */
    protected int getNumberOfDatesRequired(final String sql) {
        final char questionMark = '?';
        int index = sql.indexOf(questionMark);
        if (index == -1) {
            return 0;
        }
        return 1 + getNumberOfDatesRequired(sql.substring(index + 1));
    }

    /**
     * Creates or updates the directory row and returns what saveOrUpdate returns, which callers
     * use for the model id. A new row takes owner, permission type and shared group from the
     * caller's default access model; an existing row keeps them.
     */
    private ModelDirectoryDTO saveToModelDirectory(final FactorRiskModelEntity entity, final String columnDisplayName,
            final IUserCredentials credentials) throws SQLException {
        ModelDirectoryDTO dto = modelDirDAO.findByName(entity.getName());
        if (dto == null) {
            // Set user's default Access Model
            AccessModel accessModel = userManager.getMyUserDefaultAccessModel(credentials.getUsername());
            dto = new ModelDirectoryDTO();
            dto.setOwnerUsername(accessModel.getOwner());
            dto.setPermissionTypeName(accessModel.getPermissionType().name());
            dto.setGroupName(accessModel.getSharedGroup());
        }

        // Name, description, encryption, model type, specific risk column and last modifier are
        // overwritten on every save, new or existing.
        dto.setName(entity.getName());
        dto.setDescription(entity.getDescription());
        dto.setEncryptionTypeName(entity.getEncryptionType().getName());
        dto.setModelType(entity.getModelType().getName());
        dto.setColumnDisplayName(columnDisplayName);
        dto.setLastModifiedByUser(credentials.getUsername());
        return modelDirDAO.saveOrUpdate(dto);
    }

    private void saveModelOccurrence(final Integer modelId, final LocalDate date, final Integer currencyId, final boolean hasRisk,
            final boolean hasReturn, final boolean hasExposure, final IUserCredentials credentials) throws SQLException {
        final ModelOccurrenceDTO dto = new ModelOccurrenceDTO();

        dto.setModelId(modelId);
        dto.setDate(date);
        dto.setHasExposures(hasExposure);
        dto.setHasReturns(hasReturn);
        dto.setHasRisk(hasRisk);
        // The occurrence stores the user's id as last modifier, while the directory row stores the
        // username.
        dto.setLastModifiedByUser(credentials.getId());
        dto.setBaseCurrencyId(currencyId);

        modelOccurDAO.saveOrUpdate(dto);
    }

    /**
     * Collects both sides of every pair; a HashSet keeps each asset once even if it appears in
     * many pairs.
     */
    private Set<Asset> getAssetsFromSpecificCovariances(final Set<SpecificCovariance> covariances) {
        Set<Asset> assets = new HashSet<Asset>();

        for (SpecificCovariance covariance : covariances) {
            assets.add(covariance.getAsset1());
            assets.add(covariance.getAsset2());
        }

        return assets;
    }

    /**
     * The assets are saved first, then the table is ensured, that date's rows are deleted and the
     * new pairs written. The early return after the delete makes an empty set clear the date. The
     * directory's generation is raised only when pairs were written.
     */
    private void saveSpecificCovariances(final FactorRiskModel frm, final IUserCredentials credentials) throws SQLException, IOException {
        Set<Asset> assets = getAssetsFromSpecificCovariances(frm.getSpecificCovariances());
        // Assets must exist before covariance rows that refer to them by symbol are written.
        assetMgr.saveSet(assets, credentials);

        // Save it to a data table
        String frmName = frm.getName();
        DataTableConfiguration tableConfiguration = new ModelSpecificCovarianceDataTableConfiguration(frmName);

        // saveTable returns the table's directory entry, which the specific-covariance writer
        // needs.
        DataTableDirectoryDTO table = dataTableDirMgr.saveTable(tableConfiguration, credentials);

        // delete cov
        int row = modelSpecificCovarianceDAO.delete(tableConfiguration, frm.getDate());
        LOG.debug("Deleted " + row + " rows in specific cov table: " + tableConfiguration + " for: " + frmName
                + " before saving the new model");

        final Set<SpecificCovariance> covariances = frm.getSpecificCovariances();

        if (covariances.isEmpty()) {
            return;
        }

        final LocalDate effDate = frm.getDate();

        factorRiskModelSpecificCovariancesManager.saveSpecificCovariances(covariances, effDate, table);
        modelDirDAO.increaseGeneration(frmName, credentials.getUsername());
        LOG.debug("Saved " + covariances.size() + " sets of specific covariance values for model:" + frmName);

    }

    /**
     * Standalone specific covariance save for one model and date, with no permission check. Unlike
     * the private save, the generation is raised for the (name, date) cache key through the
     * generational manager, and the analysis task hook is notified.
     */
    public void saveSpecificCovariances(final String frmName, final LocalDate date, final Set<SpecificCovariance> specificCovariances,
            final IUserCredentials credentials) {
        // Save assets involved in the specific covariances
        Set<Asset> assets = getAssetsFromSpecificCovariances(specificCovariances);
        assetMgr.saveSet(assets, credentials);

        DataTableConfiguration tableConfiguration = new ModelSpecificCovarianceDataTableConfiguration(frmName);
        DataTableDirectoryDTO table = new DataTableDirectoryDTO();
        int row;
        try {
            // The assignment of 0 is replaced by the delete count below; it only gives row a value
            // inside this block.
            table = dataTableDirMgr.saveTable(tableConfiguration, credentials);
            row = 0;
        } catch (SQLException ex) {
            throw new DataException("Error saving table.", ex);
        }

        try {
            row = modelSpecificCovarianceDAO.delete(tableConfiguration, date);
        } catch (SQLException ex) {
            throw new DataException("Error deleting specific covariances.", ex);
        }
        LOG.debug("Deleted " + row + " rows in specific cov table: " + tableConfiguration + " for: " + frmName
                + " before saving the new model");

        // An empty set still deletes the date's rows, then returns without raising the generation
        // or notifying the hook.
        if (specificCovariances.isEmpty()) {
            return;
        }

        try {
            factorRiskModelSpecificCovariancesManager.saveSpecificCovariances(specificCovariances, date, table);
        } catch (IOException | SQLException ex) {
            throw new DataException("Error saving specific covariances.", ex);
        }

        factorRiskModelGenerationalManager.increaseGeneration(CacheKey.create(frmName, date), credentials);

        analysisTaskHook.updateDependentAnalysisTasksForFactorRiskModel(frmName, date);
        LOG.debug("Saved " + specificCovariances.size() + " sets of specific covariance values for model:" + frmName);
    }

    /**
     * Writes the factor covariance matrix as factor rows, factor columns, covariance values and
     * factor occurrences. The factor table is ensured even when the matrix is empty, in which case
     * nothing else happens. Row i is named after exposure i, so there must be at least as many
     * exposures as matrix rows.
     */
    private void saveCovariances(final FactorRiskModel frm, final IUserCredentials credentials) throws SQLException {
        final String frmName = frm.getName();
        DataTableDirectoryDTO table = createTableConfiguration(frmName, credentials);

        final RealMatrix covariances = frm.getCovarianceMatrix();
        if (covariances == null || covariances.getRowDimension() == 0 || covariances.getColumnDimension() == 0) {
            return;
        }

        List<FactorDTO> newFactorDTOs = Lists.newArrayList();
        List<FactorDTO> invalidColumnDisplayNameDTOs = Lists.newArrayList();
        List<FactorDTO> existingFactorDTOs = Lists.newArrayList();
        // Existing factor rows of the model, keyed by full factor name with ".cov", decide which
        // of three lists each factor goes into.
        Map<String, FactorDTO> factors = getFactorsFromDb(frmName);

        Map<String, List<DataFactorColumnDTO>> factorDataMap = new HashMap<String, List<DataFactorColumnDTO>>();

        for (int i = 0; i < covariances.getRowDimension(); i++) {
            @SuppressWarnings("unchecked")
            final Attribute<Double> factor1 = frm.getFactorExposures().get(i);
            String factor1FullName = new StringBuilder().append(factor1.getName()).append(".").append(COVARIANCE).toString();

            FactorDTO factorDTO = factors.get(factor1FullName);
            // Built for every factor before it is classified, so constructFactorDTO can reject a
            // factor already bound to another attribute before any row is written.
            FactorDTO dto = constructFactorDTO(frm, factor1FullName, factor1.getName(), factor1.getDescription());

            // A factor with no stored row gets its column created, or its description updated if
            // the column already exists, and is batch-inserted below.
            if (factorDTO == null) {
                createFactorColumn(table, factor1.getDescription(), factor1.getUnitType(), factor1FullName, credentials);
                newFactorDTOs.add(dto);
            } else if (factorDTO.getColumnDisplayName().equals(frm.getSpecificRisks().getName())) {
                createFactorColumn(table, factor1.getDescription(), factor1.getUnitType(), factor1FullName, credentials);
                invalidColumnDisplayNameDTOs.add(dto);
            } else {
                // Other stored factors need no factor row or column write, but still get an
                // occurrence and covariance values.
                existingFactorDTOs.add(dto);
            }

            List<DataFactorColumnDTO> dataFactorColDtos = new ArrayList<DataFactorColumnDTO>();
            factorDataMap.put(factor1FullName, dataFactorColDtos);
            // Only the upper triangle, j from i on, is stored; reads mirror it. Example: 3 factors
            // give 3 + 2 + 1 = 6 values, with row 0 holding (0,0), (0,1) and (0,2).
            for (int j = i; j < covariances.getRowDimension(); j++) {
                @SuppressWarnings("unchecked")
                final Attribute<Double> factor2 = frm.getFactorExposures().get(j);
                String factor2FullName = new StringBuilder().append(factor2.getName()).append(".").append(COVARIANCE).toString();

                DataFactorColumnDTO dfcoldto = getDataFactorColDTO(factor1FullName, factor2FullName, frm.getDate(),
                        covariances.getEntry(i, j));
                dataFactorColDtos.add(dfcoldto);
            }
        }

        LOG.debug("created dtos and beginning to save rows in tables");

        // Factor rows are written before values and occurrences, so new factors exist when those
        // rows refer to them.
        this.saveFactors(newFactorDTOs);
        this.updateFactors(invalidColumnDisplayNameDTOs);
        this.saveFactorCovarianceValues(factorDataMap, frm.getDate());

        newFactorDTOs.addAll(existingFactorDTOs);
        newFactorDTOs.addAll(invalidColumnDisplayNameDTOs);
        // Every factor in the matrix, whichever list it came from, gets an occurrence for the
        // date; the date is stored both as the occurrence date and as the data column id date.
        this.saveFactorOccurrence(newFactorDTOs, frmName, frm.getDate(), frm.getDate());

    }

    /**
     * Replaces the covariance values of an existing model on one date, with no permission check.
     * The matrix must be square and non-empty and sized to factorNames. The model's stored factor
     * count must equal the names given, and the model needs a valid occurrence on the date. No
     * factor rows, columns or occurrences are created, so the factors must already exist.
     */
    public void saveFactorCovariances(final String frmName, final LocalDate date, final RealMatrix covariances,
            final List<String> factorNames, final IUserCredentials credentials) {

        boolean validParams = validateSaveSpecificCovariancesParameters(frmName, date, covariances, factorNames);
        if (!validParams) {
            throw new DataException("Not valid parameters. Please check logs for more information.");
        }
        Map<String, List<DataFactorColumnDTO>> factorDataMap = new HashMap<String, List<DataFactorColumnDTO>>();

        try {
            Map<String, FactorDTO> factors = getFactorsFromDb(frmName);
            // Only the counts are compared, not the names, so different names of the same count
            // pass this check.
            if (factors.size() != factorNames.size()) {
                throw new DataException("The factors provided does not match with that in the database.");
            }

            // Null here means no directory row, or no occurrence on the date with all three flags
            // set.
            FactorRiskModel frm = getRiskModel(frmName, date, credentials);
            if (frm == null) {
                throw new DataException(frmName + " does not exist in the database.");
            }

            // factorNames.get(i) labels row i; as in a full save, only the upper triangle j ≥ i is
            // written.
            for (int i = 0; i < covariances.getRowDimension(); i++) {
                final String factor1FullName = new StringBuilder().append(factorNames.get(i)).append(".").append(COVARIANCE)
                        .toString();

                List<DataFactorColumnDTO> dataFactorColDtos = new ArrayList<DataFactorColumnDTO>();
                factorDataMap.put(factor1FullName, dataFactorColDtos);
                for (int j = i; j < covariances.getRowDimension(); j++) {
                    final String factor2FullName = new StringBuilder().append(factorNames.get(j)).append(".").append(COVARIANCE)
                            .toString();

                    DataFactorColumnDTO dfcoldto = getDataFactorColDTO(factor1FullName, factor2FullName, frm.getDate(),
                            covariances.getEntry(i, j));
                    dataFactorColDtos.add(dfcoldto);
                }
            }

            LOG.debug("Saving updated factor covariances.");
            // The date used is the occurrence's date, which is the requested date since the lookup
            // covered only that date.
            this.saveFactorCovarianceValues(factorDataMap, frm.getDate());

            // The generation is raised for the (name, date) key before dependent analysis tasks
            // are notified.
            factorRiskModelGenerationalManager.increaseGeneration(CacheKey.create(frmName, date), credentials);

            analysisTaskHook.updateDependentAnalysisTasksForFactorRiskModel(frmName, date);
        } catch (SQLException ex) {
            throw new DataException("Error saving factor covariances.", ex);
        }
    }

    /**
     * A null name or date throws NullPointerException from Preconditions. An empty matrix, or one
     * whose row or column count differs from the number of names, is logged and reported as false,
     * which the caller turns into DataException. Example: 2 names with a 3x3 matrix fail.
     */
    private boolean validateSaveSpecificCovariancesParameters(final String frmName, final LocalDate date, final RealMatrix covariances,
            final List<String> factorNames) {
        Preconditions.checkNotNull(frmName, "Risk Model name cannot be null.");
        Preconditions.checkNotNull(date, "Date cannot be null.");

        if (covariances == null || covariances.getRowDimension() == 0 || covariances.getColumnDimension() == 0) {
            LOG.error("Empty covariance matrix provided.");
            return false;
        }

        if (factorNames.size() != covariances.getRowDimension() || factorNames.size() != covariances.getColumnDimension()) {
            LOG.error("The row and column sizes of the covariance matrix should be equal to the size of factors provided.");
            return false;
        }

        return true;
    }

    private DataTableDirectoryDTO createTableConfiguration(final String frmName, final IUserCredentials credentials) throws SQLException {
        // Ensures the model's factor data table exists and returns its directory entry, which
        // factor columns are created in.
        DataTableConfiguration tableConfiguration = new ModelFactorDataTableConfiguration(frmName);
        return dataTableDirMgr.saveTable(tableConfiguration, credentials);
    }

    private void saveFactorOccurrence(final List<FactorDTO> factorDTOs, final String modelName, final LocalDate factorDate,
            final LocalDate factorDataColumnIdDate) {
        // One occurrence per factor DTO, all with the same model, date and data column id date.
        List<FactorOccurrenceDTO> factorOccurrenceDTOs = new ArrayList<FactorOccurrenceDTO>();

        for (FactorDTO factorDTO : factorDTOs) {
            FactorOccurrenceDTO factorOccurrenceDTO = new FactorOccurrenceDTO();

            factorOccurrenceDTO.setModelName(modelName);
            factorOccurrenceDTO.setFactorName(factorDTO.getName());
            factorOccurrenceDTO.setDate(factorDate);
            factorOccurrenceDTO.setDataColumnIdDate(factorDataColumnIdDate);
            factorOccurrenceDTOs.add(factorOccurrenceDTO);
        }

        try {
            // saveOrUpdate in a batch, so saving the same model and date again overwrites rather
            // than duplicates.
            factorOccurrenceDAO.saveOrUpdateBatch(factorOccurrenceDTOs);
        } catch (final SQLException e) {
            throw new DataException("Error saving factor occurrence " + e.getMessage(), e);
        }
    }

    private void saveFactors(final List<FactorDTO> factorDtos) throws SQLException {
        // Only new factors come here; inserting a factor that already exists would rely on the
        // DAO's handling of duplicates.
        factorDAO.insertBatch(factorDtos);
        LOG.debug("Factor rows (" + factorDtos.size() + ") are inserted to factor table ");
    }

    private void updateFactors(final List<FactorDTO> factorDtos) throws SQLException {
        for (FactorDTO factorDTO : factorDtos) {
            // Factor rows are written one at a time, unlike the batch insert for new factors.
            factorDAO.saveOrUpdate(factorDTO);
        }
        LOG.debug("Factor rows (" + factorDtos.size() + ") were updated in factor table ");
    }

    private void saveFactorCovarianceValues(final Map<String, List<DataFactorColumnDTO>> factorDataMap, final LocalDate effDate)
            throws SQLException {
        // Each list holds one matrix row's upper-triangle values and is passed as one batch entry;
        // the DAO's save-or-replace overwrites values already stored for the date. effDate is used
        // only by the callers when building the rows.
        dataFactorColDAO.saveOrReplaceMultipleColumnsBatch(factorDataMap.values());
        LOG.debug("Saved " + factorDataMap.size() + " sets of factor covariance values");
    }

    private DataFactorColumnDTO getDataFactorColDTO(final String factor1Name, final String factor2Name, final LocalDate date,
            final double value) {
        // The row factor is stored as the factor name and the column factor as the factor column
        // display name, both with ".cov", along with the date and value.
        DataFactorColumnDTO dto = new DataFactorColumnDTO();
        dto.setFactorName(factor1Name);
        dto.setFactorColumnDisplayName(factor2Name);
        dto.setDate(date);
        dto.setVal(value);
        return dto;
    }

    protected void createFactorColumn(final DataTableDirectoryDTO table, final String factorDescription, final UnitType factorUnitType,
            final String factorFullName, final IUserCredentials credentials) throws SQLException {
        // New factor columns are created unencrypted in the model's factor table; an existing
        // column with the same display name only gets its description updated.
        DataColumnDirectoryDTO dto = dataColDirMgr.getDataColumnByDisplayName(factorFullName);
        if (dto == null) {
            LOG.debug("creating column " + factorFullName);
            dataColDirMgr.createDataColumn(table.getTableDisplayName(), factorFullName, factorDescription, factorUnitType, credentials,
                    EncryptionType.NONE);
        } else {
            dataColDirMgr.updateDataColumn(factorDescription, dto, credentials);
        }
    }

    /**
     * Names of the model's factor rows, which carry the ".cov" suffix; getCovarianceNames reports
     * them as covariance attribute names.
     */
    private Set<String> getFactorNamesFromDb(final String frmName) throws SQLException {
        Set<String> names = new HashSet<String>();
        List<FactorDTO> dtos = factorDAO.findAllByModelName(frmName);
        for (FactorDTO dto : dtos) {
            names.add(dto.getName());
        }
        return names;
    }

    /**
     * Keyed by factor name; a repeated name from the DAO keeps the last row.
     */
    private Map<String, FactorDTO> getFactorsFromDb(final String frmName) throws SQLException {
        Map<String, FactorDTO> dtos = Maps.newHashMap();
        List<FactorDTO> retrieved = factorDAO.findAllByModelName(frmName);
        for (FactorDTO dto : retrieved) {
            dtos.put(dto.getName(), dto);
        }
        return dtos;
    }

    /**
     * Removes everything from the last ".cov" on. Example: "M.Energy.cov" becomes "M.Energy", and
     * a name without ".cov" is returned unchanged.
     */
    String stripCov(String factorName) {
        int index = factorName.lastIndexOf("." + COVARIANCE);
        if (index > -1) {
            return factorName.substring(0, index);
        }
        return factorName;
    }

    /**
     * This method will throw an exception if the user tries to use an attribute for a factor that has previously used another one
     */
    private FactorDTO constructFactorDTO(final FactorRiskModel frm, final String factorName, final String dataColumnName, final String desc) {
        FactorDTO dto = new FactorDTO();
        dto.setModelName(frm.getName());
        dto.setName(factorName);
        dto.setDescription(desc);
        dto.setColumnDisplayName(dataColumnName);
        try {
            // A factor is accepted when it has no stored row, when its stored column is the
            // attribute given now, or when its stored column is the model's specific risk
            // attribute; any other stored column is refused with DataException.
            FactorDTO result = factorDAO.findByModelNameAndName(frm.getName(), factorName);
            String temporaryFactorColumnName = frm.getSpecificRisksAttributeName();

            if ((result == null) || (result.getColumnDisplayName().equals(dataColumnName))
                    || (result.getColumnDisplayName().equals(temporaryFactorColumnName))) {
                return dto;
            }

            String message = "Cannot save factor " + factorName + " for model " + frm.getName()
                    + " because this factor uses a different attribute " + result.getColumnDisplayName();
            throw new DataException(message);
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    private ModelDirectoryDTO getByNameFromList(final String name, final List<ModelDirectoryDTO> dtos) {
        // Names match ignoring case, and the first match wins; null when none matches.
        return Iterables.tryFind(dtos, new Predicate<ModelDirectoryDTO>() {
            @Override
            public boolean apply(@Nullable ModelDirectoryDTO m) {
                return m.getName().equalsIgnoreCase(name);
            }
        }).orNull();
    }

    private void validateEncryptionTypeIsNotChanged(final FactorRiskModelEntity entity, final IUserCredentials credentials) {
        Preconditions.checkNotNull(entity, "Entity cannot be null");

        // A null result (model absent or unreadable by the caller) skips the check, so a new model
        // may be saved with any encryption.
        EncryptionType currentEncryption = isEncrypted(entity.getName(), credentials);
        if (currentEncryption != null && !(currentEncryption.equals(entity.getEncryptionType()))) {
            throw new IllegalArgumentException("Cannot save FactorRiskModel \"" + entity.getName()
                    + "\" with different encryption type than it already has. (Already exists with encryption type:"
                    + currentEncryption.getName() + " and save attempt was:" + entity.getEncryptionType().getName() + ".)");
        }
    }

    private void validateModelTypeIsNotChanged(final FactorRiskModelEntity entity, final IUserCredentials credentials) {
        Preconditions.checkNotNull(entity, "Factor risk model entity cannot be null");

        try {
            ModelDirectoryDTO dto = modelDirDAO.findByName(entity.getName());
            // The type check only runs for a model that exists and that the caller can
            // shallow-read.
            if (dto != null && shallowCanRead(dto, credentials)) {
                ModelType currentModelType = ModelType.fromName(dto.getModelType());

                // A stored type name that ModelType.fromName does not recognise gives null, which
                // is reported as a DataException rather than compared.
                if (currentModelType == null) {
                    throw new DataException(String.format("Error getting Model Type %s for Factor Risk Model %s", dto.getModelType(),
                            entity.getName()));
                }

                if (!currentModelType.equals(entity.getModelType())) {
                    throw new IllegalArgumentException("Cannot change model type for FactorRiskModel " + entity.getName());
                }
            }
        } catch (SQLException e) {
            throw new DataException(String.format("Error getting Model Directory for Factor Risk Model %s", entity.getName()), e);
        }
    }

    /**
     * Checks that each attribute's prefix, as IdentityName reports it, equals the model name,
     * throwing IllegalArgumentException at the first that does not. It also builds a
     * comma-separated list of names for logging; an empty set gives "".
     */
    private String getAttributeNames(String frmName, Set<Attribute<?>> attributes) {
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (Attribute<?> attribute : attributes) {
            String attributeName = attribute.getName();
            String attributePrefix = new IdentityName(attributeName).getPrefix();

            if (!attributePrefix.equals(frmName)) {
                throw new IllegalArgumentException(String.format("Attribute %s does not have the same prefix as factor risk model %s",
                        attributeName, frmName));
            }

            sb.append(attributeName);
            // The separator is left off after the last element, so three names give "a, b, c".
            if (i != attributes.size() - 1) {
                sb.append(", ");
            }
            i++;
        }

        return sb.toString();
    }

    public Set<String> getNamesReferencingAttribute(String attributeName, LocalDate date, IUserCredentials credentials) {
        Preconditions.checkNotNull(attributeName, "attributeName cannot be null");

        // Don't allow user to get the names if they can't even see the
        // attribute.
        if (!attributeMgr.canRead(attributeName, credentials)) {
            return Sets.newHashSet();
        }

        try {
            Set<String> modelNames = getAllModelNamesReferencingAttribute(attributeName, date);
            // Only names the caller can shallow-read are returned.
            return filterNames(modelNames, credentials);

        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Models whose specific risk column is the attribute are always included. With no date, every
     * model with a factor bound to the attribute is added; with a date, only models with a factor
     * occurrence on that date that uses the attribute.
     */
    private Set<String> getAllModelNamesReferencingAttribute(String attributeName, LocalDate date) throws SQLException {
        Set<String> modelNames = this.getAllModelNamesWithSpecificRisk(attributeName);

        if (date == null) {
            Set<String> names = this.getFactorSharingModelNamesWithAttribute(attributeName);
            modelNames.addAll(names);
        } else {
            Set<String> names = this.getModelNamesFromFactorOccurrencesWithAttribute(attributeName, date);
            modelNames.addAll(names);
        }

        return modelNames;
    }

    private Set<String> getModelNamesFromFactorOccurrencesWithAttribute(String attributeName, LocalDate date) throws SQLException {
        Set<String> names = Sets.newHashSet();
        List<FactorOccurrenceDTO> factorOccurrenceDTOs = factorOccurrenceDAO.findByColumnDisplayNameAndDate(attributeName, date);
        for (FactorOccurrenceDTO factorOccurrenceDTO : factorOccurrenceDTOs) {
            names.add(factorOccurrenceDTO.getModelName());
        }
        return names;
    }

    private Set<String> getFactorSharingModelNamesWithAttribute(String attributeName) throws SQLException {
        Set<String> factorSharingModels = Sets.newHashSet();

        List<FactorDTO> factorDTOs = factorDAO.findByColumnDisplayName(attributeName);
        for (FactorDTO factorDTO : factorDTOs) {
            factorSharingModels.add(factorDTO.getModelName());
        }

        return factorSharingModels;
    }

    private Set<String> getAllModelNamesWithSpecificRisk(String attributeName) throws SQLException {
        Set<String> modelNames = Sets.newHashSet();

        // The directory's column display name holds each model's specific risk attribute, so this
        // finds models using the attribute as specific risk.
        List<ModelDirectoryDTO> modelDTOs = modelDirDAO.findAllByColumnDisplayName(attributeName);
        if (!modelDTOs.isEmpty()) {
            for (ModelDirectoryDTO modelDTO : modelDTOs) {
                modelNames.add(modelDTO.getName());
            }
        }

        return modelNames;
    }

    /**
     * Delete the risk model with the specified name
     */
    public void delete(final String modelName, LocalDate date, final IUserCredentials credentials) {

        // Checks that the model exists, that the caller may write it and its attributes, that no
        // other non-internal model uses it, and, for a given date, that only one header exists on
        // it.
        validatePreDelete(modelName, date, credentials);

        // Factor-mimicking portfolios are removed for the single date, or for every date when the
        // date is null, before any model data.
        portfolioManager.deleteFMPortfolios(modelName, date, date, credentials);

        List<String> relatedModels = null;

        if (date == null) {
            // With no date, every related internal model is found; with a date, only those with
            // aliases on that date.
            relatedModels = getRelatedPartialModels(modelName);
        } else {
            relatedModels = getRelatedPartialModels(modelName, date);
        }

        if (!relatedModels.contains(modelName)) {
            // The model itself is appended last, so related internal models are cleared before it.
            relatedModels.add(modelName);
        }

        deleteRelatedModels(relatedModels, date, credentials);
    }

    private void validatePreDelete(final String modelName, final LocalDate date, final IUserCredentials credentials) {
        Preconditions.checkNotNull(modelName, "modelName cannot be null");
        Preconditions.checkNotNull(credentials, "credentials cannot be null");

        if (!exists(modelName)) {
            throw new ModelObjectNotFoundException(String.format("Unable to find risk model %s ", modelName));
        }

        this.validateCanDelete(modelName, credentials);
        this.checkUniqueModelForNameAndDate(modelName, date, credentials);
    }

    /**
     * For each model: occurrences, factor occurrences and column aliases go first. Then either the
     * whole model is removed (null date) or only that date's data-table rows, and last its
     * classifications. The directory row is looked up here, so a related model must still have
     * one.
     */
    private void deleteRelatedModels(final List<String> relatedModels, final LocalDate date, final IUserCredentials credentials) {
        for (String modelName : relatedModels) {
            try {
                ModelDirectoryDTO dto = modelDirDAO.findByName(modelName);

                deleteModelOccurrences(dto.getModelId(), date);
                deleteFactorOccurrences(modelName, date);
                this.removeAssociatedAlias(modelName, date, false);

                if (date == null) {
                    this.deleteModel(modelName);
                } else {
                    this.deleteModel(modelName, date, false);
                }

                removeAssociatedClassifications(modelName, date, credentials);

            } catch (final SQLException ex) {
                throw new DataException("Error deleting attribute " + modelName, ex);
            }
        }
    }

    /**
     * Deletes a model and its related internal models from startDate onward. If startDate is the
     * model's first occurrence date, the whole model is deleted instead.
     */
    public void deleteRange(final String modelName, final LocalDate startDate, final IUserCredentials credentials) {
        try {
            Preconditions.checkNotNull(startDate, "startDate can not be null");

            validatePreDelete(modelName, startDate, credentials);
            portfolioManager.deleteFMPortfolios(modelName, startDate, null, credentials);

            // first() is the earliest occurrence date, from the min and max the DAO reports for
            // the model.
            LocalDate modelStartDate = getFactorRiskModelDateRange(modelName, null, null, credentials).first();

            // Deleting from the first date would leave nothing, so the whole model, including its
            // tables and directory row, is removed through delete with a null date.
            if (modelStartDate.isEqual(startDate)) {
                delete(modelName, null, credentials);
                return;
            }

            List<String> relatedModels = getRelatedPartialModels(modelName, startDate);
            if (!relatedModels.contains(modelName)) {
                // Here the model itself is placed first, before its related internal models.
                relatedModels.add(0, modelName);
            }

            for (String model : relatedModels) {
                // The dates are read before occurrences are deleted, since afterwards
                // getDatesPresent would find none and no classifications would be cleared.
                Set<LocalDate> modelDates = getDatesPresent(model, startDate, null, credentials);

                ModelDirectoryDTO dto = modelDirDAO.findByName(model);
                deleteModelOccurrencesRange(dto.getModelId(), startDate);
                deleteFactorOccurrencesRange(model, startDate);
                this.removeAssociatedAlias(model, startDate, true);
                // With laterDates true, data-table rows dated on or after startDate are removed;
                // the tables and directory entries stay.
                this.deleteModel(model, startDate, true);

                for (LocalDate d : modelDates) {
                    removeAssociatedClassifications(model, d, credentials);
                }
            }

        } catch (SQLException ex) {
            throw new DataException("Error deleting model " + modelName, ex);
        }
    }

    /**
     * Removes the aliases of the model's columns on every date when startDate is null, else on
     * startDate, and with laterDates on the dates after it too.
     */
    private void removeAssociatedAlias(String modelName, LocalDate startDate, boolean laterDates) {
        if (startDate != null && !laterDates) {
            // The trailing dot keeps the prefix to this model's own columns: "M." matches "M.Beta"
            // but not "M2.Beta".
            dataColumnAliasManager.deleteAliasesWithPrefixOnDate(modelName + ".", startDate);
        } else if (startDate != null) {
            dataColumnAliasManager.deleteAliasesWithPrefix(modelName + ".", startDate);
        } else {
            dataColumnAliasManager.deleteAliasesWithPrefix(modelName + ".");
        }

    }

    /**
     * Finds internal custom models tied to this one through aliases of its "<name>.Specific Risk"
     * column: each alias's text up to its last dot is taken as a model name, and only existing
     * models carrying both the CUSTOM_FACTOR_RISK_MODEL and RMM_INTERNAL tags are kept.
     */
    protected List<String> getRelatedPartialModels(final String modelName) {

        String attrName = new StringBuilder().append(modelName).append(".").append(SP_RISK).toString();
        List<String> aliasNames = dataColumnAliasManager.getDistinctAliasesForAttribute(attrName);
        List<String> candidateModels = getModelNameFromAlias(aliasNames);

        return filterCandidateRelatedModels(candidateModels);
    }

    private List<String> getRelatedPartialModels(final String modelName, final LocalDate startDate) {
        String attrName = new StringBuilder().append(modelName).append(".").append(SP_RISK).toString();
        // Same lookup, limited by the alias manager to aliases that apply from startDate.
        List<String> aliasNames = dataColumnAliasManager.getDistinctAliasesForAttribute(attrName, startDate);

        List<String> candidateModels = getModelNameFromAlias(aliasNames);

        return filterCandidateRelatedModels(candidateModels);

    }

    private List<String> getModelNameFromAlias(List<String> aliasNames) {
        List<String> candidateModels = new ArrayList<String>();

        for (String aliasName : aliasNames) {
            // Aliases are expected to contain a dot; "Custom1.Specific Risk" gives "Custom1".
            // Repeats are kept once, in first-seen order.
            int endIndex = aliasName.lastIndexOf('.');
            String relatedModel = aliasName.substring(0, endIndex);

            if (!candidateModels.contains(relatedModel)) {
                candidateModels.add(relatedModel);
            }
        }

        return candidateModels;
    }

    private List<String> filterCandidateRelatedModels(final List<String> candidateModels) {
        List<String> names = new ArrayList<String>();

        for (String relatedModelName : candidateModels) {
            if (this.exists(relatedModelName)) {
                Set<Tag> modelTags = modelTagMgr.getTags(relatedModelName);

                // Both tags are required; a model with only one of them is not treated as a
                // related partial model.
                if (modelTags.contains(Tag.CUSTOM_FACTOR_RISK_MODEL) && modelTags.contains(Tag.RMM_INTERNAL)) {
                    names.add(relatedModelName);
                }
            }
        }

        return names;
    }

    private void deleteFactorOccurrences(String model, LocalDate date) throws SQLException {
        int row = factorOccurrenceDAO.deleteByModelNameAndDate(model, date);
        LOG.debug(String.format("%s of rows deleted from factor_occurrence table for model: '%s' and date: '%s'", row, model, date));
    }

    /**
     * The key combines model id and date; the DAO decides what a null date matches.
     */
    private void deleteModelOccurrences(Integer modelId, LocalDate date) throws SQLException {
        ModelOccurrenceKey modelOccurrenceKey = new ModelOccurrenceKey(modelId, date);
        int row = modelOccurDAO.delete(modelOccurrenceKey);
        LOG.debug(String.format("%s of rows deleted from model_occurrence table for model: '%s' for date: '%s'.", row, modelId, date));
    }

    private void deleteFactorOccurrencesRange(String model, LocalDate startDate) throws SQLException {
        int row = factorOccurrenceDAO.deleteByModelNameAndStartDate(model, startDate);
        LOG.debug(String.format("%s of rows deleted from factor_occurrence table for model: '%s' and startDate: '%s'", row, model, startDate));
    }

    /**
     * Removes the model's occurrences from startDate onward, using the same key type as the
     * single-date delete.
     */
    private void deleteModelOccurrencesRange(Integer modelId, LocalDate startDate) throws SQLException {
        ModelOccurrenceKey modelOccurrenceKey = new ModelOccurrenceKey(modelId, startDate);
        int row = modelOccurDAO.deleteFromStartDate(modelOccurrenceKey);
        LOG.debug(String.format("%s of rows deleted from model_occurrence table for model: '%s' and startDate: '%s'.", row, modelId, startDate));
    }

    private void checkUniqueModelForNameAndDate(final String modelName, final LocalDate date, final IUserCredentials credentials) {
        Preconditions.checkNotNull(modelName, "modelName cannot be null");
        // Headers are read for the range [date, date], so only that date's valid occurrences are
        // counted; with a null date the count is not checked.
        SortedSet<FactorRiskModel> models = getHeaders(modelName, date, date, credentials);
        if (date != null && models.size() > 1) {
            throw new IllegalArgumentException(String.format(
                    "Internal error - More than one risk model with the name %s found on the specified date %s", modelName, date.toString()));
        }
    }

    private void removeAssociatedClassifications(final String modelName, final LocalDate date, final IUserCredentials credentials) {
        // The classification and scheme names are derived from the model name; each is deleted
        // only if it exists, so models without them are left as they are.
        String industryClassificationName = modelName + ".Industry Classification";
        String commonFactorsClassificationSchemeName = modelName + ".Common Factors";
        String customCommonFactorsClassificationSchemeName = modelName + ".Custom Common Factors";

        // Delete the Factor Risk Model's industry classification - if one exists:
        if (classificationManager.exists(industryClassificationName)) {
            classificationManager.delete(industryClassificationName, date, false, credentials);
        }

        // Delete the Factor Risk Model's common factors classification - if one exists:
        if (classificationSchemeManager.exists(commonFactorsClassificationSchemeName)) {
            classificationSchemeManager.delete(commonFactorsClassificationSchemeName, date, credentials);
        }

        // Delete the Factor Risk Model's custom common factors classification - if one exists:
        if (classificationSchemeManager.exists(customCommonFactorsClassificationSchemeName)) {
            classificationSchemeManager.delete(customCommonFactorsClassificationSchemeName, date, credentials);
        }
    }

    /**
     * A delete needs the same rights as a write, plus no other non-internal model referring to
     * this one.
     */
    private void validateCanDelete(final String modelName, final IUserCredentials credentials) {
        this.validateCanWrite(modelName, credentials);
        this.validateModelIsNotUsedByOtherModels(modelName, credentials);
    }

    private void validateModelIsNotUsedByOtherModels(final String modelName, final IUserCredentials credentials) {
        // Models tagged with this model's name count as users of it.
        Set<String> names = this.getModelNamesUsingModel(modelName);

        // The loop runs over a copy so that names can be removed from the original set while
        // iterating.
        Set<String> namesCopy = Sets.newLinkedHashSet(names);

        // Get name list of internal models, filter those out and internal models
        // of other internal models
        for (String name : namesCopy) {
            // Tags are read with the caller's credentials; a user model the caller cannot read
            // yields no tags and so still blocks the delete.
            Set<Tag> tags = this.getTagsForName(name, credentials);

            if (tags.contains(Tag.RMM_INTERNAL) && tags.contains(Tag.CUSTOM_FACTOR_RISK_MODEL)) {
                names.remove(name);
            }
        }

        if (!names.isEmpty()) {
            throw new DataException("Can't delete model " + modelName + " because it's being used by other models: " + names);
        }
    }

    /**
     * Get the names of the models that use the specified model by searching the model_tags table for model names tagged with the name of the
     * model being deleted
     * 
     * @return the list of names of the models using the specified model
     */
    private Set<String> getModelNamesUsingModel(final String modelName) {
        try {
            // A model is "used" by another when the other carries a tag named after it.
            return modelTagDAO.findAllNamesByTag(modelName);
        } catch (final SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Removes a model entirely. Tags go first, then the three data tables are dropped with their
     * column tags and occurrences, then factor rows and the directory row, then the column and
     * table directory rows, then table indexes, and last the column cache is cleared. The tables
     * are dropped while their directory entries still exist, because both the drop and the
     * directory cleanup find them by type and suffix.
     */
    private void deleteModel(final String modelName) throws SQLException {
        // delete the model tags
        ModelTagKey modelTagKey = new ModelTagKey();
        modelTagKey.setModelName(modelName);
        // A null tag name in the key removes every tag of the model.
        modelTagKey.setTagName(null);
        int row = modelTagDAO.delete(modelTagKey);
        LOG.debug(row + " of rows deleted from model_tag table for model: " + modelName);

        // delete the factor table
        DataTableConfiguration modelFactorConfig = new ModelFactorDataTableConfiguration(modelName);
        removeDataTable(modelFactorConfig, null, true);

        // delete the specific cov table
        DataTableConfiguration modelSpecificCovarianceConfig = new ModelSpecificCovarianceDataTableConfiguration(modelName);
        removeDataTable(modelSpecificCovarianceConfig, null, true);

        // delete the model asset table
        DataTableConfiguration modelAssetConfig = new ModelAssetDataTableConfiguration(modelName);
        removeDataTable(modelAssetConfig, null, true);

        // delete from factor
        row = factorDAO.deleteByModelName(modelName);
        LOG.debug(row + " of rows deleted from factor table for model: " + modelName);

        // delete from model_directory table
        row = modelDirDAO.deleteByModelName(modelName);
        LOG.debug(row + " of rows deleted from model_directory table for model: " + modelName);

        computeDeleteDataAndTableDirectory(modelFactorConfig);
        computeDeleteDataAndTableDirectory(modelSpecificCovarianceConfig);
        computeDeleteDataAndTableDirectory(modelAssetConfig);

        row = dataTableDirMgr.removeDataTableIndex(modelAssetConfig);
        LOG.debug(row + " of rows deleted in data_table_indexes for: " + modelAssetConfig);

        row = dataTableDirMgr.removeDataTableIndex(modelFactorConfig);
        LOG.debug(row + " of rows deleted in data_table_indexes for: " + modelFactorConfig);

        row = dataTableDirMgr.removeDataTableIndex(modelSpecificCovarianceConfig);
        LOG.debug(row + " of rows deleted in data_table_indexes for: " + modelSpecificCovarianceConfig);

        // Clears cached column lookups so that later reads do not find the deleted columns.
        dataColDirMgr.clearCaches();
    }

    /**
     * Removes the rows of the model's data tables dated startDate, and with laterDates those
     * dated after it too.
     */
    private void deleteModel(final String modelName, final LocalDate startDate, final boolean laterDates) throws SQLException {
        LOG.debug("remove data table rows for days starting :" + startDate);

        // delete the factor table
        DataTableConfiguration modelFactorConfig = new ModelFactorDataTableConfiguration(modelName);
        removeDataTable(modelFactorConfig, startDate, laterDates);

        // delete the specific cov table
        DataTableConfiguration modelSpecificCovarianceConfig = new ModelSpecificCovarianceDataTableConfiguration(modelName);
        removeDataTable(modelSpecificCovarianceConfig, startDate, laterDates);

        // delete the model asset table
        DataTableConfiguration modelAssetConfig = new ModelAssetDataTableConfiguration(modelName);
        removeDataTable(modelAssetConfig, startDate, laterDates);
    }

    /**
     * A table type and suffix can match more than one table; each one found is handled the same
     * way.
     */
    private void removeDataTable(final DataTableConfiguration tableConfiguration, final LocalDate startDate, final boolean laterDates)
            throws SQLException {
        List<DataTableDirectoryDTO> tables = dataTableDirectoryManager.findAllByTableTypeAndSuffix(tableConfiguration.getTableType(),
                tableConfiguration.getSuffix());
        for (DataTableDirectoryDTO table : tables) {
            this.removeDataTable(table, tableConfiguration.getTableType(), startDate, laterDates);
        }
    }

    /**
     * A null start date drops the table after deleting its column tags and column occurrences.
     * Otherwise column occurrences are deleted for the date (or from it, with laterDates), then
     * the data rows in the DAO for the table's type. Types other than asset, factor and specific
     * covariance have their rows left alone.
     */
    private void removeDataTable(final DataTableDirectoryDTO table, final DataTableType dataTableType, final LocalDate startDate,
            final boolean laterDates) throws SQLException {

        int row = 0;
        if (startDate == null) {
            row = dataColumnTagDAO.deleteByTableDisplayName(table.getTableDisplayName());
            LOG.debug(row + " of rows deleted from data_column_tag table for columns in table: " + table.getTableDisplayName() + " date: >="
                    + startDate);
        }
        // laterDates chooses between deleting from startDate onward and deleting on startDate
        // only.
        row = laterDates ? dataColumnOccurrenceDAO.deleteByTableDisplayNameAndStartDateDynamic(table.getTableDisplayName(), startDate)
                : dataColumnOccurrenceDAO.deleteByTableDisplayNameAndDateDynamic(table.getTableDisplayName(), startDate);
        LOG.debug(row + " of rows deleted from data_column_occurrence table for columns in table: " + table.getTableDisplayName()
                + " for date: >=  " + startDate);

        // delete the data model column
        if (startDate != null) {
            if (DataTableType.MODEL_ASSET.equals(dataTableType)) {
                row = laterDates ? dataAssetDAO.deleteByTableDisplayNameAndStartDate(table.getTableDisplayName(), startDate)
                        : dataAssetDAO.deleteByTableDisplayNameAndDate(table.getTableDisplayName(), startDate);
            } else if (DataTableType.MODEL_FACTOR.equals(dataTableType)) {
                row = laterDates ? dataFactorDAO.deleteByTableDisplayNameAndStartDate(table.getTableDisplayName(), startDate)
                        : dataFactorDAO.deleteByTableDisplayNameAndDate(table.getTableDisplayName(), startDate);
            } else if (DataTableType.MODEL_SPECIFIC_COVARIANCE.equals(dataTableType)) {
                row = laterDates ? modelSpecificCovarianceDAO.deleteFromStartDate(table.getTableDisplayName(), startDate)
                        : modelSpecificCovarianceDAO.deleteOnDate(table.getTableDisplayName(), startDate);
            }
            LOG.debug(row + " of rows deleted from table: " + table.getTableDisplayName() + " date: >=" + startDate);

        } else {
            dataTableDirectoryManager.dropDataTable(table);
            LOG.debug("drop table: " + table.getTableDisplayName());
        }
    }

    private void computeDeleteDataAndTableDirectory(final DataTableConfiguration tableConfiguration) throws SQLException {
        List<DataTableDirectoryDTO> tables = dataTableDirectoryManager.findAllByTableTypeAndSuffix(tableConfiguration.getTableType(),
                tableConfiguration.getSuffix());
        for (DataTableDirectoryDTO table : tables) {
            this.computeDeleteDataAndTableDirectory(table);
        }
    }

    /**
     * Column directory rows are deleted before the table's directory row, by table id; a null
     * table is skipped.
     */
    private void computeDeleteDataAndTableDirectory(DataTableDirectoryDTO table) throws SQLException {
        if (table != null) {

            int row = dataColumnDirectoryManager.deleteByDataTableId(table.getDataTableId());
            LOG.debug(row + " of rows deleted from data_column_directory table for table: " + table.getTableDisplayName());

            row = dataTableDirectoryManager.deleteDataTableDirectory(table.getDataTableId());
            LOG.debug(row + " of rows deleted from data_table_directory table for table: " + table.getTableDisplayName());
        }
    }

    public Attribute<Double> getFactorExposure(String modelName, String factorName, LocalDate date, Set<Asset> restrictSet,
            IUserCredentials credentials) {
        // Without deep read access the result is null, the same as for a factor with no occurrence
        // on the date.
        if (!deepCanRead(modelName, credentials)) {
            return null;
        }

        String factor = factorNameShouldAlwaysEndWithCov(factorName);
        try {
            // Occurrences are read for [date, date]; none gives null, and more than one is
            // reported as DataException.
            List<FactorOccurrenceDTO> factorOccurrenceDTOs = factorOccurrenceDAO.findByFactorAndDateDynamic(modelName, factor, date, date);
            Attribute<Double> factorExposure = null;

            if (factorOccurrenceDTOs.isEmpty()) {
                return factorExposure;
            }
            if (factorOccurrenceDTOs.size() > 1) {
                throw new DataException("Found more than 1 instance of factor in database: " + factorOccurrenceDTOs);
            }

            FactorOccurrenceDTO factorOccurrenceDTO = factorOccurrenceDTOs.iterator().next();
            // The attribute is read at the occurrence's data column id date, the date the factor
            // was bound to its column, which may differ from the requested date.
            factorExposure = Attribute.cast(attributeMgr.getAttribute(factorOccurrenceDTO.getFactorColumnDisplayName(), new LocalDate(
                    factorOccurrenceDTO.getDataColumnIdDate()), restrictSet, credentials), Double.class);
            if (factorExposure != null) {
                // The returned attribute is renamed to the factor name without ".cov" and dated
                // with the requested date.
                factorExposure.setName(stripCov(factor));
                factorExposure.setDate(date);

                return factorExposure;
            }

            return null;
        } catch (SQLException e) {
            String message = "ERROR retrieving factor exposure for: " + modelName + " " + factorName + " on: " + date + " as user: "
                    + credentials;
            throw new DataException(message, e);
        }
    }

    public Map<String, Attribute<Double>> getFactorExposures(String modelName, final Set<String> factorNames, LocalDate date,
            final Set<Asset> restrictSet, IUserCredentials credentials) {
        if (!deepCanRead(modelName, credentials)) {
            return new HashMap<String, Attribute<Double>>();
        }
        try {
            // Result keys have ".cov" removed, e.g. "M.Beta.cov" becomes "M.Beta"; a null
            // factorNames set returns every factor on the date.
            Map<String, Attribute<Double>> factorExposuresMap = getFactorExposuresInternal(modelName, factorNames, date, restrictSet,
                    credentials);
            Map<String, Attribute<Double>> factorExposuresMapWithNoCov = new HashMap<String, Attribute<Double>>();
            for (Map.Entry<String, Attribute<Double>> entry : factorExposuresMap.entrySet()) {

                factorExposuresMapWithNoCov.put(stripCov(entry.getKey()), entry.getValue());

            }
            return factorExposuresMapWithNoCov;
        } catch (final SQLException e) {
            String message = "ERROR retrieving factor exposures for: " + modelName + " on: " + date + " as user: "
                    + credentials.getUsername();
            throw new DataException(message, e);
        }
    }

    /**
     * Returns the exposures on one date, keyed by factor name with ".cov". A null factorNames
     * means every factor; a non-null but empty set matches none and gives an empty map. Each
     * attribute is renamed to its factor name without ".cov" and dated with the requested date.
     */
    private Map<String, Attribute<Double>> getFactorExposuresInternal(String modelName, final Set<String> factorNames, LocalDate date,
            final Set<Asset> restrictSet, IUserCredentials credentials) throws SQLException {

        Set<String> factorNamesCov = new HashSet<String>();
        if (factorNames != null) {
            for (String factorName : factorNames) {
                // Requested names are normalised to end with ".cov" so that they match stored
                // factor names.
                String factor = factorNameShouldAlwaysEndWithCov(factorName);
                factorNamesCov.add(factor);
            }
        }

        List<FactorOccurrenceDTO> factorOccurrenceDTOs = factorOccurrenceDAO.findByModelAndDateDynamic(modelName, date, date);
        ArrayListMultimap<LocalDate, String> multimap = ArrayListMultimap.create();
        Map<String, String> factorColumnDisplayNamesToFactorNameMap = Maps.newHashMap();

        for (FactorOccurrenceDTO factorOccurrenceDTO : factorOccurrenceDTOs) {
            String factorName = factorOccurrenceDTO.getFactorName();
            if (factorNames != null && !factorNamesCov.contains(factorName)) {
                continue;
            }

            String factorColumnDisplayName = factorOccurrenceDTO.getFactorColumnDisplayName();
            multimap.put(factorOccurrenceDTO.getDataColumnIdDate(), factorColumnDisplayName);
            // Maps a column display name back to its factor; when two factors share a column, the
            // later occurrence replaces the earlier mapping.
            factorColumnDisplayNamesToFactorNameMap.put(factorColumnDisplayName, factorName);
        }

        LOG.debug("process model attributes as batch with AttributeManager.getBatchSet");
        Set<Attribute<?>> factorExposureAttributes = getFactorExposureAttributes(multimap, restrictSet, credentials);

        Map<String, Attribute<Double>> exposures = new HashMap<String, Attribute<Double>>();
        for (Attribute<?> absAtt : factorExposureAttributes) {
            final Attribute<Double> att = Attribute.cast(absAtt, Double.class);
            // Fetched attributes are named by their column display name, which is how the factor
            // is found again here.
            String factorName = factorColumnDisplayNamesToFactorNameMap.get(att.getName());
            String factorNameWithNoCov = stripCov(factorName);
            att.setName(factorNameWithNoCov);
            att.setDate(date);
            exposures.put(factorName, att);
        }

        return exposures;
    }

    public SortedSet<LocalDate> getFactorExposureDates(String modelName, String factorName, LocalDate startDate, LocalDate endDate,
            IUserCredentials credentials) {
        try {
            // The factor row must exist; a missing one gives an empty set.
            String factor = factorNameShouldAlwaysEndWithCov(factorName);

            FactorDTO dto = factorDAO.findByModelNameAndName(modelName, factor);
            if (dto == null) {
                return Sets.newTreeSet();
            }
            String factorColumnDisplayName = dto.getColumnDisplayName();

            // The caller needs shallow read on the model and read on the attribute bound to the
            // factor; otherwise an empty set comes back.
            if (!shallowCanRead(modelName, credentials) || !attributeMgr.canRead(factorColumnDisplayName, credentials)) {
                return Sets.newTreeSet();
            }

            SortedSet<LocalDate> localDateSet = Sets.newTreeSet();
            List<LocalDate> dates = factorOccurrenceDAO.findDatesPresent(modelName, factor, startDate, endDate);
            localDateSet.addAll(dates);

            return localDateSet;
        } catch (final SQLException e) {
            String message = "ERROR retrieving factor exposure dates for model '" + modelName + "' and factor '" + factorName + "' between "
                    + (startDate == null ? "ANY" : startDate) + " and " + (endDate == null ? "ANY" : endDate) + " as user '" + credentials
                    + "'";
            throw new DataException(message, e);
        }
    }

    /**
     * Appends ".cov" unless the name already ends with "cov". Example: "M.Beta" becomes
     * "M.Beta.cov", and "M.Beta.cov" is unchanged.
     */
    private String factorNameShouldAlwaysEndWithCov(String factorName) {
        String factor = factorName;
        if (!factorName.endsWith(COVARIANCE)) {
            factor = factor + ".cov";
        }
        return factor;
    }

    /**
     * Returns each date's variances keyed by factor name without ".cov", grouping every factor's
     * variance rows by date. Only shallow read access is checked.
     */
    public Map<LocalDate, Map<String, Double>> getFactorVariances(String modelName, LocalDate startDate, LocalDate endDate,
            IUserCredentials credentials) {
        if (!shallowCanRead(modelName, credentials)) {
            return Maps.newHashMap();
        }

        Map<LocalDate, Map<String, Double>> dateVariances = Maps.newHashMap();
        try {
            List<FactorDTO> factorDTOs = factorDAO.findAllByModelName(modelName);
            for (FactorDTO factorDTO : factorDTOs) {

                List<DataFactorColumnDTO> dtos = dataFactorColDAO.findFactorVariancesByDateRange(factorDTO.getName(), startDate, endDate);
                String factorCovName = factorDTO.getName();

                // Drops the last four characters, the ".cov" suffix: "M.Beta.cov" becomes
                // "M.Beta".
                final String factorName = factorCovName.substring(0, factorCovName.length() - 4);
                for (DataFactorColumnDTO dto : dtos) {
                    LocalDate dt = dto.getDate();
                    Map<String, Double> values = dateVariances.get(dt);
                    if (values == null) {
                        values = Maps.newHashMap();
                        dateVariances.put(dt, values);
                    }
                    values.put(factorName, dto.getVal());
                }
            }

            return dateVariances;
        } catch (final SQLException e) {
            String message = "ERROR retrieving factor variances for: " + modelName;
            throw new DataException(message, e);
        }
    }

    /**
     * Registers a model without data: same permission, encryption, type and name checks as a save,
     * then creates the specific risk column in the asset table, writes the directory row pointing
     * at it, and saves the tags.
     */
    public void createEntity(FactorRiskModelEntity entity, final IUserCredentials credentials) {

        String entityName = entity.getName();

        this.validateCanWrite(entityName, credentials);
        this.validateEncryptionTypeIsNotChanged(entity, credentials);
        this.validateModelTypeIsNotChanged(entity, credentials);
        this.validateNameForModelType(entity);

        try {
            this.createSpecificRiskAttributeEntity(entity, credentials);

            String specificRisksAttName = buildSpecificRiskAttributeName(entity, credentials);
            this.saveToModelDirectory(entity, specificRisksAttName, credentials);

            modelTagMgr.saveTags(entity, credentials);

        } catch (final SQLException e) {
            throw new DataException(ERROR_SAVING_FACTOR_RISK_MODEL + e.getMessage(), e);
        }
    }

    public void updateEntity(FactorRiskModelEntity frmEntity, final IUserCredentials credentials) {

        String entityName = frmEntity.getName();
        // Updating needs an existing directory row; a missing model throws
        // ModelObjectNotFoundException before any permission check.
        ModelDirectoryDTO dto = this.getModel(entityName);

        if (dto == null) {
            throw new ModelObjectNotFoundException(String.format(
                    "Cannot find Risk Model '%s'. Please try to create it instead of update it.", entityName));
        }

        this.validateCanWrite(entityName, credentials);
        // Unlike createEntity, the encryption and name checks are not repeated here.
        this.validateModelTypeIsNotChanged(frmEntity, credentials);

        try {
            // The specific risk column is created again from the entity; the existing directory
            // row then gets the entity's description and specific risk column name.
            this.createSpecificRiskAttributeEntity(frmEntity, credentials);

            dto.setDescription(frmEntity.getDescription());
            dto.setColumnDisplayName(buildSpecificRiskAttributeName(frmEntity, credentials));
            modelDirDAO.saveOrUpdate(dto);

            modelTagMgr.saveTags(frmEntity, credentials);

        } catch (final SQLException e) {
            throw new DataException(ERROR_SAVING_FACTOR_RISK_MODEL + e.getMessage(), e);
        }
    }

    private void createSpecificRiskAttributeEntity(FactorRiskModelEntity frmEntity, final IUserCredentials credentials) {
        DataTableConfiguration tableConfiguration = new ModelAssetDataTableConfiguration(frmEntity.getName());

        String specificRisksAttName = buildSpecificRiskAttributeName(frmEntity, credentials);

        // The column uses the specific risk name as both name and description, is typed NUMBER,
        // tagged SPECIFIC_RISK, and encrypted like the model.
        AttributeEntity attributeEntity = new AttributeEntity(specificRisksAttName, specificRisksAttName, UnitType.NUMBER,
                Sets.newHashSet(Tag.SPECIFIC_RISK), frmEntity.getEncryptionType());

        this.dataColDirMgr.createEntity(tableConfiguration, attributeEntity, credentials);
    }

    private String buildSpecificRiskAttributeName(final FactorRiskModelEntity frmEntity, final IUserCredentials credentials) {
        // String.format with "%s" returns the entity's name as text; a null name becomes the text
        // "null".
        return String.format("%s", frmEntity.getSpecificRiskAttributeName());
    }

    /**
     * Names of every column in the model's asset table and factor table;
     * userCanWriteModelAttributes requires the caller to be able to write all of them.
     */
    public Set<String> getFactorRiskModelAttributeRelatedNames(String modelName) {
        Set<String> attributeNames = Sets.newHashSet();

        // We can just get the names for all asset tables, because that includes all
        // columns that the user needs to have access to to read all data.
        DataTableConfiguration modelAssetTable = new ModelAssetDataTableConfiguration(modelName);
        Set<String> modelAssetColumns = dataColDirMgr.getColumnDisplayNames(modelAssetTable);
        attributeNames.addAll(modelAssetColumns);

        // Get all model factor columns
        DataTableConfiguration modelFactorTable = new ModelFactorDataTableConfiguration(modelName);
        Set<String> modelFactorColumns = dataColDirMgr.getColumnDisplayNames(modelFactorTable);
        attributeNames.addAll(modelFactorColumns);

        return attributeNames;
    }

    /**
     * Attribute names a reader must be able to read: the columns bound to factors, the specific
     * risk column, and the factor names with ".cov".
     */
    public Set<String> getAttributeNames(ModelDirectoryDTO dto) {
        Set<String> attributeNames = Sets.newHashSet();
        Set<String> factorNames = getFactorNames(dto.getName());
        attributeNames.addAll(factorNames);

        String specificRiskFactorName = this.getSpecificRiskFactorName(dto.getModelId());
        // A directory row with no id match gives null and is left out.
        if (specificRiskFactorName != null) {
            attributeNames.add(specificRiskFactorName);
        }

        Set<String> covarianceNames = getCovarianceNames(dto.getName());
        attributeNames.addAll(covarianceNames);

        return attributeNames;
    }

    private String getSpecificRiskFactorName(Integer id) {
        try {
            ModelDirectoryDTO dto = modelDirDAO.findById(id);
            // Null when no row has that id.
            return (dto == null) ? null : dto.getColumnDisplayName();
        } catch (SQLException e) {
            throw new DataException("Error finding specific risk for model " + id, e);
        }
    }

    private Set<String> getFactorNames(String modelName) {
        Set<String> factorNames = Sets.newHashSet();

        try {
            List<FactorDTO> factors = factorDAO.findAllByModelName(modelName);

            for (FactorDTO factorDTO : factors) {
                // These are the exposure attributes the factors are bound to, not the factor
                // names.
                factorNames.add(factorDTO.getColumnDisplayName());
            }

            return factorNames;
        } catch (SQLException e) {
            throw new DataException("Error finding factors for model " + modelName, e);
        }
    }

    private Set<String> getCovarianceNames(String modelName) {
        try {
            return this.getFactorNamesFromDb(modelName);
        } catch (SQLException e) {
            throw new DataException("Error finding covariances for model " + modelName, e);
        }
    }

    /**
     * Throws PermissionViolationException for WRITE when canWrite fails.
     */
    private void validateCanWrite(String name, IUserCredentials credentials) {
        final ModelDirectoryDTO dto = this.getModel(name);

        validateCanWrite(dto, credentials);
    }

    private void validateCanWrite(ModelDirectoryDTO dto, IUserCredentials credentials) {
        if (!canWrite(dto, credentials)) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE,
                    dto.getName());
        }
    }

    /**
     * Admins pass at once. Other users must be able to write every asset and factor column of the
     * model; each column they cannot write is logged as a warning before false is returned.
     */
    private boolean userCanWriteModelAttributes(String name, IUserCredentials credentials) {
        if (credentials.getUser().isAdmin()) {
            // admins can read/write everything.
            return true;
        }

        // Get all internal named associated with the model
        Set<String> attributeNames = getFactorRiskModelAttributeRelatedNames(name);

        Set<String> canWrite = attributeMgr.getNamesUserCanWrite(attributeNames, credentials);
        // Can't write to everything. Which ones can't they write to?
        Set<String> cannotWrite = Sets.difference(attributeNames, canWrite);

        for (String attributeName : cannotWrite) {
            String errorMsg = "User %s can write model %s but can't write attribute %s";
            LOG.warn(String.format(errorMsg, credentials.getUsername(), name, attributeName));
        }

        return cannotWrite.isEmpty();
    }

    /**
     * Write access needs three things: AuthorizationUtils allows it on the directory row, every
     * model column is writable, and every related partial model passes canWrite in turn. A null
     * row passes once AuthorizationUtils allows it, so new models are only subject to that first
     * check.
     */
    private boolean canWrite(BaseAuthorizationDTO dto, IUserCredentials credentials) {
        if (!AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups())) {
            LOG.debug(String.format("User %s cannot write model %s.", credentials.getUsername(), dto.getName()));
            return false;
        }

        if (dto == null) {
            return true;
        }

        boolean canWriteModelAttributes = userCanWriteModelAttributes(dto.getName(), credentials);

        // userCanWriteRelatedModels calls back into canWrite for each related partial model, so
        // the check reaches as deep as the alias links go.
        return canWriteModelAttributes && this.userCanWriteRelatedModels(dto.getName(), credentials);
    }

    public boolean canWrite(String name, IUserCredentials credentials) {
        final ModelDirectoryDTO dto = this.getModel(name);

        return canWrite(dto, credentials);
    }

    /**
     * Recursively checks if the user can read all related attributes and related models
     */
    public boolean deepCanRead(String name, IUserCredentials credentials) {
        final ModelDirectoryDTO dto = this.getModel(name);

        return deepCanRead(dto, credentials);
    }

    private ModelDirectoryDTO getModel(String name) {
        try {
            ModelDirectoryDTO dto = modelDirDAO.findByName(name);
            return dto;
        } catch (SQLException e) {
            throw new DataException("Error gettting factor risk model " + name, e);
        }
    }

    /**
     * Recursively checks if the user can read all related attributes and related models
     */
    public boolean deepCanRead(final ModelDirectoryDTO dto, final IUserCredentials credentials) {
        // Deep read needs shallow read first; a failing check on an existing row is logged.
        if (!shallowCanRead(dto, credentials)) {
            if (dto != null) {
                LOG.debug(String.format("User %s cannot read model %s.", credentials.getUsername(), dto.getName()));
            }
            return false;
        }

        if (credentials.getUser().isAdmin()) {
            // admins can read everything.
            return true;
        }

        // Non-admins must be able to read every attribute the model refers to, and every related
        // partial model must pass deepCanRead in turn.
        boolean canRead = canReadUnderlyingObjects(dto, credentials);

        return canRead && userCanReadRelatedModels(dto.getName(), credentials);
    }

    /**
     * Stops at the first related partial model the caller cannot write, logs it and returns false.
     */
    private boolean userCanWriteRelatedModels(String modelName, IUserCredentials credentials) {
        List<String> relatedPartialModels = this.getRelatedPartialModels(modelName);

        for (String partialModelName : relatedPartialModels) {
            if (!canWrite(partialModelName, credentials)) {
                LOG.debug(String.format("User %s cannot write model %s, which is an internal model of %s.", credentials.getUsername(),
                        partialModelName, modelName));
                return false;
            }
        }

        return true;
    }

    /**
     * Stops at the first related partial model the caller cannot deep-read, logs it and returns
     * false.
     */
    private boolean userCanReadRelatedModels(String modelName, IUserCredentials credentials) {
        List<String> relatedPartialModels = this.getRelatedPartialModels(modelName);

        for (String partialModelName : relatedPartialModels) {
            if (!deepCanRead(partialModelName, credentials)) {
                LOG.debug(String.format("User %s cannot read model %s, which is an internal model of %s.", credentials.getUsername(),
                        partialModelName, modelName));
                return false;
            }
        }

        return true;
    }

    /**
     * Only checks if the user can see the model. Does not check that they can actually access related attributes.
     */
    public boolean shallowCanRead(String name, IUserCredentials credentials) {
        final ModelDirectoryDTO dto = this.getModel(name);

        return this.shallowCanRead(dto, credentials);
    }

    private boolean shallowCanRead(BaseAuthorizationDTO dto, IUserCredentials credentials) {
        // Looks only at the directory row's owner, group and permission type, as
        // AuthorizationUtils interprets them.
        return AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups());
    }

    /**
     * This is the expensive part of deepCanRead. Check if the user can read all attributes associated with the model.
     */
    private boolean canReadUnderlyingObjects(ModelDirectoryDTO dto, IUserCredentials credentials) {
        // Factor columns, specific risk column and covariance names are checked together; any name
        // missing from the readable set makes the model unreadable.
        Set<String> attributeNames = getAttributeNames(dto);

        // We have all of the attribute names. Can the user read all of them?
        Set<String> canRead = attributeMgr.getNamesUserCanRead(attributeNames, credentials);

        // Can't read everything. Which ones can't they read?
        Set<String> cannotRead = Sets.difference(attributeNames, canRead);

        if (!cannotRead.isEmpty()) {
            for (String attributeName : cannotRead) {
                String errorMsg = "User %s can read model %s but can't read attribute %s";
                LOG.warn(String.format(errorMsg, credentials, dto.getName(), attributeName));
            }

            // If there was anything that the user can't read, that means that they can't really read the model
            return false;
        }

        return true;
    }

    /**
     * Collects every attribute name, and throws one PermissionViolationException listing all the
     * names the caller cannot write.
     */
    private void validateCanWrite(Set<Attribute<?>> attributes, IUserCredentials credentials) {
        Set<String> names = Sets.newHashSet();
        for (Attribute<?> attribute : attributes) {
            names.add(attribute.getName());
        }

        Set<String> canWrite = attributeMgr.getNamesUserCanWrite(names, credentials);

        Set<String> cannotWrite = Sets.difference(names, canWrite);
        // Can't write to everything, PermissionViolationException
        if (!cannotWrite.isEmpty()) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE,
                    cannotWrite.toString());
        }
    }

    @FilterNames
    public SortedSet<String> getNamesVisibleToGroup(String groupName, IUserCredentials credentials) {
        // The group must exist (IllegalArgumentException otherwise) and the caller must be an
        // admin.
        Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
        this.validateUserIsAdmin(credentials);

        SortedSet<String> names = Sets.newTreeSet();

        try {
            List<ModelDirectoryDTO> dtos = modelDirDAO.findAll();
            for (ModelDirectoryDTO dto : dtos) {
                // Only the group's read permission on each row decides, not the caller's.
                if (AuthorizationUtils.groupCanRead(dto, groupName)) {
                    names.add(dto.getName());
                }
            }

            return names;
        } catch (final SQLException ex) {
            throw new DataException("Error getting Factor Risk Model names", ex);
        }
    }

    @FilterNames
    public SortedSet<String> getNamesByTagAndGroup(String groupName, Tag tag, IUserCredentials credentials) {
        // A null or empty group name is rejected before the existence check.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
        Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");

        SortedSet<String> names = this.getFactorRiskModelsThatBelongToGroup(groupName, credentials);

        if (tag != null) {
            // With a tag, names are kept only when the model carries the tag and the caller can
            // shallow-read it.
            names.retainAll(this.getNamesForTagAndOwnerUserCanRead(tag, null, credentials));
        }

        return names;
    }

    private SortedSet<String> getFactorRiskModelsThatBelongToGroup(String groupName, IUserCredentials credentials) {
        Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");

        try {
            List<ModelDirectoryDTO> dtos = modelDirDAO.findAll();
            Set<ModelDirectoryDTO> dtosThatBelongToGroup = GroupsHelper.getDtosThatBelongToGroup(groupName, dtos);
            // Only models the caller can shallow-read are kept from those belonging to the group.
            return filterNamesUserCanRead(dtosThatBelongToGroup, credentials);
        } catch (final SQLException ex) {
            throw new DataException("Error getting Factor Risk Model names", ex);
        }
    }

    /**
     * Names from rows the caller can shallow-read, sorted; an empty input gives an empty set.
     */
    private SortedSet<String> filterNamesUserCanRead(Collection<? extends BaseAuthorizationDTO> dtos, IUserCredentials credentials) {
        SortedSet<String> names = Sets.newTreeSet();
        for (BaseAuthorizationDTO dto : dtos) {
            if (shallowCanRead(dto, credentials)) {
                names.add(dto.getName());
            }
        }

        return names;
    }

    @FilterNames
    public Set<String> getNamesByTagAndOwner(Tag tag, String ownerUsername, IUserCredentials credentials) {
        return getNamesForTagAndOwnerUserCanRead(tag, ownerUsername, credentials);
    }

    @FilterNames
    public SortedSet<String> getNamesVisibleToUser(String wantedUser, IUserCredentials credentials) {
        // Admin only; names are then evaluated with the target user's credentials, so the result
        // is what that user would see.
        this.validateUserIsAdmin(credentials);

        IUserCredentials userCredentials = userManager.getUserCredentials(wantedUser);
        return this.getNamesForTagAndOwnerUserCanRead(null, null, userCredentials);
    }

    private void validateUserIsAdmin(IUserCredentials credentials) {
        if (!credentials.getUser().isAdmin()) {
            throw PermissionViolationException.adminOnlyAction(credentials.getUsername());
        }
    }

    public Boolean exists(String name) {
        try {
            return modelDirDAO.nameExists(name);
        } catch (SQLException e) {
            throw new DataException("Unable to retrieve model directory data " + e.getMessage(), e);
        }
    }

    public boolean existsOnDate(String name, LocalDate date) {
        try {
            // True when the directory lists the model as active somewhere in [date, date].
            if (modelDirDAO.findAllDynamic(name, date, date).size() != 0) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            throw new DataException("Unable to retrieve model directory data " + e.getMessage(), e);
        }
    }

    /**
     * Returns at most two dates, the earliest and latest occurrence in the bounds; when they are
     * equal the set holds one date, and an unreadable or empty model gives an empty set.
     */
    public SortedSet<LocalDate> getFactorRiskModelDateRange(String name, LocalDate minDate, LocalDate maxDate, IUserCredentials userCredentials) {
        SortedSet<LocalDate> dateRange = Sets.newTreeSet();

        if (this.shallowCanRead(name, userCredentials)) {
            try {
                Map<String, LocalDate> dateRangeMap = modelOccurDAO.getDateRange(name, minDate, maxDate);
                if (!dateRangeMap.isEmpty()) {
                    // The DAO's map is read under the keys "mindate" and "maxdate".
                    dateRange.add(dateRangeMap.get("mindate"));
                    dateRange.add(dateRangeMap.get("maxdate"));
                }
            } catch (SQLException e) {
                throw new DataException("Error while trying to get date range for FRM: " + name, e);
            }
        }
        return dateRange;
    }

    public FactorRiskModelEntity getEntity(String name, IUserCredentials credentials) {
        try {
            ModelDirectoryDTO dto = modelDirDAO.findByName(name);
            // Null both for a missing model and for one the caller cannot shallow-read.
            if (dto == null || !shallowCanRead(dto, credentials)) {
                return null;
            }
            return buildEntityFromDTO(dto);
        } catch (final SQLException e) {
            throw new DataException("Error retrieving Factor Risk Model " + name, e);
        }
    }

    /**
     * Entities are built only for rows the caller can shallow-read; tag and name filters are
     * applied first by getAll.
     */
    public Set<FactorRiskModelEntity> getEntities(Tag tag, Set<String> names, IUserCredentials credentials) {
        List<ModelDirectoryDTO> dtos = this.getAll(tag, names);

        Set<FactorRiskModelEntity> entities = Sets.newHashSet();
        for (ModelDirectoryDTO dto : dtos) {
            if (shallowCanRead(dto, credentials)) {
                entities.add(buildEntityFromDTO(dto));
            }
        }

        return entities;
    }

    /**
     * A null or empty name set falls back to a tag-only lookup, or to every model when the tag is
     * null too. With names and a tag, only names carrying the tag are queried, and an empty result
     * skips the query.
     */
    public List<ModelDirectoryDTO> getAll(Tag tag, final Set<String> names) {
        try {
            if (names == null || names.isEmpty()) {
                return getAll(tag);
            }

            Set<String> namesToSearch = Sets.newHashSet(names);
            if (tag != null) {
                SortedSet<String> namesForTag = modelTagMgr.getNamesByTag(tag.getName());
                // Sets.intersection returns a live view; it is copied into a list before being
                // passed to the DAO.
                namesToSearch = Sets.intersection(namesForTag, namesToSearch);
            }

            if (!namesToSearch.isEmpty()) {
                return modelDirDAO.findAllByModelNameList(Lists.newArrayList(namesToSearch));
            }
            return Lists.newArrayList();
        } catch (final SQLException e) {
            throw new DataException("Error retrieving Factor Risk Model entities", e);
        }
    }

    public Set<FactorRiskModelViewSummary> getFactorRiskModelViewSummaries(IUserCredentials credentials) {
        Set<FactorRiskModelViewSummary> views = Sets.newHashSet();
        try {
            List<BaseAuthorizationDTO> dtos = modelDirDAO.findAllBaseAuthorizationsByTagAndOwner(null, null);
            // Tags for every model are fetched in one batch before the per-model loop, rather than
            // one query per model.
            Set<String> modelNames = dtos.stream()
                    .map(dto -> dto.getName())
                    .collect(Collectors.toSet());
            Map<String, Set<Tag>> allTags = modelTagMgr.findAllTagsPresentByNameList(modelNames);

            for (BaseAuthorizationDTO dto : dtos) {
                if (shallowCanRead(dto, credentials)) {
                    // Each summary includes canWrite for the caller, which runs the full write
                    // check including related models.
                    FactorRiskModelViewSummary view = createFactorRiskModelViewSummary(dto, allTags, credentials);
                    views.add(view);
                }
            }
        } catch (SQLException e) {
            throw new DataException("Error occurred while attempting to get Factor Risk Model View information", e);
        }
        return views;
    }


    private List<ModelDirectoryDTO> getAll(final Tag tag) {
        // A null tag means every model in the directory.
        if (tag == null) {
            return getAll();
        }

        try {
            final SortedSet<String> namesForTag = modelTagMgr.getNamesByTag(tag.getName());

            // No query runs when no model carries the tag.
            if (!namesForTag.isEmpty()) {
                return modelDirDAO.findAllByModelNameList(Lists.newArrayList(namesForTag));
            }

            return Lists.newArrayList();
        } catch (final SQLException e) {
            throw new DataException("Error retrieving Factor Risk Model entities for tag: " + tag.getName(), e);
        }
    }

    private List<ModelDirectoryDTO> getAll() {
        try {
            return modelDirDAO.findAll();
        } catch (final SQLException e) {
            throw new DataException("Error retrieving all Factor Risk Model entities", e);
        }
    }

    /**
     * Builds the entity from the stored row, unlike getFactorRiskModelEntity, which builds it from
     * a model being saved.
     */
    private FactorRiskModelEntity buildEntityFromDTO(ModelDirectoryDTO dto) {
        Set<Tag> tags = modelTagMgr.getTags(dto.getName());
        String specificRiskAttributeName = this.getSpecificRiskAttributeName(dto);
        EncryptionType encryptionType = EncryptionType.fromName(dto.getEncryptionTypeName());
        ModelType modelType = ModelType.fromName(dto.getModelType());

        return new FactorRiskModelEntity(dto.getName(), dto.getDescription(), tags, specificRiskAttributeName, encryptionType, modelType);
    }

    private String getSpecificRiskAttributeName(ModelDirectoryDTO dto) {

        String columnDisplayName = dto.getColumnDisplayName();
        return columnDisplayName;
    }

    private FactorRiskModelEntity getFactorRiskModelEntity(final FactorRiskModel model, final EncryptionType encryptionType) {
        // The entity comes from the model being saved with the encryption chosen for the save, not
        // the stored one, and no specific risk attribute name is set.
        return new FactorRiskModelEntity(model.getName(), model.getDescription(), model.getTags(), encryptionType, model.getModelType());
    }

    /**
     * Throws ModelObjectNotFoundException when no directory row exists, which is why save
     * overloads that reuse the stored encryption need an existing model.
     */
    private EncryptionType getCurrentEncryption(String name) {
        try {
            ModelDirectoryDTO dto = modelDirDAO.findByName(name);
            if (dto == null) {
                throw new ModelObjectNotFoundException("Factor Risk Model " + name + " does not exist.");
            }

            return EncryptionType.fromName(dto.getEncryptionTypeName());
        } catch (final SQLException e) {
            throw new DataException("Error retrieving Factor Risk Model " + name, e);
        }
    }

    @Override
    public SortedSet<String> filterNames(final Set<String> names) {
        // filter out all models with the RMM_INTERNAL tag
        SortedSet<String> internalNames = modelTagMgr.getNamesByTag(Tag.RMM_INTERNAL.getName());
        Sets.SetView<String> difference = Sets.difference(names, internalNames);
        return Sets.newTreeSet(difference);
    }

    public AuthorizedEntity<FactorRiskModelEntity> getAuthorizedEntity(String name, IUserCredentials credentials) {
        try {
            ModelDirectoryDTO dto = modelDirDAO.findByName(name);
            // Null for a missing or unreadable model, like getEntity.
            if (dto == null || !shallowCanRead(dto, credentials)) {
                return null;
            }
            return buildAthorizationEntityFromDTO(dto);
        } catch (final SQLException e) {
            throw new DataException("Error retrieving Factor Risk Model " + name, e);
        }
    }

    private AuthorizedEntity<FactorRiskModelEntity> buildAthorizationEntityFromDTO(ModelDirectoryDTO dto) {
        FactorRiskModelEntity entity = buildEntityFromDTO(dto);
        // PermissionType.valueOf throws IllegalArgumentException if the stored permission name is
        // not a PermissionType constant.
        AccessModel accessModel = new AccessModel(dto.getOwnerUsername(), dto.getGroupName(), PermissionType.valueOf(dto
                .getPermissionTypeName()));
        return new AuthorizedEntity<FactorRiskModelEntity>(entity, accessModel);
    }

    /**
     * Same tag and name selection as getEntities, with the stored owner, group and permission type
     * attached to each entity.
     */
    public Set<AuthorizedEntity<FactorRiskModelEntity>> getAuthorizedEntities(Tag tag, Set<String> names, IUserCredentials credentials) {
        List<ModelDirectoryDTO> dtos = this.getAll(tag, names);

        Set<AuthorizedEntity<FactorRiskModelEntity>> entities = Sets.newHashSet();
        for (ModelDirectoryDTO dto : dtos) {
            if (shallowCanRead(dto, credentials)) {
                entities.add(buildAthorizationEntityFromDTO(dto));
            }
        }
        return entities;
    }

    public Boolean isCustomRiskModel(String name, IUserCredentials credentials) {
        Preconditions.checkNotNull(name, "Factor Risk Model name cannot be null");

        Boolean isCustom = false;

        try {
            ModelDirectoryDTO dto = modelDirDAO.findByName(name);

            // Compares the stored type string with the constant's enum name; missing or unreadable
            // models report false.
            if (dto != null && shallowCanRead(dto, credentials) && dto.getModelType().equals(ModelType.CUSTOM.name())) {
                isCustom = true;
            }

        } catch (SQLException e) {
            throw new DataException("Error gettting factor risk model " + name, e);
        }

        return isCustom;
    }

    public Boolean isNonTeltavoRiskModel(String name, IUserCredentials credentials) {
        Preconditions.checkNotNull(name, "Factor Risk Model name cannot be null");

        Boolean isNonTeltavo = false;

        try {
            ModelDirectoryDTO dto = modelDirDAO.findByName(name);

            // Same test as isCustomRiskModel, for the NON_TELTAVO type.
            if (dto != null && shallowCanRead(dto, credentials) && dto.getModelType().equals(ModelType.NON_TELTAVO.name())) {
                isNonTeltavo = true;
            }

        } catch (SQLException e) {
            throw new DataException("Error gettting factor risk model " + name, e);
        }

        return isNonTeltavo;
    }

    private FactorRiskModelViewSummary createFactorRiskModelViewSummary(BaseAuthorizationDTO dto, Map<String, Set<Tag>> allTags, IUserCredentials credentials) {
        // Models with no tags in the batch map get an empty set.
        Set<Tag> tags = allTags.getOrDefault(dto.getName(), Collections.emptySet());
        boolean canWrite = this.canWrite(dto, credentials);

        FactorRiskModelViewSummary view = new FactorRiskModelViewSummary(dto.getName(), dto.getOwnerUsername(), dto.getGroupName(), tags, canWrite);
        return view;
    }

    private void validateNameForModelType(FactorRiskModelEntity entity) {
        validateNameForModelType(entity.getName(), entity.getModelType());
    }

    private void validateNameForModelType(String fullName, ModelType modelType) {

        // Only NON_TELTAVO models are checked; other types accept any name.
        if (ModelType.NON_TELTAVO.equals(modelType)) {
            String strippedPrefixName = new IdentityName(fullName).getName();

            // Compared in upper case, so any casing is refused: an unprefixed name such as
            // "MyTeltavoModel" contains "TELTAVO" once upper-cased and throws
            // IllegalArgumentException.
            if (strippedPrefixName.toUpperCase().contains(SPLIT_WORD.toUpperCase())) {
                throw new IllegalArgumentException(String.format(
                        "Invalid NON_TELTAVO Factor Risk Model name:'%s'. A NON_TELTAVO Factor Risk Model cannot use the word 'teltavo' as part of its name (can be used as prefix, though). Please rename it.",
                        fullName));
            }
        }
    }
}
