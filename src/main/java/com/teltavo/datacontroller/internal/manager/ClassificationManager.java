/*
 * Stores, loads, deletes and checks access to four kinds of classification (simple, bucketized,
 * combined and builder), and the type name held on each shared classification row picks which
 * detail tables and which loading path apply. Reads share one pattern: the shared row is fetched,
 * then a shallow permission check (for names, headers and dates) or a deep one (for full objects)
 * decides visibility, and a type-specific routine assembles the result from attributes, schemes,
 * exchange rates, factor exposures or other classifications. Writes check write permission first,
 * then save the shared row and tags through saveOrUpdateBasicInfo, and only then replace the
 * type's detail rows, so the id and type are settled before details are written. Combined
 * classifications resolve their sources through the public get, getHeaders and getDatesPresent, so
 * the source classifications go through the same permission and date rules.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.BucketDetailsDAO;
import com.teltavo.dataaccess.dao.BucketizedClassificationDAO;
import com.teltavo.dataaccess.dao.ClassificationBuilderDAO;
import com.teltavo.dataaccess.dao.ClassificationDAO;
import com.teltavo.dataaccess.dao.ClassificationOccurrenceDAO;
import com.teltavo.dataaccess.dao.ClassificationTagDAO;
import com.teltavo.dataaccess.dao.CombinedClassificationDAO;
import com.teltavo.dataaccess.dao.ModelTagDAO;
import com.teltavo.dataaccess.dto.BaseAuthorizationDTO;
import com.teltavo.dataaccess.dto.BucketDetailsDTO;
import com.teltavo.dataaccess.dto.BucketizedClassificationDTO;
import com.teltavo.dataaccess.dto.ClassificationBuilderDTO;
import com.teltavo.dataaccess.dto.ClassificationConstituentsDTO;
import com.teltavo.dataaccess.dto.ClassificationDTO;
import com.teltavo.dataaccess.dto.ClassificationOccurrenceDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeDTO;
import com.teltavo.dataaccess.dto.ClassificationTagDTO;
import com.teltavo.dataaccess.dto.ClassificationWithOccurrenceDTO;
import com.teltavo.dataaccess.dto.CombinedClassificationDTO;
import com.teltavo.dataaccess.dto.ModelTagDTO;
import com.teltavo.dataaccess.key.BucketDetailsKey;
import com.teltavo.dataaccess.key.ClassificationOccurrenceKey;
import com.teltavo.dataaccess.key.CombinedClassificationKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.helper.GroupsHelper;
import com.teltavo.datacontroller.internal.manager.internal.FilterNames;
import com.teltavo.datacontroller.internal.manager.internal.IFilterNames;
import com.teltavo.datacontroller.internal.manager.tag.ClassificationTagManager;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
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
import com.teltavo.model.classification.BucketizedClassification;
import com.teltavo.model.classification.BucketizedClassificationInput;
import com.teltavo.model.classification.BucketizerRule;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationBuilder;
import com.teltavo.model.classification.ClassificationBuilderInput;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationType;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.classification.CombinedClassification;
import com.teltavo.model.classification.CombinedClassificationInput;
import com.teltavo.model.classification.entity.BucketizedClassificationEntity;
import com.teltavo.model.classification.entity.ClassificationBuilderEntity;
import com.teltavo.model.classification.entity.ClassificationEntity;
import com.teltavo.model.classification.entity.CombinedClassificationEntity;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.ClassificationViewSummary;
import com.teltavo.utils.IdentityName;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Implements the generic get, save and name contracts for Classification, and filterNames(Set) is
 * the IFilterNames hook that drops internally tagged names. Every field is an injected
 * collaborator or DAO and nothing is cached between calls, so each public method works from the
 * database state at the time of the call.
 */
public class ClassificationManager implements IDataManagerAssetGet<Classification>, IDataManagerSaveUnEncrypted<Classification>, IFilterNames {

    private static final Logger LOG = Logger.getLogger(ClassificationManager.class);
    /**
     * Placed between a classification name and a date in the warnings logged when a bucketized or
     * combined classification is skipped for one date.
     */
    private static final String FOR_DATE_STR = " for date ";
    /**
     * Format arguments are the user name, the classification name, the kind of underlying object
     * (constituent, scheme, source) and that object's name, in that order. The deep read and write
     * checks use it whenever one underlying object fails.
     */
    private static final String WARNING_MESSAGE = "User %s has access to classification %s but not to it's %s: %s";

    /**
     * Supplies attribute values, dates and per-attribute permissions for simple constituents,
     * bucketized sources and builder leaves.
     */
    @Inject
    private AttributeManager attributeManager;
    /**
     * Fallback for values and dates when a name is not a stored attribute. Group-of-factors
     * constituents and builder leaves resolve to factor exposures through it.
     */
    @Inject
    private FactorRiskModelManager factorRiskModelManager;
    @Inject
    private ClassificationSchemeManager schemeManager;
    @Inject
    private ClassificationTagManager classificationTagManager;
    @Inject
    private CurrencyAttributeManager currencyAttributeManager;
    @Inject
    private CurrencyManager currencyManager;
    @Inject
    private UserManager userManager;
    /**
     * Used only for the joint date range of a currency-valued bucketized source and its exchange
     * rate attribute.
     */
    @Inject
    private DataColumnOccurrenceManager columnOccurrenceManager;
    /**
     * Holds the shared classification rows and the simple constituent rows, and answers the
     * dynamic queries by name, tag, owner and date.
     */
    @Inject
    private ClassificationDAO classDAO;
    /**
     * Holds one row per simple classification and date, recording the scheme name and scheme date
     * used on that date.
     */
    @Inject
    private ClassificationOccurrenceDAO classOccurDAO;
    @Inject
    private ClassificationTagDAO classTagDAO;
    @Inject
    private BucketizedClassificationDAO bucketizedClassificationDAO;
    @Inject
    private BucketDetailsDAO bucketDetailsDAO;
    @Inject
    private CombinedClassificationDAO combinedClassificationDAO;
    @Inject
    private ClassificationBuilderDAO classificationBuilderDAO;
    /**
     * Queried to tell whether a builder leaf's prefix is a custom factor risk model, and which
     * base model that custom model is tagged with.
     */
    @Inject
    private ModelTagDAO modelTagDAO;
    @Inject
    private GroupManager groupManager;

    public ClassificationManager() {
    }

    @Override
    public Classification getFromHeader(Classification header, @Nullable Set<Asset> restrictSet, IUserCredentials credentials) {
        // A header carries only name and date, so the full object is reloaded through get, which
        // repeats the deep read check.
        return get(header.getName(), header.getDate(), restrictSet, credentials);
    }

    /**
     * Returns the full classification for one date. It returns null when the name is unknown, when
     * the user fails the deep read check for that date, or when the type-specific loader finds
     * nothing. A type name that matches none of the four types also leaves the result null.
     */
    public Classification get(String name, LocalDate date, Set<Asset> restrictSet, IUserCredentials credentials) {
        LOG.debug("get classification - " + name + " " + date);

        Classification result = null;
        try {
            ClassificationDTO dto = getClassification(name);
            // The deep check for this exact date runs before any value is loaded, so combined
            // sources, bucketized source attributes, simple schemes and simple constituents are
            // all vetted first.
            if (dto == null || !deepCanReadClassification(dto, date, credentials)) {
                return null;
            }

            if (dto.getClassificationTypeName().equals(ClassificationType.SIMPLE.getName())) {
                result = getSimpleClassification(name, date, restrictSet, credentials);
            } else
            if (dto.getClassificationTypeName().equals(ClassificationType.BUCKETIZED.getName())) {
                // The description comes from the shared row and is passed into the rebuilt
                // bucketized input together with the name.
                result = getBucketizedClassification(name, dto.getDescription(), date, credentials);
            } else
            if (dto.getClassificationTypeName().equals(ClassificationType.COMBINED.getName())) {
                result = getCombinedClassification(dto, date, restrictSet, credentials);
            } else
            if (dto.getClassificationTypeName().equals(ClassificationType.BUILDER.getName())) {
                result = getClassificationBuilder(dto, date, credentials);
            }

            return result;
        }
        catch (SQLException e) {
            throw new DataException(e);
        }
    }

    @Override
    public SortedSet<Classification> getHeaders(String name, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {

        LOG.debug("getHeaders - " + name + " " + startDate + " " + endDate);

        SortedSet<Classification> classifications = new TreeSet<>();
        try {
            if (name == null) {
                Set <String> names = getNames(credentials);

                for (String clName : names) {
                    // Each recursive call reloads the row and repeats the check for that name, and
                    // the TreeSet merge orders the results by Classification's natural ordering.
                    classifications.addAll(getHeaders(clName, startDate, endDate, credentials));
                }
            } else {
                ClassificationDTO dto = getClassification(name);

                // Only the shallow check is made here: headers expose names, dates and schemes but
                // no constituent values.
                if (dto == null || !shallowCanReadClassification(dto, credentials)) {
                    return classifications;
                }

                if (dto.getClassificationTypeName().equals(ClassificationType.SIMPLE.getName())) {
                    classifications = getSimpleClassificationHeaders(name, startDate, endDate, credentials);
                } else
                if (dto.getClassificationTypeName().equals(ClassificationType.BUCKETIZED.getName())) {
                    classifications = getBucketizedClassificationHeaders(name, dto.getDescription(), startDate, endDate, credentials);
                } else
                if (dto.getClassificationTypeName().equals(ClassificationType.COMBINED.getName())) {
                    classifications = getCombinedClassificationHeaders(dto, startDate, endDate, credentials);
                } else
                if (dto.getClassificationTypeName().equals(ClassificationType.BUILDER.getName())) {
                    classifications = getClassificationBuilderHeaders(dto, startDate, endDate, credentials);
                }
            }

            return classifications;
        }
        catch (SQLException e) {
            throw new DataException(e);
        }
    }

    @Override
    public Set<Classification> getSet(Set<String> names, LocalDate date, Set<Asset> restrictSet, IUserCredentials credentials) {
        Set<Classification> classifications = new HashSet<>();

        Set <String> namesToFetch = names;

        if (namesToFetch == null) {
            namesToFetch = getNames(credentials);
        }

        for (String name : namesToFetch) {
            Classification classification = get(name, date, restrictSet, credentials);

            if (classification != null) {
                classifications.add(classification);
            }
        }

        return classifications;
    }

    @Override
    public SortedSet<LocalDate> getDatesPresent(String name, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {

        LOG.debug("getDatesPresent");

        if (name == null) {
            return getDatesPresentInAllClassifications(startDate, endDate, credentials);
        } else {
            SortedSet<LocalDate> returnSet = new TreeSet<>();
            ClassificationDTO dto = getClassification(name);

            if (dto == null || !shallowCanReadClassification(dto, credentials)) {
                return returnSet;
            }

            returnSet.addAll(getDatesPresent(dto, name, startDate, endDate, credentials));

            return returnSet;
        }
    }

    /**
     * Admins skip per-classification checks, so dates come directly from all bucketized
     * definitions, all builder rows and all simple occurrence rows. Other users get dates only
     * from classifications that pass the deep read check, each resolved through its own type.
     */
    private SortedSet<LocalDate> getDatesPresentInAllClassifications(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        SortedSet<LocalDate> returnSet = new TreeSet<>();

        // get all bucketized classifications
        if (credentials.getUser().isAdmin()) {
            List<BucketizedClassificationDTO> bucketizedClassifications = getAllBucketizedClassifications();
            for (BucketizedClassificationDTO dto : bucketizedClassifications) {
                returnSet.addAll(getDatesPresentInBucketizedClassification(dto, startDate, endDate, credentials));
            }

            try {
                for (ClassificationDTO classificationDTO : classDAO.findAll()) {
                    if (classificationDTO.getClassificationTypeName().equals(ClassificationType.BUILDER.getName())) {
                        returnSet.addAll(getDatesPresentInClassificationBuilder(classificationDTO.getName(), startDate, endDate, credentials));
                    }
                }
            }
            catch (SQLException e) {
                throw new DataException("Error getting all classifications built via classification builder. Cause: " + e.getMessage(), e);
            }

            // The null name asks the occurrence table for the dates of every simple classification
            // in one query.
            returnSet.addAll(getDatesPresent(null, startDate, endDate));
        } else {

            // The deep check covers all dates, so a classification with any unreadable
            // constituent, scheme or source adds no dates for this user.
            List<ClassificationDTO> dtos = getClassifications(credentials);
            for (ClassificationDTO dto : dtos) {
                returnSet.addAll(getDatesPresent(dto, dto.getName(), startDate, endDate, credentials));
            }
        }

        return returnSet;
    }

    @FilterNames
    @Override
    public SortedSet<String> getNames(IUserCredentials credentials) {
        LOG.debug("getNames");
        try {
            List<ClassificationDTO> dtos = classDAO.findAll();
            return filterNames(dtos, credentials);
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving classification names ", e);
        }
    }

    /**
     * Unlike getNames, this applies the deep check with no date bounds, so one unreadable
     * constituent on any date hides the classification. It returns DTOs rather than names.
     */
    public List<ClassificationDTO> getClassifications(IUserCredentials credentials) {
        LOG.debug("getNames");
        try {
            List<ClassificationDTO> dtos = classDAO.findAll();
            return filterDTOsDeepCheck(dtos, credentials);
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving classification names ", e);
        }
    }

    private SortedSet<String> getNames(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        LOG.debug("getNames");
        try {
            List<ClassificationDTO> dtos = classDAO.findAll();
            return filterNames(dtos, credentials);
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving classification names ", e);
        }
    }

    @FilterNames
    @Override
    public SortedSet<String> getActiveNames(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        try {
            List<ClassificationDTO> dtos = classDAO.findAllDynamic(null, startDate, endDate);
            return filterNames(dtos, credentials);
        }
        catch (SQLException ex) {
            throw new DataException("Error getting active classification names", ex);
        }
    }

    /**
     * Rebuilds the stored bucket definition. It returns null for unknown or not deep-readable
     * names and throws IllegalArgumentException for a name of another type, so a caller can tell a
     * wrong type from a hidden classification.
     */
    public BucketizedClassificationInput getBucketizedClassificationInput(String name, IUserCredentials credentials) {
        LOG.debug("getBucketizedClassificationInput - " + name);
        try {
            ClassificationDTO dto = getClassification(name);

            if (dto == null || !deepCanReadClassification(dto, credentials)) {
                return null;
            } else if (!dto.getClassificationTypeName().equals(ClassificationType.BUCKETIZED.getName())) {
                throw new IllegalArgumentException(name + " is not a bucketized classification");
            }

            return getBucketizedClassificationInput(name, dto.getDescription(), credentials);
        }
        catch (SQLException ex) {
            throw new DataException("Error retrieving bucketized classification input for '" + name + "'", ex);
        }
    }

    /**
     * Package-private lookup of the bucketized classifications whose source is the given
     * attribute. No permission filter is applied.
     */
    SortedSet<String> getBucketizedClassificationUsingAttributeName(String attName) {
        List<BucketizedClassificationDTO> dtos = Lists.newArrayList();
        try {
            dtos = bucketizedClassificationDAO.findBySourceAttributeName(attName);
        } catch (SQLException ex) {
            throw new DataException("Error retrieving bucketized classifications for the source attribute'" + attName + "'", ex);
        }

        SortedSet<String> names = getBucketizedClassificationNamesFromDto(dtos);
        return names;
    }

    private SortedSet<String> getBucketizedClassificationNamesFromDto(List<BucketizedClassificationDTO> dtos) {
        SortedSet<String> names = Sets.newTreeSet();
        for (BucketizedClassificationDTO dto : dtos) {
            names.add(dto.getClassificationName());
        }
        return names;
    }

    /**
     * Scans every combined row and keeps the combined names that list the given bucketized name
     * among their sources. The DAO returns one row per source position, so a combined name can be
     * examined several times, and the sorted set keeps it once.
     */
    SortedSet<String> getAllCombinedClassificationLinkedToBucketizedClassification(String bucketClassificationName) {

        SortedSet<String> combinedClassificationDependingOnBucketizedClassification = Sets.newTreeSet();
        try {
            List<CombinedClassificationDTO> combinedClassifs = combinedClassificationDAO.findAll();
            for (CombinedClassificationDTO combinedClassificationDto : combinedClassifs) {
                String combinedClassificationName = combinedClassificationDto.getClassificationName();
                ClassificationDTO classif = getClassification(combinedClassificationName);

                if (checkIfCombinedClassificationDependsOnBucketizedClassification(classif, bucketClassificationName)) {
                    combinedClassificationDependingOnBucketizedClassification.add(combinedClassificationName);
                }
            }

        }
        catch (SQLException e) {
            throw new DataException("Error retrieving combined classifications", e);
        }

        return combinedClassificationDependingOnBucketizedClassification;
    }

    /**
     * True when the left side of any source pair, which is the source classification name, equals
     * the given name exactly. Level names play no part.
     */
    private boolean checkIfCombinedClassificationDependsOnBucketizedClassification(ClassificationDTO classif, String bucketClassification) throws SQLException {
        CombinedClassificationInput classificationInput = getCombinedClassificationInput(classif);
        List<Pair<String, String>> classificationLevels = classificationInput.getClassificationNamesAndLevels();

        for (Pair<String,String> pair : classificationLevels) {
            if (pair.getLeft().equals(bucketClassification)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks write rights on the classification and read rights on an existing source attribute
     * first. It then validates the definition against stored attributes and currencies, and only
     * after that saves the shared row and the bucket rows. No values are stored, because get
     * recomputes a bucketized classification from its source on every read.
     */
    public void save(BucketizedClassificationInput bucketizedClassificationInput, IUserCredentials credentials) {
        try {
            validateUserCanWrite(bucketizedClassificationInput, credentials);
            validateBucketizedClassificationInput(bucketizedClassificationInput, credentials);
            // The Classification carries only name, description and tags. Date, scheme and
            // constituents are null because saveBasicInfo reads nothing else.
            Classification classification = new Classification(bucketizedClassificationInput.getName(), bucketizedClassificationInput.getDescription(), null, null, null, bucketizedClassificationInput.getTags());
            String typeName = ClassificationType.BUCKETIZED.getName();
            saveBasicInfo(classification, typeName, credentials);
            saveBucketizedClassificationDetails(bucketizedClassificationInput, credentials);
        }
        catch (SQLException e) {
            throw new DataException("Error saving bucketized classification input", e);
        }
    }

    /**
     * Saves a builder definition. Write permission is checked first, then every leaf attribute
     * name must appear in the user's attribute listing, then the shared row is saved, and finally
     * the node tree rows are written.
     */
    public void save(ClassificationBuilderInput classificationBuilderInput, IUserCredentials credentials) {
        try {
            validateUserCanWrite(classificationBuilderInput, credentials);
            Classification classification = new Classification(classificationBuilderInput.getName(), classificationBuilderInput.getDescription(), null, null, null, classificationBuilderInput.getTags());
            String typeName = ClassificationType.BUILDER.getName();
            validateClassificationBuilderInput(classificationBuilderInput, credentials);
            saveBasicInfo(classification, typeName, credentials);
            insertToClassificationBuilderTable(classificationBuilderInput, credentials);
        }
        catch (SQLException e) {
            throw new DataException("Error saving classification builder input", e);
        }
    }

    /**
     * Same contract as the bucketized input getter: null when the classification is missing or
     * hidden, IllegalArgumentException when it has another type.
     */
    public CombinedClassificationInput getCombinedClassificationInput(String name, IUserCredentials credentials) {
        LOG.debug("getCombinedClassificationInput - " + name);
        try {
            ClassificationDTO dto = getClassification(name);

            if (dto == null || !deepCanReadClassification(dto, credentials)) {
                return null;
            } else if (!dto.getClassificationTypeName().equals(ClassificationType.COMBINED.getName())) {
                throw new IllegalArgumentException(name + " is not a combined classification");
            }

            return getCombinedClassificationInput(dto);
        }
        catch (SQLException ex) {
            throw new DataException("Error retrieving combined classification input for '" + name + "'", ex);
        }
    }

    /**
     * Same contract as the other input getters, except that it logs whether null came from a
     * missing row or from a failed deep read on some leaf attribute.
     */
    public ClassificationBuilderInput getClassificationBuilderInput(String name, IUserCredentials credentials) {
        LOG.debug("getClassificationBuilderInput - " + name);

        try {
            ClassificationDTO dto = getClassification(name);
            if (dto == null) {
                LOG.warn("Classification " + name + " does not exist in the database.");
                return null;
            } else if (!deepCanReadClassification(dto, credentials)) {
                LOG.warn("Unable to create classification builder input for " + dto.getName() + " since user does not have read permissions "
                        + "for atleast one of the constituents.");
                return null;
            } else if (!dto.getClassificationTypeName().equals(ClassificationType.BUILDER.getName())) {
                throw new IllegalArgumentException(name + " is not a dynamic classification built via classification builder.");
            }

            return getClassificationBuilderInput(dto);
        }
        catch (SQLException ex) {
            throw new DataException("Error retrieving classification builder input for '" + name + "'", ex);
        }
    }

    /**
     * Order matters here. Write rights and read rights on every source are checked, then sources,
     * common dates and levels are validated, and only then are the shared row and the position
     * rows written.
     */
    public void save(CombinedClassificationInput combinedClassificationInput, IUserCredentials credentials) {

        try {
            validateUserCanWrite(combinedClassificationInput, credentials);
            validateCombinedClassificationInput(combinedClassificationInput, credentials);

            Classification classification = new Classification(combinedClassificationInput.getName(), combinedClassificationInput.getDescription(), null, null, null, combinedClassificationInput.getTags());
            String typeName = ClassificationType.COMBINED.getName();
            saveBasicInfo(classification, typeName, credentials);
            insertToCombinedClassificationTable(combinedClassificationInput, credentials);
        }
        catch (SQLException e) {
            throw new DataException("Error saving combined classification input", e);
        }
    }

    @Override
    public void save(Classification classification, IUserCredentials credentials) {
        LOG.info("saving classification - " + classification.getName() + " " + classification.getDate());
        validateUserCanWrite(classification, credentials);
        // Only the simple path uses this id, as the last-modified user on the occurrence row.
        Integer userId = userManager.getUserId(credentials.getUsername());
        String typeName = null;

        if (classification instanceof BucketizedClassification) {
            typeName = ClassificationType.BUCKETIZED.getName();
        } else if (classification instanceof CombinedClassification) {
            typeName = ClassificationType.COMBINED.getName();
        } else if (classification instanceof ClassificationBuilder) {
            typeName = ClassificationType.BUILDER.getName();
        } else {
            typeName = ClassificationType.SIMPLE.getName();
        }

        try {
            // The bucketized checks run before anything is written. The source attribute must be
            // present, an exchange rate must share its date, and bucket names must be unique.
            if (classification instanceof BucketizedClassification) {
                validateBucketizedClassification((BucketizedClassification) classification);
                validateBucketNames(((BucketizedClassification) classification).getBucketizedClassificationInput().getBucketNames());
            }

            // The returned id ties occurrence and constituent rows to the shared row. The other
            // types key their detail rows by classification name instead.
            Integer classificationId = saveBasicInfo(classification, typeName, credentials);

            if (classification instanceof BucketizedClassification) {
                saveBucketizedClassificationDetails(((BucketizedClassification) classification).getBucketizedClassificationInput(), credentials);
            } else if (classification instanceof CombinedClassification) {
                insertToCombinedClassificationTable(((CombinedClassification) classification).getCombinedClassificationInput(), credentials);
            } else if (classification instanceof ClassificationBuilder) {
                insertToClassificationBuilderTable(((ClassificationBuilder) classification).getClassificationBuilderInput(), credentials);
            } else {
                // The occurrence row records which scheme name and scheme date the classification
                // used on its date. Later reads use it to reload that scheme.
                insertToClassificationOccurrenceTable(classificationId, classification.getDate(), classification.getClassificationScheme().getName(),
                                                      classification.getClassificationScheme().getDate(), userId);
                insertToConstituentTable(classificationId, classification, classification.getClassificationScheme(), credentials);
            }
        }
        catch (SQLException e) {
            throw new DataException("Error saving classification", e);
        }

        LOG.info("Classification " + classification.getName() + " saved to database");
    }

    /**
     * Creates or overwrites an entity definition. Unlike updateEntity, it does not first check
     * that the row exists.
     */
    public void createEntity(ClassificationEntity entity, IUserCredentials credentials, EncryptionType encryptionType) {
        try {
            saveOrUpdateEntity(entity, credentials);
        }
        catch (SQLException e) {
            throw new DataException(String.format("Error creating classification entity '%s'", entity.getName()), e);
        }
    }

    /**
     * Requires an existing shared row; otherwise ModelObjectNotFoundException tells the caller to
     * create the entity instead.
     */
    public void updateEntity(ClassificationEntity entity, IUserCredentials credentials) {
        try {
            ClassificationDTO dto = classDAO.findByKey(entity.getName());
            if (dto == null) {
                throw new ModelObjectNotFoundException(String.format(
                        "Cannot found entity: '%s'. You can only update existing entities. Try to 'create it' instead.", entity.getName()));
            }
            saveOrUpdateEntity(entity, credentials);
        }
        catch (SQLException e) {
            throw new DataException(String.format("Error updating classification entity '%s'", entity.getName()), e);
        }
    }

    @Override
    public void saveSet(Set<? extends Classification> classifications, IUserCredentials credentials) {
        for (Classification classif : classifications) {
            save(classif, credentials);
        }
    }

    @Override
    public SortedSet<Classification> getHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        LOG.debug("getHeadersForTag");
        SortedSet<Classification> classifications = new TreeSet<>();
        List<ClassificationTagDTO> classTagDTOs = null;
        try {
            classTagDTOs = classTagDAO.findAllByTag(tag.getName());
        }
        catch (SQLException e) {
            throw new DataException("Error getting classifications for tag  '" + tag.getName() + "'", e);
        }
        if (classTagDTOs != null && !classTagDTOs.isEmpty()) {
            for (ClassificationTagDTO classTagDTO : classTagDTOs) {
                classifications.addAll(getHeaders(classTagDTO.getClassificationName(), startDate, endDate, credentials));
            }
        }
        return classifications;

    }

    @FilterNames
    @Override
    public SortedSet<String> getNamesForTag(Tag tag, IUserCredentials credentials) {
        LOG.debug("getNamesForTag");
        Preconditions.checkArgument(tag != null, "Tag cannot be null");
        SortedSet<String> names = Sets.newTreeSet();
        try {
            Set<BaseAuthorizationDTO> baseDTOs = classDAO.findAllByTagAndOwnerDynamic(tag.getName(), null);
            for (BaseAuthorizationDTO baseAuthorizationDTO : baseDTOs) {
                if (shallowCanReadClassification(baseAuthorizationDTO, credentials)) {
                    names.add(baseAuthorizationDTO.getName());
                }
            }
            return names;
        } catch (SQLException e) {
            throw new DataException("Error occur while trying to get Classification for Tag", e);
        }
    }

    @FilterNames
    @Override
    public SortedSet<String> getActiveNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        SortedSet<String> classificationNamesByTag = classificationTagManager.getNamesByTag(tag.getName(), startDate, endDate);
        Set<String> canRead = getNames(startDate, endDate, credentials);
        Set<String> names = Sets.intersection(classificationNamesByTag, canRead);
        return Sets.newTreeSet(names);
    }

    @Override
    public Set<Tag> getTagsForName(String name, IUserCredentials credentials) {
        LOG.debug("getTagsForName");
        if (!shallowCanReadClassification(name, credentials)) {
            return Sets.newHashSet();
        }
        return classificationTagManager.getTags(name);
    }

    /**
     * Public deletion always passes deleteConstituents as true. Constituent attributes are still
     * removed only for classifications tagged as custom classifications, as decided in
     * removeClassificationConstituents.
     */
    public void delete(String name, LocalDate date, IUserCredentials credentials) {
        try {
            removeClassification(name, date, true, credentials);
        }
        catch (SQLException ex) {
            throw new DataException("Error deleting classification " + name, ex);
        }
    }

    void delete(String name, LocalDate date, boolean deleteConstituents, IUserCredentials credentials){
      try {
         removeClassification(name, date, deleteConstituents, credentials);
      } catch (SQLException ex) {
         throw new DataException("Error deleting classification "+name, ex);
      }

    }


    /**
     * A null date removes every date. Bucketized, combined and builder classifications can only be
     * removed whole, so giving a date with one of them is an IllegalArgumentException. Permission
     * checks run after existence is confirmed and before any row is touched.
     */
    void removeClassification(String classificationName, LocalDate date, boolean deleteConstituents, IUserCredentials credentials) throws SQLException {

        if (classificationName == null) {
            throw new IllegalArgumentException("Classification name cannot be null");
        }

        ClassificationDTO dto = getClassification(classificationName);

        if (dto == null) {
            throw new ModelObjectNotFoundException(String.format("Classification %s does not exist in database", classificationName));
        }

        // Throws PermissionViolationException if the user cannot write the classification. With
        // deleteConstituents it also throws for any unwritable constituent attribute in the range,
        // and with a date for any unwritable scheme used on it.
        validateUserCanDeleteClassification(classificationName, date, deleteConstituents, credentials);

        if (dto.getClassificationTypeName().equals(ClassificationType.SIMPLE.getName())) {
            removeSimpleClassification(dto.getClassificationId(), classificationName, date, deleteConstituents, credentials);
        } else {
            if (date != null) {
                throw new IllegalArgumentException(
                        "Cannot remove bucketized, combined classification or classification built dynamically via classification builder for a particular date");
            } else {
                if (dto.getClassificationTypeName().equals(ClassificationType.BUCKETIZED.getName())) {
                    // The bucket definition and its detail rows are removed before the shared row
                    // they belong to.
                    bucketizedClassificationDAO.delete(classificationName);
                    bucketDetailsDAO.deleteByClassificationName(classificationName);
                } else
                    if (dto.getClassificationTypeName().equals(ClassificationType.COMBINED.getName())) {
                        combinedClassificationDAO.deleteByClassificationName(classificationName);
                    } else
                        if (dto.getClassificationTypeName().equals(ClassificationType.BUILDER.getName())) {
                            classificationBuilderDAO.deleteByClassificationName(classificationName);
                        }

                // For every non-simple type, tags and the shared row are removed last, after the
                // type's own rows.
                classificationTagManager.deleteTags(classificationName);
                classDAO.delete(dto.getClassificationId());
            }
        }
    }

    /**
     * Occurrence rows and their scheme names are read before anything is deleted, because scheme
     * removal needs them afterwards. The steps run in order: constituent attributes, then
     * occurrence and constituent rows, then schemes that are no longer in use.
     */
    private void removeSimpleClassification(Integer classificationId, String name, LocalDate date, boolean deleteConstituents, IUserCredentials credentials) throws SQLException {
        List<ClassificationWithOccurrenceDTO> dtos = classDAO.findAllDynamicWithOccurrence(name, date, date);

        if (deleteConstituents) {
            removeClassificationConstituents(dtos, name, date, credentials);
        }

        removeSimpleClassificationOnly(classificationId, name, date);
        removeClassificationScheme(dtos, name, date, credentials);
    }

    private void removeSimpleClassificationOnly(Integer classificationId, String name, LocalDate date) throws SQLException {
        // The same value is passed as start and end, so a given date selects only that date and
        // null selects all dates.
        List<LocalDate> dates = classOccurDAO.findDatesPresent(name, date, date);
        for (LocalDate classificationDate : dates) {
            ClassificationOccurrenceKey key = new ClassificationOccurrenceKey(classificationId, classificationDate);
            classOccurDAO.delete(key);
            classDAO.deleteConstituents(classificationId, classificationDate);
        }

        // Re-queries with no bounds. The shared row and tags are dropped only when no occurrence
        // of any date remains, so deleting one date out of several keeps the classification.
        dates = classOccurDAO.findDatesPresent(name, null, null);
        if (dates.isEmpty()) {
            classificationTagManager.deleteTags(name);
            classDAO.delete(classificationId);
        }

    }

    /**
     * With a date, the scheme used on each matching occurrence is a candidate for removal. With
     * null, only the first occurrence's scheme name is tried, with a null scheme date.
     */
    private void removeClassificationScheme(List<ClassificationWithOccurrenceDTO> dtos, String name, LocalDate date, IUserCredentials credentials) throws SQLException {
        if (date != null) {
            for (ClassificationWithOccurrenceDTO dto : dtos) {
                removeClassificationScheme(dto.getSchemeName(), dto.getSchemeDate(), credentials);
            }
        } else {
            if (!dtos.isEmpty()) {
                ClassificationWithOccurrenceDTO dto = dtos.iterator().next();
                removeClassificationScheme(dto.getSchemeName(), null, credentials);
            }
        }
    }

    /**
     * Constituent attributes are deleted only when the classification carries the custom
     * classification tag. Other classifications keep the attributes they reference.
     */
    private void removeClassificationConstituents(List<ClassificationWithOccurrenceDTO> dtos, String name, LocalDate date, IUserCredentials credentials) throws SQLException {
        if (date != null) {
            for (ClassificationWithOccurrenceDTO dto : dtos) {
                if (isCustomClassification(name)) {
                    deleteConstitutentAttribute(dto, date, credentials);
                }
            }
        } else {
            if (!dtos.isEmpty()) {
                ClassificationWithOccurrenceDTO dto = dtos.iterator().next();
                if (isCustomClassification(name)) {
                    deleteConstitutentAttribute(dto, null, credentials);
                }
            }
        }
    }

    /**
     * A scheme that schemeManager reports as still in use is kept, and the decision is logged.
     */
    private void removeClassificationScheme(String schemeName, LocalDate schemeDate, IUserCredentials credentials) {
        if (!schemeManager.schemeIsBeingUsed(schemeName, schemeDate, credentials)) {
            schemeManager.delete(schemeName, schemeDate, credentials);
        } else {
            LOG.info(String.format("Scheme '%s' was not removed because is being used.", schemeName));
        }
    }

    private boolean isCustomClassification(String name) throws SQLException {
        return classificationTagManager.containsAny(name, Sets.newHashSet(Tag.CUSTOM_CLASSIFICATION));
    }

    /**
     * Deletes each constituent attribute of the occurrence for the given date, or for all its
     * dates when the date is null.
     */
    private void deleteConstitutentAttribute(ClassificationWithOccurrenceDTO dto, LocalDate date, IUserCredentials credentials) throws SQLException {
        List<ClassificationConstituentsDTO> constituents = classDAO.findConstituents(dto);
        for (ClassificationConstituentsDTO constituent : constituents) {
            attributeManager.delete(constituent.getAttributeName(), date, credentials);
        }
    }

    /**
     * Rejects definitions that name a source attribute, exchange rate attribute or base currency
     * that is absent or not listed for the user. A currency-valued source needs an exchange rate,
     * and the two must share at least one date: source dates {D1, D2} and rate dates {D2} leave
     * {D2} and pass, while {D3} alone would leave nothing. For any other source, any source date
     * is enough.
     */
    private void validateBucketizedClassificationInput(BucketizedClassificationInput input, IUserCredentials credentials) {

        String sourceAttributeName = input.getSourceAttributeName();
        if (!attributeManager.getNames(credentials).contains(sourceAttributeName)) {
            throw new IllegalArgumentException("Source attribute " + sourceAttributeName + " does not exist in the database");
        }

        String exchangeRateAttributeName = input.getExchangeRateAttributeName();
        if (exchangeRateAttributeName != null && !currencyAttributeManager.getNames(credentials).contains(exchangeRateAttributeName)) {
            throw new IllegalArgumentException("Exchange rate attribute " + exchangeRateAttributeName + " does not exist in the database");
        }

        Currency baseCurrency = input.getBaseCurrency();
        if (baseCurrency != null && currencyManager.get(baseCurrency.getID()) == null) {
            throw new IllegalArgumentException("Base currency " + baseCurrency.getID() + " does not exist in the database");
        }

        boolean currencyValueSourceAttribute = isCurrencyValueAttribute(sourceAttributeName, credentials);

        if (currencyValueSourceAttribute && exchangeRateAttributeName == null) {
            throw new IllegalArgumentException("Exchange rate need to be supplied for currency value source attribute " + sourceAttributeName);
        }

        SortedSet<LocalDate> dates = attributeManager.getDatesPresent(sourceAttributeName, null, null, credentials);
        if (currencyValueSourceAttribute) {
            dates.retainAll(currencyAttributeManager.getDatesPresent(exchangeRateAttributeName, null, null, credentials));
        }

        // The message names both attributes even when there is no exchange rate. In that case an
        // empty set means the source attribute has no dates at all.
        if (dates.isEmpty()) {
            throw new IllegalArgumentException(
                    "There are no common dates in which both the source attribute '" + sourceAttributeName + "' and exchange rate attribute '" + exchangeRateAttributeName + "' exist");
        }
        validateBucketNames(input.getBucketNames());
    }

    /**
     * Duplicates are found by comparing the list size with the set size. For example [A, B, A] has
     * size 3 but only 2 distinct names, so it is rejected. An empty list passes.
     */
    private void validateBucketNames(List<String> bucketNames) {
        if (!bucketNames.isEmpty()) {
            Set<String> bucketNamesSet = new HashSet<>(bucketNames);
            if (bucketNames.size() != bucketNamesSet.size()) {
                throw new IllegalArgumentException("The Bucket names must be unique: " + bucketNames);
            }
        }
    }


    /**
     * Only leaf attribute names are checked, against the names the user can list. Node structure
     * and levels are not examined here.
     */
    private void validateClassificationBuilderInput(ClassificationBuilderInput classificationBuilderInput, IUserCredentials credentials) {
        SortedSet<String> attributeNames = attributeManager.getNames(credentials);

        for (String attribute : classificationBuilderInput.getLeafNodeAttributeNameMap().values()) {
            if (!attributeNames.contains(attribute)) {
                throw new IllegalArgumentException("leaf node attribute " + attribute + " does not exist in the database");
            }
        }

    }

    /**
     * True when the attribute entity is found and its unit type is one of the currency value
     * units. An attribute that is not found counts as not currency-valued.
     */
    private boolean isCurrencyValueAttribute(String sourceAttributeName, IUserCredentials credentials) {
        AttributeEntity attributeEntity = attributeManager.getAttributeEntity(sourceAttributeName, credentials);
        return attributeEntity != null && UnitType.CURRENCY_VALUE_UNITS.contains(attributeEntity.getUnitType());
    }

    /**
     * Writes the definition row first, then replaces the bucket detail rows.
     */
    private void saveBucketizedClassificationDetails(BucketizedClassificationInput bucketizedClassificationInput, IUserCredentials credentials) throws SQLException {
        insertToBucketizedClassificationTable(bucketizedClassificationInput);
        insertToBucketDetailsTable(bucketizedClassificationInput);
    }

    /**
     * Walks the sources in position order. Each source must have dates, all sources together must
     * share at least one date, and the requested level must be a non-root level of the scheme on
     * the source's latest date. When a source appears again, its new level must lie deeper than
     * the one before.
     */
    private void validateCombinedClassificationInput(CombinedClassificationInput input, IUserCredentials credentials) throws SQLException {
        List<Pair<String, String>> classificationNamesAndLevels = input.getClassificationNamesAndLevels();

        Map<Classification, Integer> classificationMaxLevelMap = Maps.newHashMap();

        Set<LocalDate> prevDates = null;
        for (Pair<String, String> classificationNameAndLevel : classificationNamesAndLevels) {
            String classificationName = classificationNameAndLevel.getLeft();
            String levelName = classificationNameAndLevel.getRight();

            // The public getDatesPresent applies a shallow read check, so a source the user cannot
            // read comes back empty and is reported as not present.
            SortedSet<LocalDate> dates = getDatesPresent(classificationName, null, null, credentials);
            if (dates.isEmpty()) {
                throw new IllegalArgumentException("Source classification " + classificationName + " not present in database");
            } else
            if (prevDates != null) {
                // prevDates is the first source's date set, narrowed in place by each later
                // source, so after the loop it holds the dates common to all sources.
                prevDates.retainAll(dates);
                if (prevDates.isEmpty()) {
                    throw new IllegalArgumentException("There are no common dates in which all the source classifications exist");
                }
            } else {
                prevDates = dates;
            }

            // The header from the latest date supplies the scheme used to check the level name.
            // Schemes on earlier dates are not examined.
            LocalDate date = dates.last();
            SortedSet<Classification> classifications = getHeaders(classificationName, date, date, credentials);
            if (classifications.isEmpty()) {
                throw new IllegalStateException("Internal error - dates present but classification not found " + classificationName);
            }
            Classification classification = classifications.first();
            ClassificationScheme scheme = classification.getClassificationScheme();
            if (!scheme.getNonRootLevels().contains(levelName)) {
                throw new IllegalArgumentException("Source classification " + classificationName + " does not have the level " + levelName);
            }

            Integer currentMaxLevel = classificationMaxLevelMap.get(classification);
            // This is the index in the scheme's full level list. If that list were [Root, Sector,
            // Industry], Sector would be 1 and Industry 2, so Sector followed by Industry from the
            // same source passes, while Industry followed by Sector, or Sector twice, fails.
            int levelInt = scheme.getLevels().indexOf(levelName);

            if (currentMaxLevel != null && levelInt <= currentMaxLevel) {
                throw new IllegalArgumentException(
                        "Cannot combine " + scheme.getLevelName(levelInt) + " after " + scheme.getLevelName(currentMaxLevel) + " from classification " + classification.getName());
            }

            // Records the latest level per source, so the next repeat of that source must go
            // deeper still.
            classificationMaxLevelMap.put(classification, levelInt);
        }
    }


    /**
     * Saves the shared row for a Classification, using its name, description and tags; the entity
     * overload below does the same, so both share one path.
     */
    private Integer saveBasicInfo(Classification classification, String typeName, IUserCredentials credentials) throws SQLException {
        return saveOrUpdateBasicInfo(classification.getName(), classification.getDescription(), typeName, classification.getTags(), credentials);
    }

    private Integer saveBasicInfo(ClassificationEntity entity, String typeName, IUserCredentials credentials) throws SQLException {
        return saveOrUpdateBasicInfo(entity.getName(), entity.getDescription(), typeName, entity.getTags(), credentials);
    }

    /**
     * Creates or updates the shared row. A new row takes its owner, permission type and shared
     * group from the caller's default access model. An existing row keeps its access settings but
     * must keep its type, or a DataException is thrown. Tags are saved after the row, and the
     * returned id is read from the DTO after saveOrUpdate.
     */
    private Integer saveOrUpdateBasicInfo(String classificationName, String description,  String typeName, Set<Tag> tags, IUserCredentials credentials) throws SQLException {

        ClassificationDTO dto = getClassification(classificationName);

        if (dto == null) {
            AccessModel defaultAccessModel = userManager.getMyUserDefaultAccessModel(credentials.getUsername());

            dto = new ClassificationDTO();
            dto.setOwnerUsername(defaultAccessModel.getOwner());
            dto.setPermissionTypeName(defaultAccessModel.getPermissionType().name());
            dto.setGroupName(defaultAccessModel.getSharedGroup());
        } else {
            String oldtypeName = dto.getClassificationTypeName();
            if (!typeName.equals(oldtypeName)) {
                throw new DataException("Cannot save " + classificationName + " of type " + typeName + " since it previously was saved with "
                        + "type " + oldtypeName);
            }
        }

        dto.setName(classificationName);
        dto.setDescription(description);
        dto.setClassificationTypeName(typeName);
        // Every save, whether new or an update, records the caller as the last modifier.
        dto.setLastModifiedByUser(credentials.getUsername());

        classDAO.saveOrUpdate(dto);
        classificationTagManager.saveTags(classificationName, tags, credentials);

        return dto.getClassificationId();
    }

    /**
     * Builds headers from occurrence rows. Each row becomes a Classification with its scheme
     * loaded as a header and an empty constituent map. With a null name every classification's
     * occurrences are listed, and tags are then looked up once per row instead of once overall.
     */
    private SortedSet<Classification> getSimpleClassificationHeaders(String name, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) throws SQLException {
        SortedSet<Classification> classifications = new TreeSet<>();
        List<ClassificationWithOccurrenceDTO> classDTOs = classDAO.findAllDynamicWithOccurrence(name, startDate, endDate);

        Set<Tag> tags = (name != null) ? classificationTagManager.getTags(name) : null;

        // Caches schemes per (name, date) pair, so many dates that share one scheme version load
        // it only once.
        Map<Pair<String, LocalDate>, ClassificationScheme> schemes = new HashMap<>();
        for (ClassificationWithOccurrenceDTO classDTO : classDTOs) {
            Pair<String, LocalDate> schemePair = Pair.of(classDTO.getSchemeName(), classDTO.getSchemeDate());
            ClassificationScheme scheme = null;
            if (!schemes.containsKey(schemePair)) {
                scheme = schemeManager.get(schemePair.getLeft(), schemePair.getRight(), ResultType.HEADER, credentials);
                schemes.put(schemePair, scheme);
            } else {
                scheme = schemes.get(schemePair);
            }
            LOG.debug("Got scheme");
            Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<>();

            Set<Tag> tagsToUse = (tags == null) ? classificationTagManager.getTags(classDTO.getName()) : tags;

            Classification classif = new Classification(classDTO.getName(), classDTO.getDescription(), classDTO.getDate(), scheme, constituents, tagsToUse);
            classifications.add(classif);
        }

        return classifications;
    }

    /**
     * Loads one date. The first occurrence row found supplies the scheme, loaded in full so its
     * leaves can be reached, and the constituent rows become attributes keyed by leaf node.
     * Returns null when no occurrence exists for that date.
     */
    private Classification getSimpleClassification(String name, LocalDate date, @Nullable Set<Asset> restrictSet, IUserCredentials credentials) throws SQLException {
        List<ClassificationWithOccurrenceDTO> classDTOs = classDAO.findAllDynamicWithOccurrence(name, date, date);

        if (classDTOs.isEmpty()) {
            return null;
        }

        ClassificationWithOccurrenceDTO classDTO = classDTOs.get(0);
        Pair<String, LocalDate> schemePair = Pair.of(classDTO.getSchemeName(), classDTO.getSchemeDate());
        ClassificationScheme scheme = getClassificationScheme(schemePair, credentials);

        Map<String, ClassificationNode> leafMap = getLeaves(scheme);

        Map<LocalDate, Set<ClassificationConstituentsDTO>> attDates = getConstituents(classDTO);

        Set<Tag> tags = classificationTagManager.getTags(classDTO.getName());
        // Tags are passed on because they decide whether constituents are read as attributes or as
        // factor exposures.
        Map<ClassificationNode, Attribute<Double>> constituents = getConstituents(date, leafMap, attDates, tags, restrictSet, credentials);

        return new Classification(classDTO.getName(), classDTO.getDescription(), classDTO.getDate(), scheme, constituents, tags);
    }

    /**
     * Handles constituent rows in groups by their stored date. If the classification is tagged as
     * a group of factors and a group's node name has a dot-separated prefix, that prefix names a
     * risk model and the values come as factor exposures for the requested date. Otherwise
     * attributes are read at the group's own stored date.
     */
    private Map<ClassificationNode, Attribute<Double>> getConstituents(LocalDate date, Map<String, ClassificationNode> leafMap, Map<LocalDate, Set<ClassificationConstituentsDTO>> attDates, Set<Tag> tags, Set<Asset> restrictSet, IUserCredentials credentials) {
        Map<ClassificationNode, Attribute<Double>> constituents = new HashMap();
        for (Map.Entry<LocalDate, Set<ClassificationConstituentsDTO>> entry : attDates.entrySet()) {
            List<ClassificationConstituentsDTO> columns = new ArrayList<>(entry.getValue());

            // Only one row's node name is examined, so all rows in a date group take the same
            // path.
            String riskModelName = getRiskModelName(columns.get(0));
            if (tags.contains(Tag.GROUP_OF_FACTORS) && riskModelName != null) {
                constituents.putAll(getGroupOfFactorsClassificationConstituentValues(columns, riskModelName, date, leafMap, restrictSet, credentials));
            } else {
                constituents.putAll(getClassificationConstituentValues(columns, entry.getKey(), leafMap, restrictSet, credentials));
            }
        }

        return constituents;
    }

    /**
     * Node names serve as factor names, and the exposures returned are mapped back to leaves by
     * that same name.
     */
    private Map<ClassificationNode, Attribute<Double>> getGroupOfFactorsClassificationConstituentValues(List<ClassificationConstituentsDTO> columns, String riskModelName, LocalDate date, Map<String, ClassificationNode> leafMap, Set<Asset> restrictSet, IUserCredentials credentials) {
        Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<>();

        Set<String> factorNames = new HashSet<>();
        for (ClassificationConstituentsDTO req : columns) {
            factorNames.add(req.getNodeName());
        }

        Map<String, Attribute<Double>> factorExposuresMap = factorRiskModelManager.getFactorExposures(riskModelName, factorNames, date, restrictSet, credentials);
        for (Entry<String, Attribute<Double>> feEntry : factorExposuresMap.entrySet()) {
            String factorName = feEntry.getKey();
            constituents.put(leafMap.get(factorName), feEntry.getValue());
        }
        return constituents;
    }

    /**
     * Fetches the attributes for all columns in one call, then matches them back by attribute
     * name. A constituent whose attribute was not returned maps to null.
     */
    private Map<ClassificationNode, Attribute<Double>> getClassificationConstituentValues(List<ClassificationConstituentsDTO> columns, LocalDate date, Map<String, ClassificationNode> leafMap, Set<Asset> restrictSet, IUserCredentials credentials) {
        Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<>();

        Map<String, Attribute<Double>> attributes = getConstituentAttributes(columns, date, restrictSet, credentials);

        for (ClassificationConstituentsDTO reqDTO : columns) {
            constituents.put(leafMap.get(reqDTO.getNodeName()), attributes.get(reqDTO.getAttributeName()));
        }
        return constituents;
    }

    private Map<String, Attribute<Double>> getConstituentAttributes(List<ClassificationConstituentsDTO> columns, LocalDate date, Set<Asset> restrictSet, IUserCredentials credentials) {
        Set<String> attributeNames = new HashSet<>();

        for (ClassificationConstituentsDTO reqDTO : columns) {
            attributeNames.add(reqDTO.getAttributeName());
        }

        Set<Attribute<?>> constituents = attributeManager.getSet(attributeNames, date, restrictSet, credentials);
        return convertToMap(constituents);
    }

    /**
     * Keys each attribute by name after Attribute.cast converts it to a Double attribute,
     * regardless of the type it was loaded with.
     */
    private Map<String, Attribute<Double>> convertToMap(Set<Attribute<?>> constituents) {
        Map<String, Attribute<Double>> attributes = new HashMap<>();
        for (Attribute<?> constituent : constituents) {
            attributes.put(constituent.getName(), Attribute.cast(constituent, Double.class));
        }
        return attributes;
    }

    /**
     * Groups constituent rows by their stored date. For example, rows dated D1, D1 and D2 give
     * {D1: two rows, D2: one row}.
     */
    private Map<LocalDate, Set<ClassificationConstituentsDTO>> getConstituents(ClassificationWithOccurrenceDTO classDTO) throws SQLException {
        List<ClassificationConstituentsDTO> constDTOs = classDAO.findConstituents(classDTO);
        LOG.debug("Got constituents");
        Map<LocalDate, Set<ClassificationConstituentsDTO>> attDates = new HashMap<>();
        for (ClassificationConstituentsDTO constDTO : constDTOs) {
            if (!attDates.containsKey(constDTO.getDate())) {
                attDates.put(constDTO.getDate(), new HashSet<ClassificationConstituentsDTO>());
            }
            attDates.get(constDTO.getDate()).add(constDTO);
        }
        return attDates;
    }

    /**
     * Keys leaves by node name so that constituent rows, which store node names, can be matched to
     * nodes. If two leaves share a name, the one iterated last wins.
     */
    private Map<String, ClassificationNode> getLeaves(ClassificationScheme scheme) {
        Map<String, ClassificationNode> leafMap = new HashMap<>();
        Set<ClassificationNode> nodes = ClassificationUtils.getAllLeafNodes(scheme);
        for (ClassificationNode node : nodes) {
            leafMap.put(node.getName(), node);
        }
        LOG.debug("Got leaves");
        return leafMap;
    }

    /**
     * The full scheme load is needed to walk the node tree. A missing scheme raises DataException
     * instead of returning null.
     */
    private ClassificationScheme getClassificationScheme(Pair<String, LocalDate> schemePair, IUserCredentials credentials) {
        ClassificationScheme scheme = schemeManager.get(schemePair.getLeft(), schemePair.getRight(), ResultType.FULL, credentials);
        if (scheme == null) {
            throw new DataException("Scheme " + schemePair.getLeft() + " doesn't exist!");
        }
        LOG.debug("Got scheme");
        return scheme;
    }

    /**
     * Returns the text before the last dot. For example "M1.F2" gives "M1" and "A.B.C" gives
     * "A.B"; a name with no dot gives null.
     */
    private String getRiskModelName(ClassificationConstituentsDTO classificationConsituentsDTO) {
        String nodeName = classificationConsituentsDTO.getNodeName();
        int lastDotIndex = nodeName.lastIndexOf('.');
        String riskModelName = null;

        if (lastDotIndex != -1) {
            riskModelName = nodeName.substring(0, lastDotIndex);
        }
        return riskModelName;
    }

    /**
     * Recomputes the bucketized classification from its source attribute on the date. Returns null
     * when the source has no value on that date, when a currency-valued source lacks a base
     * currency or does not have exactly one exchange rate for that date, or when construction
     * rejects the data with IllegalArgumentException.
     */
    private Classification getBucketizedClassification(String name, String desc, LocalDate date, IUserCredentials credentials) throws SQLException {

        BucketizedClassificationInput bucketizedClassificationInput = getBucketizedClassificationInput(name, desc, credentials);
        String attName = bucketizedClassificationInput.getSourceAttributeName();

        Attribute<?> sourceAttribute = attributeManager.getAttribute(attName, date, credentials);

        if (sourceAttribute == null) {
            return null;
        }

        CurrencyAttribute exchangeRate = null;
        if (UnitType.CURRENCY_VALUE_UNITS.contains(sourceAttribute.getUnitType())) {
            // The exchange rate is fetched for the source attribute's own date, both as start and
            // end, so the rate and the values belong to the same day.
            SortedSet<CurrencyAttribute> currencyAttributes = currencyAttributeManager.getSet(bucketizedClassificationInput.getExchangeRateAttributeName(), sourceAttribute.getDate(), sourceAttribute.getDate(), ResultType.FULL, credentials);
            if (bucketizedClassificationInput.getBaseCurrency() == null) {
                LOG.warn("Base currency is null. Skip creating bucketized classification " + name + FOR_DATE_STR + sourceAttribute.getDate());
            } else if (currencyAttributes.size() != 1) {
                LOG.warn("Unable to find exchange rate attribute " + bucketizedClassificationInput.getExchangeRateAttributeName() +
                        FOR_DATE_STR + sourceAttribute.getDate() + ". Skip creating bucketized classification " + name + FOR_DATE_STR + sourceAttribute.getDate());
            } else {
                exchangeRate = currencyAttributes.iterator().next();
            }

            if (exchangeRate == null) {
                return null;
            }
        }

        BucketizedClassification classification = null;

        try {
            // The final true requests a full build with values; the headers path passes false.
            classification = new BucketizedClassification(bucketizedClassificationInput, (Attribute) sourceAttribute, exchangeRate, true);
        }
        catch (IllegalArgumentException ex) {
            LOG.warn("Unable to create bucketized classification " + name + FOR_DATE_STR + sourceAttribute.getDate(), ex);
        }

        return classification;
    }

    /**
     * Header version: one entry per source attribute header in the range. A date that fails the
     * currency checks is skipped with a warning, and the scan continues.
     */
    private SortedSet<Classification> getBucketizedClassificationHeaders(String name, String desc, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) throws SQLException {
        SortedSet<Classification> classifications = new TreeSet<>();
        BucketizedClassificationInput bucketizedClassificationInput = getBucketizedClassificationInput(name, desc, credentials);
        SortedSet<Attribute<?>> sourceAttributes = attributeManager.getHeaders(bucketizedClassificationInput.getSourceAttributeName(), startDate, endDate, credentials);

        for (Attribute<?> sourceAttribute : sourceAttributes) {
            CurrencyAttribute exchangeRate = null;
            if (UnitType.CURRENCY_VALUE_UNITS.contains(sourceAttribute.getUnitType())) {
                if (bucketizedClassificationInput.getBaseCurrency() == null) {
                    LOG.warn("Base currency is null. Skip creating bucketized classification " + name + FOR_DATE_STR + sourceAttribute.getDate());
                    continue;
                }

                // Header mode is enough here because only the presence of exactly one rate matters
                // for a header.
                SortedSet<CurrencyAttribute> currencyAttributes = currencyAttributeManager.getSet(bucketizedClassificationInput.getExchangeRateAttributeName(), sourceAttribute.getDate(), sourceAttribute.getDate(), ResultType.HEADER, credentials);

                if (currencyAttributes.size() != 1) {
                    LOG.warn("Unable to find exchange rate attribute " + bucketizedClassificationInput.getExchangeRateAttributeName() + FOR_DATE_STR +
                            sourceAttribute.getDate() + ". Skip creating bucketized classification " + name + FOR_DATE_STR + sourceAttribute.getDate());
                    continue;
                } else {
                    exchangeRate = currencyAttributes.iterator().next();
                }
            }

            try {
                classifications.add(new BucketizedClassification(bucketizedClassificationInput, (Attribute) sourceAttribute, exchangeRate, false));}
            catch (IllegalArgumentException ex) {
                LOG.warn("Unable to create bucketized classification " + name + FOR_DATE_STR + sourceAttribute.getDate(), ex);
            }
        }

        return classifications;
    }

    /**
     * Produces one builder header per date in the union of leaf dates, each built from the stored
     * tree with no attribute values.
     */
    private SortedSet<Classification> getClassificationBuilderHeaders(ClassificationDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) throws SQLException {
        SortedSet<Classification> classifications = new TreeSet<>();

        SortedSet<LocalDate> dates = getDatesPresentInClassificationBuilder(dto.getName(), startDate, endDate, credentials);
        ClassificationBuilderInput classificationBuilderInput = getClassificationBuilderInput(dto);

        for (LocalDate date : dates) {
            classifications.add(new ClassificationBuilder(classificationBuilderInput, date, null, false));
        }

        return classifications;
    }

    /**
     * Fetches each source's headers in the range and indexes them by date. It then builds a
     * combined header for every date on which all sources have one; a date missing from any source
     * is skipped.
     */
    private SortedSet<Classification> getCombinedClassificationHeaders(ClassificationDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) throws SQLException {

        SortedSet<Classification> classifications = new TreeSet<>();
        CombinedClassificationInput combinedClassificationInput = getCombinedClassificationInput(dto);
        List<Pair<String, String>> classificationNamesAndLevels = combinedClassificationInput.getClassificationNamesAndLevels();

        // The linked map keeps the input's source order, although lookups below go by source name.
        Map<String, Map<LocalDate, Classification>> sourceClassificationInfo = Maps.newLinkedHashMap();
        // Collects every source's dates, repeats included, so the same date may be processed once
        // for each source that has it.
        List<LocalDate> dates = Lists.newArrayList();

        for (Pair<String, String> classificationNamesAndLevel : classificationNamesAndLevels) {
            String sourceClassificationName = classificationNamesAndLevel.getLeft();
            SortedSet<Classification> sourceClassifications = getHeaders(sourceClassificationName, startDate, endDate, credentials);

            Map<LocalDate, Classification> dateClassificationMap = Maps.newHashMap();
            sourceClassificationInfo.put(sourceClassificationName, dateClassificationMap);

            for (Classification sourceClassification : sourceClassifications) {
                dateClassificationMap.put(sourceClassification.getDate(), sourceClassification);
                dates.add(sourceClassification.getDate());
            }
        }

        for (LocalDate date : dates) {
            List<Pair<Classification, String>> classificationLevels = Lists.newArrayList();
            boolean classificationMissing = false;

            for (Pair<String, String> classificationNamesAndLevel : classificationNamesAndLevels) {
                String sourceClassificationName = classificationNamesAndLevel.getLeft();
                String levelName = classificationNamesAndLevel.getRight();

                Map<LocalDate, Classification> dateClassificationMap = sourceClassificationInfo.get(sourceClassificationName);
                Classification sourceClassification = dateClassificationMap.get(date);

                // One missing source rules out the whole date, and the break avoids looking up the
                // remaining sources.
                if (sourceClassification == null) {
                    classificationMissing = true;
                    break;
                }

                classificationLevels.add(Pair.of(sourceClassification, levelName));
            }

            // Construction errors are logged and that date is skipped, while the other dates
            // continue.
            if (!classificationMissing && combinedClassificationInput != null) {

                try {
                    classifications.add(new CombinedClassification(combinedClassificationInput, classificationLevels, false));
                }
                catch (IllegalArgumentException ex) {
                    LOG.warn("Unable to create combined classification " + dto.getName() + FOR_DATE_STR + date, ex);
                }
            }
        }

        return classifications;
    }

    /**
     * Loads each source for the date through get, which recurses through the full permission check
     * and type dispatch. The first missing source ends the attempt, and null is returned.
     */
    private Classification getCombinedClassification(ClassificationDTO dto, LocalDate date, @Nullable Set<Asset> restrictSet, IUserCredentials credentials)
            throws SQLException {

        // The deep read check for this date was already made in get().
        CombinedClassificationInput combinedClassificationInput = getCombinedClassificationInput(dto);
        List<Pair<String, String>> classificationNamesAndLevels = combinedClassificationInput.getClassificationNamesAndLevels();

        List<Pair<Classification, String>> classificationLevels = Lists.newArrayList();
        boolean classificationMissing = false;

        for (Pair<String, String> classificationNamesAndLevel : classificationNamesAndLevels) {
            String sourceClassificationName = classificationNamesAndLevel.getLeft();
            String levelName = classificationNamesAndLevel.getRight();

            Classification sourceClassification = get(sourceClassificationName, date, restrictSet, credentials);

            if (sourceClassification == null) {
                classificationMissing = true;
                break;
            }

            classificationLevels.add(Pair.of(sourceClassification, levelName));
        }

        CombinedClassification classification = null;

        if (!classificationMissing && combinedClassificationInput != null) {

            try {
                classification = new CombinedClassification(combinedClassificationInput, classificationLevels, true);
            }
            catch (IllegalArgumentException ex) {
                LOG.warn("Unable to create combined classification " + dto.getName() + FOR_DATE_STR + date, ex);
            }
        }

        return classification;
    }

    /**
     * Goes through the public input getter, so the deep read check runs again and a hidden leaf
     * attribute yields null. A partly resolved tree is still built; only an entirely empty leaf
     * map gives null.
     */
    private Classification getClassificationBuilder(ClassificationDTO dto, LocalDate date, IUserCredentials credentials)
            throws SQLException {
        ClassificationBuilderInput classificationBuilderInput = getClassificationBuilderInput(dto.getName(), credentials);

        if (classificationBuilderInput == null) {
            return null;
        }

        Map<ClassificationNode, Attribute<Double>> leafNodeAttributeMap = getLeafNodeAttributeMap(classificationBuilderInput.getLeafNodeAttributeNameMap(), date, credentials);

        if (leafNodeAttributeMap.isEmpty()) {
            LOG.warn("Unable to create classification " + dto.getName() + FOR_DATE_STR + date + "" +
                    " since none of the attributes were present for the date.");
            return null;
        }

        return new ClassificationBuilder(classificationBuilderInput, date, leafNodeAttributeMap, true);
    }


    /**
     * Resolves each leaf's attribute name for the date. Leaves that cannot be resolved are logged
     * and left out of the map.
     */
    private Map<ClassificationNode, Attribute<Double>> getLeafNodeAttributeMap(Map<ClassificationNode, String> leafNodeAttributeNameMap, LocalDate date,
            IUserCredentials credentials) throws SQLException {
        Map<ClassificationNode, Attribute<Double>> tmpMap = Maps.newHashMap();

        for (Entry<ClassificationNode, String> entry : leafNodeAttributeNameMap.entrySet()) {
            Attribute<Double> attribute = getResolvedAttributeFromAttributeName(entry.getValue(), leafNodeAttributeNameMap, date, credentials);
            if (attribute != null) {
                tmpMap.put(entry.getKey(), attribute);
            } else {
                LOG.warn("Attribute " + entry.getValue() + " or associated base attribute doesnot exist for date " + date.toString());
            }
        }

        return tmpMap;
    }

    /**
     * Tries the stored attribute first. Failing that, IdentityName splits the name into a prefix,
     * used as the risk model name, and a factor name, and the factor exposure for the date is
     * used. Returns null when neither exists.
     */
    private Attribute<Double> getResolvedAttributeFromAttributeName(String attrName, Map<ClassificationNode, String> leafNodeAttributeNameMap, LocalDate date,
            IUserCredentials credentials) throws SQLException {
        Attribute<Double> attribute = (Attribute<Double>) attributeManager.getAttribute(attrName, date, credentials);
        if (attribute != null) {
            return attribute;
        } else {
            IdentityName name = new IdentityName(attrName);

            String prefix = name.getPrefix();
            String factorName = name.getName();

            attribute = factorRiskModelManager.getFactorExposure(prefix, factorName, date, null, credentials);
            if (attribute != null) {
                return attribute;
            } else {
                return null;
            }
        }
    }

    /**
     * Rebuilds the input from the bucket definition row and its detail rows. The rule then picks
     * the factory: unique buckets need only the name prefix, equal buckets need the bucket names,
     * and cutoff buckets need names and cutoffs.
     */
    private BucketizedClassificationInput getBucketizedClassificationInput(String name, String desc, IUserCredentials credentials) throws SQLException {
        BucketizedClassificationDTO dto = getBucketizedClassificationDTO(name);
        String sourceAttributeName = dto.getSourceColumnDisplayName();
        BucketizerRule rule = BucketizerRule.fromName(dto.getBucketizerRuleName());
        Currency baseCurrency = null;

        if (dto.getBaseCurrency() != null) {
            // The stored currency id is turned back into a Currency; if none is stored, the base
            // currency stays null.
            baseCurrency = CurrencyFactory.getCurrency(dto.getBaseCurrency(), null);
        }

        String exchangeRateAttributeName = dto.getExchangeRateColumnDisplayName();
        String bucketNamesPrefix = dto.getNamePrefix();

        List<BucketDetailsDTO> dtos = bucketDetailsDAO.findByClassificationName(name);

        // Sorting by position is needed because the add(index, value) calls below must receive
        // ascending indexes.
        Collections.sort(dtos, new Comparator<BucketDetailsDTO>() {

            @Override
            public int compare(BucketDetailsDTO o1, BucketDetailsDTO o2) {
                return o1.getBucketPositionId().compareTo(o2.getBucketPositionId());
            }
        });

        List<String> bucketNames = new ArrayList<>();
        List<Double> cutOffValues = new ArrayList<>();

        for (BucketDetailsDTO bucketdto : dtos) {
            int bucketPosition = bucketdto.getBucketPositionId();
            String bucketName = bucketdto.getBucketName();

            // Adding at an index equal to the current size appends, so positions must run 0, 1, 2
            // and so on without gaps, as insertToBucketDetailsTable writes them; a gap makes the
            // list throw IndexOutOfBoundsException.
            bucketNames.add(bucketPosition, bucketName);

            Double cutOffValue = bucketdto.getCutOffValue();
            // The last cutoff bucket is stored without a cutoff. With three buckets, cutoffs sit
            // at positions 0 and 1 only, so the cutoff list ends one entry shorter than the name
            // list.
            if (cutOffValue != null) {
                cutOffValues.add(bucketPosition, cutOffValue);
            }
        }
        Set<Tag> tags = classificationTagManager.getTags(name);

        BucketizedClassificationInput input = null;

        if (rule.equals(BucketizerRule.UNIQUE)) {
            input = BucketizedClassificationInput.getBucketizedClassificationInputUniqueBuckets(name, desc, sourceAttributeName, bucketNamesPrefix, baseCurrency, exchangeRateAttributeName, tags);
        } else if (rule.equals(BucketizerRule.EQUAL)) {
            input = BucketizedClassificationInput.getBucketizedClassificationInputEqualBuckets(name, desc, sourceAttributeName, bucketNames, baseCurrency, exchangeRateAttributeName, tags);
        } else if (rule.equals(BucketizerRule.CUTOFF)) {
            input = BucketizedClassificationInput.getBucketizedClassificationInputCutOffBuckets(name, desc, sourceAttributeName, cutOffValues, bucketNames, baseCurrency,
                                                                                                exchangeRateAttributeName, tags);
        }
        return input;
    }

    /**
     * Combines the stored source and level pairs with the shared row's name, description and tags.
     */
    private CombinedClassificationInput getCombinedClassificationInput(ClassificationDTO dto) throws SQLException {
        List<Pair<String, String>> classificationNamesAndLevels = getClassificationNamesAndLevels(dto.getName());
        Set<Tag> tags = classificationTagManager.getTags(dto.getName());
        return new CombinedClassificationInput(dto.getName(), dto.getDescription(), classificationNamesAndLevels, tags);
    }

    /**
     * Rebuilds the builder tree from flat node rows. Levels are ordered from leaf to root, nodes
     * are built bottom-up one level at a time, and the root is the single node of the top level.
     */
    private ClassificationBuilderInput getClassificationBuilderInput(ClassificationDTO dto) throws SQLException {
        Set<Tag> tags = classificationTagManager.getTags(dto.getName());

        List<ClassificationBuilderDTO> dtos = getClassificationBuilderDTOs(dto.getName());

        List<String> classificationLevelsStartingFromLeaves = getClassificationLevelsStartingFromLeaves(dtos);
        Map<String, Map<ClassificationBuilderDTO, ClassificationNode>> nodeMap = getNodeMap(classificationLevelsStartingFromLeaves, dtos);

        // The top level holds only the root row, so its first entry is the root node.
        ClassificationNode rootNode = nodeMap.get(classificationLevelsStartingFromLeaves.get((classificationLevelsStartingFromLeaves.size() - 1))).entrySet().iterator().next().getValue();

        // Reversing puts the root level first and subList drops it. For example, leaf-to-root
        // [Sector, Region, XRoot] becomes [Region, Sector].
        List<String> levels = Lists.reverse(classificationLevelsStartingFromLeaves).subList(1, classificationLevelsStartingFromLeaves.size());
        // Leaf nodes are those of the first level in leaf-to-root order, and each maps to its
        // stored attribute name.
        Map<ClassificationNode, String> leafNodeAttributeNameMap = getLeafNodeAttributeNameMap(nodeMap.get(classificationLevelsStartingFromLeaves.get(0)));

        return new ClassificationBuilderInput(dto.getName(), levels, rootNode, leafNodeAttributeNameMap, dto.getDescription(), tags);
    }

    private Map<ClassificationNode, String> getLeafNodeAttributeNameMap(Map<ClassificationBuilderDTO, ClassificationNode> nodeDTOMap) {
        Map<ClassificationNode, String> attributeNameMap = Maps.newHashMap();
        for (Entry<ClassificationBuilderDTO, ClassificationNode> entry : nodeDTOMap.entrySet()) {
            attributeNameMap.put(entry.getValue(), entry.getKey().getColumnDisplayName());
        }
        return attributeNameMap;
    }

    /**
     * Builds nodes level by level from the leaves upward. A node's children are the nodes of the
     * previous, lower level whose parent name equals its own name, each with weight 1.0. Leaves
     * get an empty child map, and the node name is used for every name field.
     */
    private Map<String, Map<ClassificationBuilderDTO, ClassificationNode>> getNodeMap(List<String> levels, List<ClassificationBuilderDTO> classificationBuilderDTOs) {
        String previousLevel = null;
        Map<String, Map<ClassificationBuilderDTO, ClassificationNode>> nodeMap = Maps.newHashMap();

        for (String level : levels) {
            Map<ClassificationBuilderDTO, ClassificationNode> tmpMap = Maps.newLinkedHashMap();
            for (ClassificationBuilderDTO dto : getNodesForLevel(level, classificationBuilderDTOs)) {
                Map<ClassificationNode, Double> children = Maps.newHashMap();

                if (previousLevel != null) {
                    children = getChildrenForNode(dto, previousLevel, nodeMap);
                }

                tmpMap.put(dto, new ClassificationNode(dto.getNodeName(), dto.getNodeName(), dto.getNodeName(), children));
            }
            previousLevel = level;
            // A separate copy is stored for each level, so the next level can look up its children
            // by DTO.
            nodeMap.put(level, Maps.newHashMap(tmpMap));
        }

        return nodeMap;
    }

    /**
     * Children are matched by parent name string, so node names within a level must be unique for
     * the tree to rebuild correctly.
     */
    private Map<ClassificationNode, Double> getChildrenForNode(ClassificationBuilderDTO dto, String previousLevel,
            Map<String, Map<ClassificationBuilderDTO, ClassificationNode>> nodeMap) {
        Map<ClassificationNode, Double> tmpChildrenMap = Maps.newHashMap();

        for (ClassificationBuilderDTO classificationBuilderDTO : nodeMap.get(previousLevel).keySet()) {
            if (classificationBuilderDTO.getParentNodeName().equals(dto.getNodeName())) {
                tmpChildrenMap.put(nodeMap.get(previousLevel).get(classificationBuilderDTO), 1.0);
            }
        }
        return tmpChildrenMap;
    }

    private List<ClassificationBuilderDTO> getNodesForLevel(String level, List<ClassificationBuilderDTO> classificationBuilderDTOs) {
        List<ClassificationBuilderDTO> dtosForLevel = new ArrayList<>();

        for (ClassificationBuilderDTO dto : classificationBuilderDTOs) {
            if (level.equals(dto.getLevel())) {
                dtosForLevel.add(dto);
            }
        }
        return dtosForLevel;
    }

    /**
     * Finds the leaf-to-root level order. For each row that has an attribute name, it follows the
     * parent chain upward and collects levels, keeping the first chain whose length equals the
     * number of distinct levels. If no chain qualifies, the list was reset after the last attempt,
     * so the result is empty.
     */
    private List<String> getClassificationLevelsStartingFromLeaves(List<ClassificationBuilderDTO> classificationBuilderDTOs) {
        List<String> classificationLevels = new ArrayList<>();

        Set<String> unorderedClassificationLevels = Sets.newHashSet();
        for (ClassificationBuilderDTO classificationBuilderDTO : classificationBuilderDTOs) {
            unorderedClassificationLevels.add(classificationBuilderDTO.getLevel());
        }

        for (ClassificationBuilderDTO classificationBuilderDTO : classificationBuilderDTOs) {

            if (classificationBuilderDTO.getColumnDisplayName() == null) {
                continue;
            }
            addLevels(classificationLevels, classificationBuilderDTO, classificationBuilderDTOs);
            // A chain that covers every distinct level is taken as the full leaf-to-root path. A
            // shorter chain, starting from a leaf nearer the root, is discarded and the next row
            // is tried.
            if (classificationLevels.size() == unorderedClassificationLevels.size()) {
                break;
            }
            classificationLevels = new ArrayList<>();
        }

        return classificationLevels;
    }

    /**
     * Recursive: adds this row's level, then continues with the first row whose node name equals
     * this row's parent name. The root is stored with an empty parent name, which ends the chain
     * unless some node has that name.
     */
    private void addLevels(List<String> classificationLevels, ClassificationBuilderDTO classificationBuilderDTO, List<ClassificationBuilderDTO> classificationBuilderDTOs) {
        classificationLevels.add(classificationBuilderDTO.getLevel());

        for (ClassificationBuilderDTO dto : classificationBuilderDTOs) {
            if (dto.getNodeName().equals(classificationBuilderDTO.getParentNodeName())) {
                addLevels(classificationLevels, dto, classificationBuilderDTOs);
                break;
            }
        }
    }

    /**
     * Reads the source rows, sorts them by position and adds each at its position index. Positions
     * must therefore run from 0 to n-1 without gaps, as insertToCombinedClassificationTable
     * assigns them.
     */
    private List<Pair<String, String>> getClassificationNamesAndLevels(String name) {
        List<CombinedClassificationDTO> dtos = getCombinedClassificationDTO(name);

        Collections.sort(dtos, new Comparator<CombinedClassificationDTO>() {

            @Override
            public int compare(CombinedClassificationDTO o1, CombinedClassificationDTO o2) {
                return o1.getPositionId().compareTo(o2.getPositionId());
            }
        });

        List<Pair<String, String>> classificationNamesAndLevels = Lists.newArrayList();
        for (CombinedClassificationDTO dto : dtos) {
            int position = dto.getPositionId();
            String classificationName = dto.getSourceClassificationName();
            String levelName = dto.getSourceClassificationLevelName();

            classificationNamesAndLevels.add(position, Pair.of(classificationName, levelName));
        }
        return classificationNamesAndLevels;
    }

    /**
     * A bucketized object must carry its source attribute. If it has an exchange rate, the rate
     * must be dated the same as the source.
     */
    private void validateBucketizedClassification(BucketizedClassification bucketizedClassification) {
        Attribute<?> sourceAttribute = bucketizedClassification.getSourceAttribute();
        CurrencyAttribute exchangeRate = bucketizedClassification.getExchangeRate();
        if (sourceAttribute == null) {
            throw new IllegalArgumentException("Source attribute cannot be null");
        }
        if (exchangeRate != null && !exchangeRate.getDate().equals(sourceAttribute.getDate())) {
            throw new IllegalArgumentException("Source attribute and exchange rate cannot be from two different dates");
        }
    }

    /**
     * Upserts the definition keyed by classification name. The base currency is stored by id, and
     * a null one is left unset.
     */
    private void insertToBucketizedClassificationTable(BucketizedClassificationInput bucketizedClassificationInput) throws SQLException {
        BucketizedClassificationDTO dto = new BucketizedClassificationDTO();
        dto.setClassificationName(bucketizedClassificationInput.getName());
        dto.setSourceColumnDisplayName(bucketizedClassificationInput.getSourceAttributeName());
        dto.setBucketizerRuleName(bucketizedClassificationInput.getRule().getName());

        Currency baseCurrency = bucketizedClassificationInput.getBaseCurrency();
        if (baseCurrency != null) {
            dto.setBaseCurrency(baseCurrency.getID());
        }

        dto.setExchangeRateColumnDisplayName(bucketizedClassificationInput.getExchangeRateAttributeName());
        dto.setNamePrefix(bucketizedClassificationInput.getBucketNamesPrefix());

        bucketizedClassificationDAO.saveOrUpdate(dto);
    }

    /**
     * Deletes every existing detail row by (name, position) before writing new ones, so a shorter
     * bucket list leaves no stale positions. A unique-rule classification stops after the delete
     * and keeps no detail rows. Positions run from 0 in list order, and only cutoff rules store
     * cutoffs: names [Low, Mid, High] with cutoffs [10, 20] store 10 at position 0, 20 at position
     * 1 and none at position 2.
     */
    private void insertToBucketDetailsTable(BucketizedClassificationInput bucketizedClassificationInput) throws SQLException {
        String classificationName = bucketizedClassificationInput.getName();

        BucketDetailsKey key = new BucketDetailsKey();
        key.setClassificationName(classificationName);
        List<BucketDetailsDTO> dtos = bucketDetailsDAO.findByClassificationName(classificationName);

        for (BucketDetailsDTO dto : dtos) {
            key.setBucketPositionId(dto.getBucketPositionId());
            bucketDetailsDAO.delete(key);
        }

        BucketizerRule rule = bucketizedClassificationInput.getRule();

        if (rule.equals(BucketizerRule.UNIQUE)) {
            return;
        }

        List<String> bucketNames = bucketizedClassificationInput.getBucketNames();
        List<Double> cutOffValues = bucketizedClassificationInput.getCutOffValues();

        int i = 0;
        for (String bucketName : bucketNames) {
            BucketDetailsDTO dto = new BucketDetailsDTO();
            dto.setClassificationName(classificationName);
            dto.setBucketPositionId(i);
            dto.setBucketName(bucketName);

            if (rule.equals(BucketizerRule.CUTOFF)) {
                if (i != bucketNames.size() - 1) {
                    dto.setCutOffValue(cutOffValues.get(i));
                }
            }

            bucketDetailsDAO.saveOrUpdate(dto);
            i++;
        }
    }

    /**
     * Replaces the source rows the same way: each stored position is deleted, then positions 0
     * upward are written in input order.
     */
    private void insertToCombinedClassificationTable(CombinedClassificationInput combinedClassificationInput, IUserCredentials credentials) throws SQLException {
        String classificationName = combinedClassificationInput.getName();
        CombinedClassificationKey key = new CombinedClassificationKey();
        key.setClassificationName(classificationName);

        List<CombinedClassificationDTO> dtos = getCombinedClassificationDTO(classificationName);

        for (CombinedClassificationDTO dto : dtos) {
            key.setPositionId(dto.getPositionId());
            combinedClassificationDAO.delete(key);
        }

        List<Pair<String, String>> classificationNamesAndLevels = combinedClassificationInput.getClassificationNamesAndLevels();

        int i = 0;
        for (Pair<String, String> classificationNameAndLevel : classificationNamesAndLevels) {
            CombinedClassificationDTO dto = new CombinedClassificationDTO();
            dto.setClassificationName(classificationName);
            dto.setPositionId(i);
            dto.setSourceClassificationName(classificationNameAndLevel.getLeft());
            dto.setSourceClassificationLevelName(classificationNameAndLevel.getRight());

            combinedClassificationDAO.saveOrUpdate(dto);
            i++;
        }
    }

    /**
     * Checks write rights on an existing row, then deletes all node rows and writes the tree again
     * from the root.
     */
    private void insertToClassificationBuilderTable(ClassificationBuilderInput classificationBuilderInput, IUserCredentials credentials) throws SQLException {
        String classificationName = classificationBuilderInput.getName();

        ClassificationDTO dto = getClassification(classificationName);

        if (dto != null && !AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups())) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, classificationName);
        }

        classificationBuilderDAO.deleteByClassificationName(classificationName);

        // The root's level is the classification name with "Root" appended, and the count of -1
        // makes the root's children use level index 0.
        insertClassificationBuilderDTO(classificationBuilderInput, classificationBuilderInput.getRootNode(), null, classificationBuilderInput.getName() + "Root", -1);
    }

    /**
     * Writes this node's row, using the parent's name or an empty string for the root, and the
     * leaf's attribute name or an empty string for non-leaves, then recurses into the children.
     * Depth selects the level: with levels [Region, Sector], the root's children get Region and
     * their children get Sector.
     */
    private void insertClassificationBuilderDTO(ClassificationBuilderInput classificationBuilderInput, ClassificationNode node, ClassificationNode parentNode, String level, int count)
            throws SQLException {

        int localCount = count;
        pushToTable(classificationBuilderInput.getName(), node.getName(), parentNode != null ? parentNode.getName() : "", level,
                    classificationBuilderInput.getLeafNodeAttributeNameMap().containsKey(node) ? classificationBuilderInput.getLeafNodeAttributeNameMap().get(node) : "");

        if (node.getChildren().size() > 0) {
            // Incremented once per node with children, so every child of this node shares one
            // level index, namely its depth below the root minus one.
            localCount++;
            for (ClassificationNode eachChild : node.getChildren()) {
                insertClassificationBuilderDTO(classificationBuilderInput, eachChild, node, classificationBuilderInput.getClassificationLevels().get(localCount), localCount);
            }
        }
    }

    private void pushToTable(String classificationName, String nodeName, String parentNodeName, String level, String attribute) throws SQLException {
        ClassificationBuilderDTO dto = new ClassificationBuilderDTO();
        dto.setClassificationName(classificationName);
        dto.setNodeName(nodeName);
        dto.setParentNodeName(parentNodeName);
        dto.setLevel(level);
        dto.setColumnDisplayName(attribute);

        classificationBuilderDAO.saveOrUpdate(dto);

    }

    /**
     * Writes one constituent row per leaf that has an attribute, and leaves without one are
     * skipped. Every attribute must carry the classification's date; otherwise
     * IllegalArgumentException is thrown before any constituent row is saved.
     */
    private void insertToConstituentTable(int classificationId, Classification classification, ClassificationScheme scheme, IUserCredentials credentials) throws SQLException {
        List<ClassificationConstituentsDTO> constDTOs = new ArrayList<>();
        Set<ClassificationNode> leaves = ClassificationUtils.getAllLeafNodes(classification.getClassificationScheme());
        for (ClassificationNode leaf : leaves) {
            Attribute<Double> leafAtt = classification.getConstituents(leaf);
            if (leafAtt == null) {
                continue;
            } else
            if (!leafAtt.getDate().equals(classification.getDate())) {
                throw new IllegalArgumentException("All the leaf attributes should be of the same date as classification");
            }
            ClassificationConstituentsDTO classConstDTO = new ClassificationConstituentsDTO();
            classConstDTO.setClassificationId(classificationId);
            classConstDTO.setAttributeName(leafAtt.getName());
            classConstDTO.setNodeName(leaf.getName());
            classConstDTO.setDate(classification.getDate());
            constDTOs.add(classConstDTO);
        }

        classDAO.saveConstituents(constDTOs);
    }

    /**
     * Upserts the single occurrence row for this classification id and date, including the scheme
     * version used and the modifying user id.
     */
    private void insertToClassificationOccurrenceTable(Integer classificationId, LocalDate clsDate, String schemeName, LocalDate schemeDate, Integer userId) throws SQLException {
        ClassificationOccurrenceDTO classOccurDTO = new ClassificationOccurrenceDTO();
        classOccurDTO.setClassificationId(classificationId);
        classOccurDTO.setClassificationDate(clsDate);
        classOccurDTO.setClassificationSchemeName(schemeName);
        classOccurDTO.setClassificationSchemeDate(schemeDate);
        classOccurDTO.setLastModifiedByUser(userId);
        classOccurDAO.saveOrUpdate(classOccurDTO);
    }

    /**
     * Type dispatch for date sets; the callers shown have already made the permission check they
     * need.
     */
    private SortedSet<LocalDate> getDatesPresent(ClassificationDTO dto, String name, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        SortedSet<LocalDate> returnSet = new TreeSet<>();

        if (dto.getClassificationTypeName().equals(ClassificationType.SIMPLE.getName())) {
            returnSet.addAll(getDatesPresentInSimpleClassification(name, startDate, endDate));
        } else
        if (dto.getClassificationTypeName().equals(ClassificationType.BUCKETIZED.getName())) {
            returnSet.addAll(getDatesPresentInBucketizedClassification(name, startDate, endDate, credentials));
        } else
        if (dto.getClassificationTypeName().equals(ClassificationType.COMBINED.getName())) {
            returnSet.addAll(getDatesPresentInCombinedClassification(name, startDate, endDate, credentials));
        } else
        if (dto.getClassificationTypeName().equals(ClassificationType.BUILDER.getName())) {
            returnSet.addAll(getDatesPresentInClassificationBuilder(name, startDate, endDate, credentials));
        }

        return returnSet;
    }

    /**
     * Intersects the source date sets and stops early once the intersection is empty. A combined
     * classification with no sources gives an empty set. Sources are queried through the public
     * getDatesPresent, so an unreadable source contributes an empty set and empties the result.
     */
    private SortedSet<LocalDate> getDatesPresentInCombinedClassification(String name, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        SortedSet<LocalDate> returnSet = null;

        List<Pair<String, String>> classificationNamesAndLevels = getClassificationNamesAndLevels(name);
        for (Pair<String, String> classificationNameAndLevel : classificationNamesAndLevels) {
            String classificationName = classificationNameAndLevel.getLeft();

            SortedSet<LocalDate> dates = getDatesPresent(classificationName, startDate, endDate, credentials);

            if (returnSet == null) {
                returnSet = new TreeSet<>();
                returnSet.addAll(dates);
            } else {
                returnSet.retainAll(dates);
            }

            if (returnSet.isEmpty()) {
                break;
            }
        }
        return (returnSet == null) ? new TreeSet<>() : returnSet;
    }

    /**
     * Returns an empty set when no bucket definition exists for the name.
     */
    private SortedSet<LocalDate> getDatesPresentInBucketizedClassification(String name, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        BucketizedClassificationDTO bdto = getBucketizedClassificationDTO(name);

        if (bdto == null) {
            return new TreeSet<>();
        }

        return getDatesPresentInBucketizedClassification(bdto, startDate, endDate, credentials);
    }

    /**
     * Takes the union of dates over every leaf with a non-empty attribute name. A leaf whose
     * attribute has no dates in the range falls back to factor exposure dates, with IdentityName
     * splitting the name into a prefix and a factor name.
     */
    private SortedSet<LocalDate> getDatesPresentInClassificationBuilder(String name, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        SortedSet<LocalDate> returnSet = new TreeSet<>();

        try {
            List<ClassificationBuilderDTO> classificationBuilderDTOs = classificationBuilderDAO.findByClassificationName(name);

            for (ClassificationBuilderDTO classificationBuilderDTO : classificationBuilderDTOs) {
                if (classificationBuilderDTO.getColumnDisplayName() != null && !"".equals(classificationBuilderDTO.getColumnDisplayName())) {
                    SortedSet<LocalDate> dates = attributeManager.getDatesPresent(classificationBuilderDTO.getColumnDisplayName(), startDate, endDate, credentials);

                    if (!dates.isEmpty()) {
                        returnSet.addAll(dates);
                    } else {
                        IdentityName customAttrOrClassifAttrname = new IdentityName(classificationBuilderDTO.getColumnDisplayName());
                        String customRiskModelnameOrClassificationName = customAttrOrClassifAttrname.getPrefix();
                        String factorExposureattrNameOrClassificationAttrName = customAttrOrClassifAttrname.getName();

                        dates = factorRiskModelManager.getFactorExposureDates(customRiskModelnameOrClassificationName, factorExposureattrNameOrClassificationAttrName, startDate, endDate,
                                                                              credentials);

                        if (!dates.isEmpty()) {
                            returnSet.addAll(dates);
                        }
                    }
                }
            }

            return returnSet;
        }
        catch (SQLException e) {
            throw new DataException("Error getting dates present in classification built via classification builder " + name, e);
        }
    }

    private List<ClassificationBuilderDTO> getClassificationBuilderDTOs(String name) {
        try {
            return classificationBuilderDAO.findByClassificationName(name);
        }
        catch (SQLException e) {
            throw new DataException("Error getting dates present in classification built via classification builder " + name, e);
        }
    }

    /**
     * Returns the source attribute's dates, narrowed to the exchange rate's dates only when a rate
     * is set and the source is currency-valued.
     */
    private SortedSet<LocalDate> getDatesPresentInBucketizedClassification(BucketizedClassificationDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        SortedSet<LocalDate> returnSet = new TreeSet<>();

        String sourceAttributeName = dto.getSourceColumnDisplayName();
        returnSet.addAll(attributeManager.getDatesPresent(sourceAttributeName, startDate, endDate, credentials));

        String exchangeRateName = dto.getExchangeRateColumnDisplayName();

        if (exchangeRateName != null && isCurrencyValueAttribute(sourceAttributeName, credentials)) {
            SortedSet<LocalDate> currencyDatesPresent = currencyAttributeManager.getDatesPresent(exchangeRateName, startDate, endDate, credentials);
            returnSet.retainAll(currencyDatesPresent);
        }

        return returnSet;

    }

    /**
     * Returns a range rather than the full date list. For a currency-valued source, the joint
     * range of source and rate comes from the column occurrence manager.
     */
    private SortedSet<LocalDate> getDateRangeInBucketizedClassification(String name, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) throws SQLException {
        BucketizedClassificationDTO dto = getBucketizedClassificationDTO(name);

        String sourceAttributeName = dto.getSourceColumnDisplayName();
        String exchangeRateName = dto.getExchangeRateColumnDisplayName();

        if (exchangeRateName != null && isCurrencyValueAttribute(sourceAttributeName, credentials)) {
            List<String> names = Lists.newArrayList(sourceAttributeName, exchangeRateName);

            return columnOccurrenceManager.getAttributeDateRangeBetweenNames(names, startDate, endDate, credentials);
        } else {
            return attributeManager.getAttributeDateRange(sourceAttributeName, startDate, endDate, credentials);
        }
    }

    private BucketizedClassificationDTO getBucketizedClassificationDTO(String name) {
        try {
            return bucketizedClassificationDAO.findById(name);
        }
        catch (SQLException e) {
            throw new DataException("Error getting bucketized classification information", e);
        }
    }

    /**
     * Reduces the combined date list to its first and last dates, so a single date gives a
     * one-element set and no dates give an empty set.
     */
    private SortedSet<LocalDate> getDateRangeInCombinedClassification(String name, LocalDate minDate, LocalDate maxDate, IUserCredentials userCredentials) {
        SortedSet<LocalDate> dateRange = Sets.newTreeSet();

        SortedSet<LocalDate> datesPresent = getDatesPresentInCombinedClassification(name, minDate, maxDate, userCredentials);
        if (!datesPresent.isEmpty()) {
            dateRange.add(datesPresent.first());
            dateRange.add(datesPresent.last());
        }

        return dateRange;
    }

    /**
     * Same reduction for builder dates: the first and last of the union of leaf dates.
     */
    private SortedSet<LocalDate> getDateRangeInClassificationBuilder(String name, LocalDate minDate, LocalDate maxDate, IUserCredentials userCredentials) {
        SortedSet<LocalDate> dateRange = Sets.newTreeSet();

        SortedSet<LocalDate> datesPresent = getDatesPresentInClassificationBuilder(name, minDate, maxDate, userCredentials);
        if (!datesPresent.isEmpty()) {
            dateRange.add(datesPresent.first());
            dateRange.add(datesPresent.last());
        }

        return dateRange;
    }

    /**
     * The DAO returns a map with the keys "mindate" and "maxdate", and an empty map means the
     * classification has no occurrences in the range.
     */
    private Collection<? extends LocalDate> getDateRangeInSimpleClassification(String name, LocalDate minDate, LocalDate maxDate, IUserCredentials userCredentials) throws SQLException {
        SortedSet<LocalDate> dateRange = Sets.newTreeSet();

        Map<String, LocalDate> dateRangeMap = classOccurDAO.getDateRange(name, minDate, maxDate);
        if (!dateRangeMap.isEmpty()) {
            dateRange.add(dateRangeMap.get("mindate"));
            dateRange.add(dateRangeMap.get("maxdate"));
        }

        return dateRange;
    }

    private List<BucketizedClassificationDTO> getAllBucketizedClassifications() {
        try {
            return bucketizedClassificationDAO.findAll();
        }
        catch (SQLException e) {
            throw new DataException("Error getting all bucketized classifications . Cause: " + e.getMessage(), e);
        }
    }

    private SortedSet<LocalDate> getDatesPresentInSimpleClassification(String name, LocalDate startDate, LocalDate endDate) {
        return getDatesPresent(name, startDate, endDate);
    }

    /**
     * With a null name this returns the dates of every simple classification. Building a TreeSet
     * from the DAO list sorts the dates and removes repeats.
     */
    private SortedSet<LocalDate> getDatesPresent(String name, LocalDate startDate, LocalDate endDate) {
        try {
            List<LocalDate> dates = classOccurDAO.findDatesPresent(name, startDate, endDate);
            return Sets.newTreeSet(dates);
        }
        catch (SQLException e) {
            throw new DataException("Error getting dates present in simple classification " + name, e);
        }
    }

    /**
     * True only if the user can write the classification row and every constituent attribute and
     * scheme it has used on any date. Each failure is logged.
     */
    public boolean canWrite(String name, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(name);

        if (!canWrite(dto, credentials)) {
            LOG.debug(String.format("User %s can't write classification %s", credentials.getUsername(), name));
            return false;
        }

        return canWriteUnderlyingObjects(name, credentials);
    }

    private boolean canWriteUnderlyingObjects(String name, IUserCredentials credentials) {

        // Null bounds cover all dates.
        List<String> constituentsNames = findConstituentNames(name, null, null);
        SortedSet<String> canWrite = attributeManager.getNamesUserCanWrite(constituentsNames, credentials);
        Set<String> cannotWrite = Sets.difference(Sets.newHashSet(constituentsNames), canWrite);

        if (!cannotWrite.isEmpty()) {
            for (String constName : cannotWrite) {
                LOG.warn(String.format(WARNING_MESSAGE, credentials.getUsername(), name, "Constituent", constName));
            }
            return false;
        }

        Set<String> schemes = findAllClassificationSchemeNames(name, null, null, credentials);
        for (String scheme : schemes) {
            if (!schemeManager.canWrite(scheme, credentials)) {
                LOG.warn(String.format(WARNING_MESSAGE, credentials.getUsername(), name, "scheme", scheme));
                return false;
            }
        }

        return true;
    }

    private boolean canWrite(ClassificationDTO dto, IUserCredentials credentials) {
        return AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());
    }

    private void validateUserCanWrite(BucketizedClassificationInput input, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(input.getName());
        validateUserCanWrite(dto, input, credentials);
    }

    private void validateUserCanWrite(ClassificationBuilderInput input, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(input.getName());
        validateUserCanWrite(dto, input, credentials);
    }

    private void validateUserCanWrite(CombinedClassificationInput input, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(input.getName());
        validateUserCanWrite(dto, input, credentials);
    }

    /**
     * Chooses the checks by runtime type. For a simple classification, the scheme name and the
     * attribute name of every leaf that has a constituent are collected, so a non-admin must also
     * be able to read them.
     */
    private void validateUserCanWrite(Classification classification, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(classification.getName());
        if (classification instanceof CombinedClassification) {
            validateUserCanWrite(dto, ((CombinedClassification) classification).getCombinedClassificationInput(), credentials);
        } else
        if (classification instanceof BucketizedClassification) {
            validateUserCanWrite(dto, ((BucketizedClassification) classification).getBucketizedClassificationInput(), credentials);
        } else
        if (classification instanceof ClassificationBuilder) {
            validateUserCanWrite(dto, ((ClassificationBuilder) classification).getClassificationBuilderInput(), credentials);
        } else {
            String schemeName = null;
            List<String> constituents = Lists.newArrayList();
            if (classification.getClassificationScheme() != null) {
                schemeName = classification.getClassificationScheme().getName();
                for (ClassificationNode node : ClassificationUtils.getAllLeafNodes(classification.getClassificationScheme())) {
                    Attribute<Double> att = ClassificationUtils.getNodeConstituents(classification, node);
                    if (att != null) {
                        constituents.add(att.getName());
                    }
                }
            }
            validateUserCanWriteClassification(dto, schemeName, constituents, credentials);
        }
    }

    /**
     * Besides write rights on the row, each source must pass the deep read check for the input's
     * date; a null date checks every date.
     */
    private void validateUserCanWrite(ClassificationDTO dto, CombinedClassificationInput input, IUserCredentials credentials) {
        validateUserCanWriteClassification(dto, null, Lists.<String>newArrayList(), credentials);

        for (Pair<String, String> pair : input.getClassificationNamesAndLevels()) {
            if (!deepCanReadClassification(pair.getLeft(), input.getDate(), credentials)) {
                throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, pair.getLeft());
            }
        }
    }

    /**
     * The source attribute is checked for read rights only when it exists. A missing source passes
     * here, and in save(BucketizedClassificationInput) it is rejected by
     * validateBucketizedClassificationInput.
     */
    private void validateUserCanWrite(ClassificationDTO dto, BucketizedClassificationInput input, IUserCredentials credentials) {
        validateUserCanWriteClassification(dto, null, Lists.<String>newArrayList(), credentials);

        if (attributeManager.exists(input.getSourceAttributeName())) {
            if (!attributeManager.canRead(input.getSourceAttributeName(), credentials)) {
                throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, input.getSourceAttributeName());
            }
        }
    }

    private void validateUserCanWrite(ClassificationDTO dto, ClassificationBuilderInput input, IUserCredentials credentials) {
        validateUserCanWriteClassification(dto, null, Lists.<String>newArrayList(), credentials);
    }

    private void validateUserCanWrite(ClassificationEntity entity, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(entity.getName());
        validateUserCanWriteClassification(dto, null, new ArrayList<String>(), credentials);
    }


    /**
     * Returns quietly when the row is missing, because removeClassification has already thrown in
     * that case.
     */
    private void validateUserCanDeleteClassification(String classificationName, LocalDate date, boolean deleteConstituents, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(classificationName);
        if (dto == null) {
            return;
        }
        if (!AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups())) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, classificationName);
        }
        if (deleteConstituents) {
           List<String> constituentsNames = findConstituentNames(classificationName, date, date);
           // Checks the constituents as a group, and the exception names the whole set of
           // unwritable attributes.
           SortedSet<String> canWrite = attributeManager.getNamesUserCanWrite(constituentsNames, credentials);
           Set<String> cannotWrite = Sets.difference(Sets.newHashSet(constituentsNames), canWrite);
           if (!cannotWrite.isEmpty()) { throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, cannotWrite.toString());}
        }
        // Scheme write checks run only for a single-date delete.
        if (date != null) {
            Set<String> schemes = findAllClassificationSchemeNames(classificationName, date, date, credentials);
            for (String scheme : schemes) {
                schemeManager.validateCanWriteScheme(scheme, credentials);
            }
        }
    }

    public List<String> findConstituentNames(String classificationName, LocalDate startDate, LocalDate endDate) {

        try {
            return classDAO.findConstituentNames(classificationName, startDate, endDate);
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving constituent names for " + classificationName + " and date " + startDate, e);
        }
    }

    /**
     * Checks write permission on the row first; admins then stop. Other users must also be able to
     * read the scheme, if it exists, and every constituent attribute that exists. Names that do
     * not exist are left to other validation.
     */
    private void validateUserCanWriteClassification(final ClassificationDTO dto, String schemeName, List<String> constituentsNames, IUserCredentials credentials) {
        if (!canWrite(dto, credentials)) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, dto.getName());
        }

        if (credentials.getUser().isAdmin()) {
            return;
        }
        if (schemeName != null && schemeManager.exists(schemeName)) {
            if (!schemeManager.canRead(schemeName, credentials)) {
                throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.READ, schemeName);
            }
        }
        if (!constituentsNames.isEmpty()) {
            SortedSet<String> cannotRead = attributeManager.getNamesThatExistAndUserCannotRead(constituentsNames, credentials);
            if (!cannotRead.isEmpty()) {
                throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.READ, cannotRead.toString());
            }
        }
    }

    /**
     * Returns the shared row, or null for an unknown name. SQL errors become DataException.
     */
    private ClassificationDTO getClassification(String name) {
        try {
            return classDAO.findByKey(name);
        }
        catch (SQLException e) {
            throw new DataException(e);
        }
    }

    private boolean shallowCanReadClassification(String name, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(name);
        return AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups());
    }

    private boolean shallowCanReadClassification(BaseAuthorizationDTO dto, IUserCredentials credentials) {
        return AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups());
    }

    public boolean deepCanReadClassification(String name, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(name);
        return deepCanReadClassification(dto, credentials);
    }

    public boolean deepCanReadClassification(String name, LocalDate date, IUserCredentials credentials) {
        ClassificationDTO dto = getClassification(name);
        return deepCanReadClassification(dto, date, credentials);
    }

    public boolean deepCanReadClassification(ClassificationDTO dto, IUserCredentials credentials) {
        return deepCanReadClassification(dto, null, null, credentials);
    }

    boolean deepCanReadClassification(ClassificationDTO dto, LocalDate date, IUserCredentials credentials) {
        return deepCanReadClassification(dto, date, date, credentials);
    }

    /**
     * Applies the shallow permission check first, then the admin short cut, then a type-specific
     * check. Null bounds mean every date, and equal bounds mean a single date. An unknown type
     * name throws instead of returning false.
     */
    boolean deepCanReadClassification(ClassificationDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        try {
            if (!shallowCanReadClassification(dto, credentials)) {
                if (dto != null) {// some source classifications can be null
                    LOG.debug(String.format("User %s can't read classification %s", credentials.getUsername(), dto.getName()));
                }
                return false;
            }
            if (credentials.getUser().isAdmin()) {
                return true;
            }
            // check if in bucketized classification the source attribute can be read by the user!
            String classificationTypeName = dto.getClassificationTypeName();
            // The bucketized check ignores the dates; only read permission on the source attribute
            // matters.
            if (classificationTypeName.equals(ClassificationType.BUCKETIZED.getName())) {
                return deepCanReadBucketizedClassification(dto, credentials);
            } else if (classificationTypeName.equals(ClassificationType.COMBINED.getName())) {
                return deepCanReadCombinedClassification(dto, startDate, endDate, credentials);
            } else if (classificationTypeName.equals(ClassificationType.SIMPLE.getName())) {
                return deepCanReadSimpleClassification(dto, startDate, endDate, credentials);
            } else if (classificationTypeName.equals(ClassificationType.BUILDER.getName())) {
                return deepCanReadClassificationBuilderClassification(dto, startDate, endDate, credentials);
            } else {
                throw new DataException(String.format("Unable to check if user %s can read classification %s. Unknown classification type %s.",
                        credentials, dto.getName(), classificationTypeName));
            }
        }
        catch (SQLException e) {
            throw new DataException(String.format("Unable to check if user %s can read classification %s", credentials, dto.getName()), e);
        }
    }

    private boolean deepCanReadSimpleClassification(ClassificationDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        return canReadSchemes(dto, startDate, endDate, credentials) && canReadConstituents(dto, startDate, endDate, credentials);
    }

    /**
     * Collects the leaf attribute names, replaces each name under a custom factor risk model with
     * the base model's name, and requires read rights on all the resulting names. Each unreadable
     * name is logged.
     */
    private boolean deepCanReadClassificationBuilderClassification(ClassificationDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) throws SQLException {
        List<String> constituentsNames = Lists.newArrayList() ;
        List<ClassificationBuilderDTO> classificationBuilderDTOs = classificationBuilderDAO.findByClassificationName(dto.getName());
        for (ClassificationBuilderDTO classificationBuilderDTO : classificationBuilderDTOs) {
            if (classificationBuilderDTO.getColumnDisplayName() != null && !"".equals(classificationBuilderDTO.getColumnDisplayName())) {
                constituentsNames.add(classificationBuilderDTO.getColumnDisplayName()) ;
            }
        }

        // For example, a leaf named "C.F" whose prefix C is tagged as a custom model, with base
        // model B, is checked as "B.F".
        Map<String, String> customAttributesMap = getCustomAttributesMap(constituentsNames, credentials);
        constituentsNames.removeAll(customAttributesMap.keySet());
        constituentsNames.addAll(customAttributesMap.values());

        Set<String> canRead = attributeManager.getNamesUserCanRead(constituentsNames, credentials);
        Set<String> cannotRead = Sets.difference(Sets.newHashSet(constituentsNames), canRead);
        if (!cannotRead.isEmpty()) {
            for (String constName : cannotRead) {
                LOG.warn(String.format(WARNING_MESSAGE, credentials.getUsername(), dto.getName(), "Constituent", constName));
            }
            return false;
        }
        return true ;
    }

   private Map<String, String> getCustomAttributesMap(List<String> constituentsNames, IUserCredentials credentials) throws SQLException {
      Map<String, String> customAttributeMap = Maps.newHashMap() ;
      for (String constituentName : constituentsNames) {
         String baseAttrName = getBaseAttributeName(constituentName, credentials) ;
         if (baseAttrName != null) {
            customAttributeMap.put(constituentName, baseAttrName) ;
         }
      }
      return customAttributeMap ;
   }

   /**
    * Returns null unless the prefix is tagged as a custom factor risk model and a base model is
    * found for it.
    */
   private String getBaseAttributeName(String constituentName, IUserCredentials credentials) throws SQLException {
      IdentityName name = new IdentityName(constituentName) ;
      String prefix = name.getPrefix() ;
      if (modelTagDAO.findAllNamesByTag(Tag.CUSTOM_FACTOR_RISK_MODEL.getName()).contains(prefix)) {
         String baseRiskModel = getBaseRiskModelName(prefix, credentials);
         return (baseRiskModel != null) ? baseRiskModel + "." + name.getName() : null ;
      }
      return null ;
   }

   /**
    * Returns the first of the custom model's tags that is also a factor risk model name visible to
    * the user, or null if none matches.
    */
   private String getBaseRiskModelName(String customriskModel, IUserCredentials credentials) throws SQLException {
      List<ModelTagDTO> tags = modelTagDAO.findAllTagsPresent(customriskModel) ;
      for (ModelTagDTO tagDTO : tags) {
         if (factorRiskModelManager.getNames(credentials).contains(tagDTO.getTagName())) {
            return tagDTO.getTagName() ;
         }
      }
      return null ;
   }

    /**
     * Every scheme used in the range must be readable. The first failure is logged and ends the
     * check.
     */
    private boolean canReadSchemes(ClassificationDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        List<ClassificationSchemeDTO> schemes = schemeManager.findAllDynamic(dto.getName(), startDate, endDate);

        for (ClassificationSchemeDTO scheme : schemes) {
            if (!schemeManager.canRead(scheme, credentials)) {
                LOG.warn(String.format(WARNING_MESSAGE, credentials.getUsername(), dto.getName(), "Scheme", scheme.getName()));
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the constituent names minus the readable ones. Each unreadable name is logged before
     * returning false.
     */
    private boolean canReadConstituents(ClassificationDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {

        List<String> constituentsNames = findConstituentNames(dto.getName(), startDate, endDate);
        Set<String> canRead = attributeManager.getNamesUserCanRead(constituentsNames, credentials);
        Set<String> cannotRead = Sets.difference(Sets.newHashSet(constituentsNames), canRead);
        if (!cannotRead.isEmpty()) {
            for (String constName : cannotRead) {
                LOG.warn(String.format(WARNING_MESSAGE, credentials.getUsername(), dto.getName(), "Constituent", constName));
            }
            return false;
        }

        return true;
    }

    /**
     * Recurses into each source with the same date bounds, so nested combined classifications are
     * checked all the way down. A source whose row is missing reaches the recursive call as null.
     */
    private boolean deepCanReadCombinedClassification(ClassificationDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        List<CombinedClassificationDTO> combinedDtos = getCombinedClassificationDTO(dto.getName());

        for (CombinedClassificationDTO combinedDto : combinedDtos) {
            ClassificationDTO sourceClassification = getClassification(combinedDto.getSourceClassificationName());
            if (!deepCanReadClassification(sourceClassification, startDate, endDate, credentials)) {
                LOG.warn(String.format(WARNING_MESSAGE, credentials.getUsername(), dto.getName(), "Combined source classification", sourceClassification));
                return false;
            }
        }
        return true;
    }

    private List<CombinedClassificationDTO> getCombinedClassificationDTO(String classificationName) {
        try {
            return combinedClassificationDAO.findByClassificationName(classificationName);
        }
        catch (SQLException e) {
            throw new DataException("error getting combined classification information", e);
        }
    }

    /**
     * Read rights on the source attribute decide the result; dates and the exchange rate are not
     * checked.
     */
    private boolean deepCanReadBucketizedClassification(ClassificationDTO dto, IUserCredentials credentials) throws SQLException {
        BucketizedClassificationDTO buck = bucketizedClassificationDAO.findById(dto.getName());
        if (!attributeManager.canRead(buck.getSourceColumnDisplayName(), credentials)) {
            LOG.warn(String.format(WARNING_MESSAGE, credentials.getUsername(), dto.getName(), "Bucketized source attribute", buck.getSourceColumnDisplayName()));
            return false;
        }

        return true;
    }

    @FilterNames
    public Set<String> getNamesByTagAndOwner(Tag tag, String ownerUsername, IUserCredentials credentials) {
        String tagName = (tag != null) ? tag.getName() : null;
        return getShallowCanReadNamesByTagAndOwnerDynamic(tagName, ownerUsername, credentials);
    }

    @Deprecated
    @FilterNames
    public SortedSet<String> getNamesForTagAndOwner(Tag tag, String ownerUsername, IUserCredentials credentials) {
        return getShallowCanReadNamesByTagAndOwnerDynamic(tag.getName(), ownerUsername, credentials);
    }

    /**
     * Keeps the names of rows that pass the shallow check, returned sorted.
     */
    private SortedSet<String> filterNames(Collection<? extends BaseAuthorizationDTO> dtos, IUserCredentials credentials) {
        SortedSet<String> names = new TreeSet<>();
        for (BaseAuthorizationDTO dto : dtos) {
            if (shallowCanReadClassification(dto, credentials)) {
                names.add(dto.getName());
            }
        }
        return names;
    }

    private List<ClassificationDTO> filterDTOsShallowCheck(List<ClassificationDTO> dtos, IUserCredentials credentials) {
       List<ClassificationDTO> retVal = Lists.newArrayList() ;
       for (ClassificationDTO dto : dtos) {
           if (shallowCanReadClassification(dto, credentials)) {
              retVal.add(dto) ;
           }
       }
       return retVal ;
    }

    private List<ClassificationDTO> filterDTOsDeepCheck(List<ClassificationDTO> dtos, IUserCredentials credentials) {
        List<ClassificationDTO> retVal = Lists.newArrayList();
        for (ClassificationDTO dto : dtos) {
            if (deepCanReadClassification(dto, credentials)) {
                retVal.add(dto);
            }
        }
        return retVal;
    }

    @FilterNames
    public SortedSet<String> getNamesVisibleToUser(String wantedUser, IUserCredentials credentials) {
        validateUserIsAdmin(credentials);
        IUserCredentials userCredentials = userManager.getUserCredentials(wantedUser);
        return getShallowCanReadNamesByTagAndOwnerDynamic(null, null, userCredentials);
    }

    @FilterNames
    public SortedSet<String> getNamesVisibleToGroup(String groupName, IUserCredentials credentials) {
        validateUserIsAdmin(credentials);
        try {
            Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
            List<ClassificationDTO> dtos = classDAO.findAll();
            return filterNamesForGroup(dtos, groupName);
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving classification names ", e);
        }
    }

    private SortedSet<String> filterNamesForGroup(List<ClassificationDTO> dtos, String groupName) {
        SortedSet<String> names = Sets.newTreeSet();
        for (ClassificationDTO dto : dtos) {
            if (AuthorizationUtils.groupCanRead(dto, groupName)) {
                names.add(dto.getName());
            }
        }
        return names;
    }

    @FilterNames
    public SortedSet<String> getNamesByTagAndGroup(String groupName, Tag tag, IUserCredentials credentials) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
        Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
        String tagName = (tag != null) ? tag.getName() : null;
        Set<BaseAuthorizationDTO> dtos;
        try {
            dtos = classDAO.findAllByTagAndOwnerDynamic(tagName, null);
        }
        catch (SQLException e) {
            throw new DataException("Error while getting classifications by tag", e);
        }
        Set<BaseAuthorizationDTO> dtosForGroup = GroupsHelper.getDtosThatBelongToGroup(groupName, dtos);
        return filterNames(dtosForGroup, credentials);
    }

    private void validateUserIsAdmin(IUserCredentials credentials) {
        if (!credentials.getUser().isAdmin()) {
            throw PermissionViolationException.adminOnlyAction(credentials.getUsername());
        }
    }

    public Boolean exists(String name) {

        try {
            return classDAO.nameExists(name);
        }
        catch (SQLException e) {
            throw new DataException("Error checking classification exists ", e);
        }
    }

    /**
     * Returns the scheme names the classification used within the bounds; null bounds span all
     * dates.
     */
    public Set<String> findAllClassificationSchemeNames(String classificationName, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        try {
            return classDAO.findAllClassificationSchemeNamesDynamic(classificationName, startDate, endDate);
        }
        catch (SQLException e) {
            throw new DataException("Error checking classification exists ", e);
        }
    }

    /**
     * Applies a shallow check, then dispatches by type. Simple, combined and builder types return
     * their first and last dates, one element when these are equal and none when empty; bucketized
     * types take the range from the attribute managers.
     */
    public SortedSet<LocalDate> getClassificationDateRange(String name, LocalDate minDate, LocalDate maxDate, IUserCredentials userCredentials) {

        ClassificationDTO dto = getClassification(name);

        SortedSet<LocalDate> dateRange = Sets.newTreeSet();

        if (dto != null && shallowCanReadClassification(dto, userCredentials)) {

            try {
                if (dto.getClassificationTypeName().equals(ClassificationType.SIMPLE.getName())) {
                    dateRange.addAll(getDateRangeInSimpleClassification(name, minDate, maxDate, userCredentials));
                } else
                if (dto.getClassificationTypeName().equals(ClassificationType.BUCKETIZED.getName())) {
                    dateRange.addAll(getDateRangeInBucketizedClassification(name, minDate, maxDate, userCredentials));
                } else
                if (dto.getClassificationTypeName().equals(ClassificationType.COMBINED.getName())) {
                    dateRange.addAll(getDateRangeInCombinedClassification(name, minDate, maxDate, userCredentials));
                } else
                if (dto.getClassificationTypeName().equals(ClassificationType.BUILDER.getName())) {
                    dateRange.addAll(getDateRangeInClassificationBuilder(name, minDate, maxDate, userCredentials));
                }
            }
            catch (SQLException e) {
                throw new DataException("Error while trying to get date range for classification: " + name, e);
            }
        }

        return dateRange;
    }

    /**
     * Returns null for a row the user cannot read, and the builder below also returns null for a
     * missing row.
     */
    public ClassificationEntity getClassificationEntity(String name, IUserCredentials credentials) {
        LOG.debug("get classification entity - " + name);
        ClassificationDTO dto = getClassification(name);
        if (!shallowCanReadClassification(dto, credentials)) {
            return null;
        }

        return buildClassificationEntityFromDTO(dto, credentials);
    }

    public AuthorizedEntity<ClassificationEntity> getClassificationAuthorizedEntity(String name, IUserCredentials credentials) {
        LOG.debug("get classification authorized entity - " + name);
        ClassificationDTO dto = getClassification(name);
        if (!shallowCanReadClassification(dto, credentials)) {
            return null;
        }
        return buildClassificationAuthorizedEntityFromDTO(dto, credentials);
    }

    /**
     * @param dto a classification dto
     * @param credentials user credentials
     * @return a classification entity
     */
    private ClassificationEntity buildClassificationEntityFromDTO(ClassificationDTO dto, IUserCredentials credentials) {

        // Type names are compared ignoring case here. Bucketized, combined and builder entities
        // carry their full rebuilt input, while simple ones carry only name, description and tags.
        // A null DTO yields null.
        ClassificationEntity o = null;
        if (dto != null) {
            String typeName = dto.getClassificationTypeName();

            try {
                if (ClassificationType.BUCKETIZED.getName().equalsIgnoreCase(typeName)) {
                    BucketizedClassificationInput bucketizedClassificationInput = getBucketizedClassificationInput(dto.getName(), dto.getDescription(), credentials);
                    o = new BucketizedClassificationEntity(bucketizedClassificationInput);
                } else if (ClassificationType.COMBINED.getName().equalsIgnoreCase(typeName)) {
                    CombinedClassificationInput combinedClassificationInput = getCombinedClassificationInput(dto);
                    o = new CombinedClassificationEntity(combinedClassificationInput);
                } else if (ClassificationType.BUILDER.getName().equalsIgnoreCase(typeName)) {
                    ClassificationBuilderInput classificationBuilderInput = getClassificationBuilderInput(dto);
                    o = new ClassificationBuilderEntity(classificationBuilderInput);
                } else if (ClassificationType.SIMPLE.getName().equalsIgnoreCase(typeName)) {
                    Set<Tag> tags = getTagsForName(dto.getName(), credentials);
                    o = new ClassificationEntity(dto.getName(), dto.getDescription(), tags);
                } else {
                    throw new DataException(String.format("Classification entity '%s' has unrecognized classification type '%s'. saved in database.Cannot continue.",
                            dto.getName(), typeName));
                }

            }
            catch (SQLException e) {
                throw new DataException(String.format("Error retrieving classification entity '%s'.", dto.getName()), e);
            }
        }
        return o;
    }

    /**
     * Tags come from the map prefetched for all names and default to empty. Whether the user can
     * write is computed for each DTO.
     */
    private ClassificationViewSummary buildClassificationViewSummaryFromDTO(ClassificationDTO dto, Map<String, Set<Tag>> allTags, IUserCredentials credentials) {
        if (dto == null) {
            return null;
        } else {
            Set<Tag> tags = allTags.getOrDefault(dto.getName(), Collections.emptySet());
            boolean isWritableByUser = canWrite(dto, credentials);
            ClassificationViewSummary classificationViewSummary = new ClassificationViewSummary(dto.getName(), dto.getOwnerUsername(), dto.getGroupName(), tags, isWritableByUser,
                    ClassificationType.fromName(dto.getClassificationTypeName()));
            return classificationViewSummary;
        }
    }


    /**
     * Pairs the entity with the row's owner, group and permission type. The stored permission name
     * must be a valid PermissionType constant, or valueOf throws.
     */
    private AuthorizedEntity<ClassificationEntity> buildClassificationAuthorizedEntityFromDTO(ClassificationDTO dto, IUserCredentials credentials) {
        ClassificationEntity entity = buildClassificationEntityFromDTO(dto, credentials);

        if (entity == null) {
            return null;
        }
        AccessModel accessModel = new AccessModel(dto.getOwnerUsername(), dto.getGroupName(), PermissionType.valueOf(dto.getPermissionTypeName()));
        return new AuthorizedEntity<>(entity, accessModel);
    }

    /**
     * Turns each shallow-filtered DTO from getClassificationDTOs into its entity.
     */
    public Set<ClassificationEntity> getClassificationEntities (Tag tag, Set<String> names, IUserCredentials credentials) {
        List<ClassificationDTO> dtos = getClassificationDTOs(tag, names, credentials);
        Set<ClassificationEntity> entities = Sets.newHashSet();
        for (ClassificationDTO dto : dtos) {
            ClassificationEntity entity = buildClassificationEntityFromDTO(dto, credentials);
            entities.add(entity);
        }
        return entities;
    }

    /**
     * Fetches the tags for all names in one call before building the summaries, instead of one
     * lookup per classification.
     */
    public Set<ClassificationViewSummary> getClassificationViewSummaries(IUserCredentials credentials) {
        List<ClassificationDTO> dtos = getClassificationDTOs(null, null, credentials);
        Set<String> classificationNames = dtos.stream().map(dto -> dto.getName()).collect(Collectors.toSet());
        Map<String, Set<Tag>> allTags = classificationTagManager.findAllTagsPresentByNameList(classificationNames);
        Set<ClassificationViewSummary> entities = Sets.newHashSet();
        for (ClassificationDTO dto : dtos) {
            ClassificationViewSummary entity = buildClassificationViewSummaryFromDTO(dto, allTags, credentials);
            entities.add(entity);
        }
        return entities;
    }

    public Set<AuthorizedEntity<ClassificationEntity>> getClassificationAuthorizedEntities (Tag tag, Set<String> names, IUserCredentials credentials) {
        List<ClassificationDTO> dtos = getClassificationDTOs(tag, names, credentials);
        Set<AuthorizedEntity<ClassificationEntity>> entities = Sets.newHashSet();
        for (ClassificationDTO dto : dtos) {
            AuthorizedEntity<ClassificationEntity> entity = buildClassificationAuthorizedEntityFromDTO(dto, credentials);
            entities.add(entity);
        }
        return entities;
    }

    /**
     * Tag and names narrow the rows separately or together, and an empty names set counts as no
     * filter. All four branches end with the shallow read filter.
     */
    private List<ClassificationDTO> getClassificationDTOs(Tag tag, Set<String> names, IUserCredentials credentials) {

        boolean filterByNames = names != null && !names.isEmpty();
        boolean filterByTag = tag != null;

        try {
            List<ClassificationDTO> dtos;
            if (filterByTag && filterByNames) {
                dtos = getClassificationByTagAndNames(tag, names);
            } else
            if (filterByTag) {
                dtos = getClassificationByTag(tag);
            } else
            if (filterByNames) {
                dtos = classDAO.findAllByNameList(Lists.newArrayList(names));
            } else {
                dtos = classDAO.findAll();
            }
            return filterDTOsShallowCheck(dtos, credentials);
        }
        catch (SQLException e) {
            throw new DataException("Error while trying to get classification entities", e);
        }
    }

    private List<ClassificationDTO> getClassificationByTag(Tag tag) throws SQLException {
        Preconditions.checkNotNull(tag);
        List<ClassificationDTO> dtos = Lists.newArrayList();
        SortedSet<String> classificationNamesByTag = classificationTagManager.getNamesByTag(tag.getName());
        if (!classificationNamesByTag.isEmpty()) {
            dtos.addAll(classDAO.findAllByNameList(Lists.newArrayList(classificationNamesByTag)));
        }
        return dtos;
    }

    /**
     * Loads only the names that are both tagged and requested, and makes no query when that
     * intersection is empty.
     */
    private List<ClassificationDTO> getClassificationByTagAndNames(Tag tag, Set<String> names) throws SQLException {
        Preconditions.checkNotNull(tag);
        Preconditions.checkNotNull(names);
        Preconditions.checkArgument(!names.isEmpty(), "'names' param on private method getClassificationByTagAndNames cannot be empty");
        List<ClassificationDTO> dtos = Lists.newArrayList();
        SortedSet<String> classificationNamesByTag = classificationTagManager.getNamesByTag(tag.getName());
        Set<String> searchFor = Sets.intersection(classificationNamesByTag, names);
        if (!searchFor.isEmpty()) {
            dtos.addAll(classDAO.findAllByNameList(Lists.newArrayList(searchFor)));
        }
        return dtos;
    }

    /**
     * With a tag, uses the active tag rows in the range; otherwise all rows active in the range.
     * Both paths filter by shallow read and build plain entities with name, description and tags,
     * without type-specific detail.
     */
    public Set<ClassificationEntity> getActive(Tag tag, LocalDate startDate, LocalDate endDate, IUserCredentials userCredentials) {
        try {
            if (tag != null) {
                return getActiveForTagsAndDates(tag, startDate, endDate, userCredentials);
            } else {
                return getActiveForDates(startDate, endDate, userCredentials);
            }
        } catch (SQLException e) {
            throw new DataException("Error occur while trying to get active classifications", e);
        }
    }

    private Set<ClassificationEntity> getActiveForDates(LocalDate startDate, LocalDate endDate, IUserCredentials userCredentials) throws SQLException {
        List<ClassificationDTO> dtos = classDAO.findAllDynamic(null, startDate, endDate);
        Set<ClassificationEntity> entities = Sets.newHashSet();

        for (ClassificationDTO dto : dtos) {
            if (shallowCanReadClassification(dto, userCredentials)) {
                Set<Tag> tags = classificationTagManager.getTags(dto.getName());
                entities.add(new ClassificationEntity(dto.getName(), dto.getDescription(), tags));
            }
        }
        return entities;
    }

    private Set<ClassificationEntity> getActiveForTagsAndDates(Tag tag, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) throws SQLException {
        Preconditions.checkNotNull(tag);
        List<ClassificationTagDTO> classTag = classTagDAO.findAllActiveByTag(tag.getName(), startDate, endDate);
        Set<ClassificationEntity> entities = Sets.newHashSet();
        for (ClassificationTagDTO dto : classTag) {
            if (shallowCanReadClassification(dto.getClassificationName(), credentials)) {
                Set<Tag> tags = classificationTagManager.getTags(dto.getClassificationName());
                entities.add(new ClassificationEntity(dto.getClassificationName(), dto.getClassificationDescription(), tags));
            }
        }
        return entities;
    }


    /**
     * Mirrors save(Classification) for entities: write check, type from the runtime class, shared
     * row, then details. Combined and builder inputs are validated after the shared row has
     * already been written.
     */
    private void saveOrUpdateEntity(ClassificationEntity entity, IUserCredentials credentials) throws SQLException {

        validateUserCanWrite(entity, credentials);

        String typeName = null;
        if (entity instanceof BucketizedClassificationEntity) {
            typeName = ClassificationType.BUCKETIZED.getName();
        } else if (entity instanceof CombinedClassificationEntity) {
            typeName = ClassificationType.COMBINED.getName();
        } else if (entity instanceof ClassificationBuilderEntity) {
            typeName = ClassificationType.BUILDER.getName();
        } else {
            typeName = ClassificationType.SIMPLE.getName();
        }

        saveBasicInfo(entity, typeName, credentials);

        if (entity instanceof BucketizedClassificationEntity) {
            BucketizedClassificationInput bucketizedClassificationInput = ((BucketizedClassificationEntity) entity).getBucketizedClassificationInput();
            saveBucketizedClassificationDetails(bucketizedClassificationInput, credentials);
        } else if (entity instanceof CombinedClassificationEntity) {
            CombinedClassificationEntity combinedEntity = (CombinedClassificationEntity) entity;
            validateCombinedClassificationInput(combinedEntity.getCombinedClassificationInput(), credentials);
            insertToCombinedClassificationTable(combinedEntity.getCombinedClassificationInput(), credentials);
        } else if (entity instanceof ClassificationBuilderEntity) {
            ClassificationBuilderEntity builderEntity = (ClassificationBuilderEntity) entity;
            validateClassificationBuilderInput(builderEntity.getClassificationBuilderInput(), credentials);
            insertToClassificationBuilderTable(builderEntity.getClassificationBuilderInput(), credentials);
        }
    }

    @Override
    public SortedSet<String> filterNames(Set<String> names) {
        SortedSet<String> internalNames = classificationTagManager.getNamesByTag(Tag.RMM_INTERNAL.getName());
        Set <String> difference = Sets.difference(names, internalNames);
        return Sets.newTreeSet(difference);
    }

    /**
     * Deep check not done, just 'shallow' check.
     *
     * @param tagName
     * @param ownerUsername
     * @param credentials
     * @return classification names
     */
    private SortedSet<String> getShallowCanReadNamesByTagAndOwnerDynamic (String tagName, String ownerUsername, IUserCredentials credentials){
        // The tag name and owner go straight to the DAO's dynamic query, and each returned row is
        // kept when the credentials pass the shallow read check.
        SortedSet<String> names = Sets.newTreeSet();
        try {
            Set<BaseAuthorizationDTO> baseDTOs = classDAO.findAllByTagAndOwnerDynamic(tagName, ownerUsername);
            for (BaseAuthorizationDTO baseAuthorizationDTO : baseDTOs) {
                if (shallowCanReadClassification(baseAuthorizationDTO, credentials)) {
                    names.add(baseAuthorizationDTO.getName());
                }
            }
            return names;
        } catch (SQLException e) {
            throw new DataException("Error occur while trying to get Classification for Tag", e);
        }
    }
}
