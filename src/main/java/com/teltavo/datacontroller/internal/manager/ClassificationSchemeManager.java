/*
 * Stores and loads dated classification schemes, which are trees of weighted nodes with level
 * names and tags, and answers permission-filtered queries about them. A read finds the one
 * occurrence row for a scheme name and date and checks the caller's read access. It then rebuilds
 * the node tree from node rows and parent-child link rows. A save runs the other way: it upserts
 * the scheme row, replaces that date's nodes, levels and links, then saves tags. A merged view
 * joins the parent-child rows of every date in a range into one tree under the latest readable
 * root. Most name and entity queries fetch DTOs and keep those that AuthorizationUtils lets the
 * given credentials read.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.ClassificationSchemeDAO;
import com.teltavo.dataaccess.dao.ClassificationSchemeOccurrenceDAO;
import com.teltavo.dataaccess.dao.ClassificationSchemeTagDAO;
import com.teltavo.dataaccess.dto.BaseAuthorizationDTO;
import com.teltavo.dataaccess.dto.ClassificationHierarchyDTO;
import com.teltavo.dataaccess.dto.ClassificationNodeDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeLevelDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeOccurrenceDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeTagDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeWithOccurrenceDTO;
import com.teltavo.dataaccess.dto.MergedClassificationSchemeDTO;
import com.teltavo.dataaccess.key.ClassificationSchemeOccurrenceKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.helper.GroupsHelper;
import com.teltavo.datacontroller.internal.manager.internal.FilterNames;
import com.teltavo.datacontroller.internal.manager.internal.IFilterNames;
import com.teltavo.datacontroller.internal.manager.tag.ClassificationSchemeTagManager;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationNodeVisitor;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.view.ClassificationSchemeViewSummary;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Implements the generic get and unencrypted save contracts for ClassificationScheme, plus
 * IFilterNames. Every collaborator is field-injected, so an instance built without injection holds
 * null DAOs and managers.
 */
public class ClassificationSchemeManager implements 
IDataManagerGet<ClassificationScheme>,
IDataManagerSaveUnEncrypted<ClassificationScheme>, IFilterNames {

    private static final Logger LOG = Logger.getLogger(ClassificationSchemeManager.class);

    /**
     * Handles tag persistence per scheme name. It is used when saving, deleting and listing tags,
     * and for the internal-tag name filter.
     */
    @Inject
    private ClassificationSchemeTagManager schemeTagManager;

    /**
     * Reads and writes scheme rows together with their per-date node, hierarchy-link and level
     * rows.
     */
    @Inject
    private ClassificationSchemeDAO schemeDAO;

    /**
     * Works on the occurrence rows that record which dates a scheme exists on.
     */
    @Inject
    private ClassificationSchemeOccurrenceDAO schemeOccurDAO;

    /**
     * Looks tags up by scheme name or tag name, never by date.
     */
    @Inject
    private ClassificationSchemeTagDAO schemeTagDAO;

    /**
     * Resolves user ids, default access models and other users' credentials.
     */
    @Inject
    private UserManager userManager;

    /**
     * Used only to check that a group exists.
     */
    @Inject
    private GroupManager groupManager;

    /**
     * Uses only the header's name and date. It always reloads with ResultType.FULL, so the
     * returned scheme carries its node tree whatever the header held.
     */
    @Override
    public ClassificationScheme getFromHeader(ClassificationScheme header, IUserCredentials credentials) {
        return get(header.getName(), header.getDate(), ResultType.FULL, credentials);
    }

    /**
     * Looks up the single occurrence on exactly the given date by passing that date as both range
     * bounds. It returns null both when nothing exists for that date and when the caller cannot
     * read the scheme, so a caller cannot tell the two apart. SQL errors come back as
     * DataException.
     */
    public ClassificationScheme get(String name, LocalDate date, ResultType type, IUserCredentials credentials) {
        LOG.debug("get classification scheme - " + name + " " + date);
        try {
            List<ClassificationSchemeWithOccurrenceDTO> schemeDTOs = schemeDAO.findAllDynamicWithOccurrence(name,
                    date, date);
            if (schemeDTOs.isEmpty()) {
                return null;
            } else {
                // More than one row for one name and date breaks the one-occurrence-per-date rule
                // the rest of this manager relies on, so the method fails instead of picking one.
                if (schemeDTOs.size() > 1) {
                    throw new DataException(
                            "Error getting classification scheme - more than 1 result was returned for name and date provided");
                }
                ClassificationSchemeWithOccurrenceDTO schemeDTO = schemeDTOs.get(0);

                if (!canRead(schemeDTO, credentials)) {
                    return null;
                }
                return getOneScheme(schemeDTO, type, credentials);
            }

        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Turns one occurrence row into a ClassificationScheme. Tags are loaded by scheme name, levels
     * by occurrence, and the node tree only for FULL results; any other ResultType gives a scheme
     * whose root is null. The credentials are not consulted here, so every caller checks read
     * access before calling.
     */
    private ClassificationScheme getOneScheme(ClassificationSchemeWithOccurrenceDTO schemeDTO, ResultType type,
            IUserCredentials credentials) {
        LOG.debug("get classification scheme - database ID " + schemeDTO.getClassificationSchemeId());
        try {
            Set<Tag> tags = getTags(schemeDTO);

            // The DAO list is wrapped read-only and then copied into a LinkedList, so dropping the
            // first entry touches only the copy. The first entry must exist, because remove(0) on
            // an empty list throws IndexOutOfBoundsException.
            List<String> schemeLevels = Collections.unmodifiableList(schemeDAO.findLevels(schemeDTO));
            List<String> schemeLevelsCopy = new LinkedList<>(schemeLevels);
            // remove root level from the level list
            schemeLevelsCopy.remove(0);

            ClassificationNode root = null;

            if (ResultType.FULL == type) {
                List<ClassificationHierarchyDTO> hierarchy = schemeDAO.findHierarchy(schemeDTO);
                // Sorting nodes by id will ensure that new classification scheme's node ordering is the same as
                // saved one
                List<ClassificationNodeDTO> nodes = schemeDAO.findNodes(schemeDTO);
                // Integer compareTo puts ids in ascending order, so ids 12, 5, 9 become 5, 9, 12.
                // A null node id here would throw NullPointerException.
                Collections.sort(nodes, new Comparator<ClassificationNodeDTO>() {

                    @Override
                    public int compare(ClassificationNodeDTO o1, ClassificationNodeDTO o2) {
                        return o1.getNodeId().compareTo(o2.getNodeId());
                    }
                });
                root = buildNodeTree(hierarchy, nodes);
            }

            return new ClassificationScheme(schemeDTO.getName(), schemeDTO.getDescription(), schemeDTO.getDate(),
                    root, schemeLevelsCopy, tags);

        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Finds the root as the only node id that never appears as a child in a hierarchy row, then
     * builds the tree down from it. Every parent id in the hierarchy must belong to the node list,
     * because childMap has an entry only for listed nodes. Example: nodes 1, 2, 3 with links 1->2
     * and 1->3 leave {1} once children {2, 3} are removed, so node 1 is the root. Zero or two
     * candidates raise DataException.
     */
    private ClassificationNode buildNodeTree(List<ClassificationHierarchyDTO> hierarchy,
            List<ClassificationNodeDTO> nodes) {
        Map<Integer, ClassificationNodeDTO> nodeMap = new HashMap<>();
        Set<Integer> nodeIDs = new HashSet<>();
        Set<Integer> childIDs = new HashSet<>();
        Map<Integer, List<ClassificationHierarchyDTO>> childMap = new HashMap<>();
        for (ClassificationNodeDTO node : nodes) {
            nodeMap.put(node.getNodeId(), node);
            nodeIDs.add(node.getNodeId());
            // Each node gets an empty child list up front, so a leaf maps to an empty list rather
            // than null when buildNode looks it up.
            childMap.put(node.getNodeId(), new ArrayList<ClassificationHierarchyDTO>());
        }
        for (ClassificationHierarchyDTO h : hierarchy) {
            childIDs.add(h.getChildId());
            childMap.get(h.getParentId()).add(h);
        }
        nodeIDs.removeAll(childIDs);
        if (nodeIDs.size() != 1) {
            throw new DataException("ClassificationScheme in DB doesn't have a unique root");
        }
        Integer rootID = nodeIDs.iterator().next();

        return buildNode(nodeMap.get(rootID), nodeMap, childMap);
    }

    /**
     * Builds each child fully before its parent and stores it against the link row's weight. Each
     * link row adds one child entry, and the recursion depth equals the depth of the tree.
     */
    private ClassificationNode buildNode(ClassificationNodeDTO nodeDTO, Map<Integer, ClassificationNodeDTO> nodeMap,
            Map<Integer, List<ClassificationHierarchyDTO>> childMap) {
        // use recursion to traverse
        Map<ClassificationNode, Double> nodeChildren = new HashMap<>();
        for (ClassificationHierarchyDTO h : childMap.get(nodeDTO.getNodeId())) {
            nodeChildren.put(buildNode(nodeMap.get(h.getChildId()), nodeMap, childMap), h.getWeight());
        }
        // leaves will have an empty map of children
        return new ClassificationNode(nodeDTO.getName(), nodeDTO.getDescription(), nodeDTO.getCode(), nodeChildren);
    }

    /**
     * Loads every occurrence of the named scheme whose date is in the range, skips those the
     * caller cannot read, and builds each at the requested detail. The results go into a TreeSet,
     * so their order and the handling of equal schemes follow ClassificationScheme's natural
     * ordering.
     */
    @Override
    public SortedSet<ClassificationScheme> getSet(String name, LocalDate startDate, LocalDate endDate, ResultType type,
            IUserCredentials credentials) {
        LOG.debug("getSet - " + name + " " + startDate + " " + endDate);

        SortedSet<ClassificationScheme> schemes = new TreeSet<ClassificationScheme>();
        try {
            List<ClassificationSchemeWithOccurrenceDTO> schemeDTOs = schemeDAO.findAllDynamicWithOccurrence(name,
                    startDate, endDate);
            LOG.debug("schemeDTOs size - " + schemeDTOs.size());

            for (ClassificationSchemeWithOccurrenceDTO dto : schemeDTOs) {
                if (canRead(dto, credentials)) {
                    ClassificationScheme scheme = getOneScheme(dto, type, credentials);
                    schemes.add(scheme);
                }
            }
            return schemes;
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Combines the parent-child rows of every occurrence between startDate and endDate into one
     * tree. The root name comes from the latest date the caller can see. Levels and tags come from
     * the first occurrence the DAO returns for the range. The result is stamped with the requested
     * endDate, not the latest available date. An empty row list raises DataException before any
     * other lookup.
     */
    public ClassificationScheme getMergedClassificationScheme(final String name, final LocalDate startDate,
            final LocalDate endDate, IUserCredentials credentials) {
        LOG.debug("getMergedClassificationScheme - " + name + " " + startDate + " " + endDate);

        List<MergedClassificationSchemeDTO> parentchildrenlist = new ArrayList<MergedClassificationSchemeDTO>();
        Map<String, Set<String>> parentChildMap = Maps.newHashMap();
        Map<String, String> parentDescriptionMap = Maps.newHashMap();
        Map<String, String> parentCodeMap = Maps.newHashMap();
        Map<String, Double> parentChildWeightMap = Maps.newHashMap();

        // The purpose of allChildren is to check for duplicate items on dates present in target date rage

        Set<String> allChildren = Sets.newHashSet();

        List<String> levels = Lists.newArrayList();
        Set<Tag> tags = Sets.newHashSet();
        ClassificationNode root = null;
        try {
            parentchildrenlist = schemeDAO.findParentChildMap(name, startDate, endDate);
            if (parentchildrenlist.isEmpty()) {
                throw new DataException("Cannot get merged classification scheme for - " + name + " " + startDate + " "
                        + endDate);
            }

            // Calculate the last date
            SortedSet<LocalDate> schemeDatesAvailable = getDatesPresent(name, startDate, endDate, credentials);
            // Needs at least one readable date. The set is empty when the caller cannot read the
            // scheme, and last() on an empty SortedSet throws NoSuchElementException.
            LocalDate endDateAvailable = schemeDatesAvailable.last();
            // This might be different from the user's requested range
            // Using this to get the root node
            ClassificationScheme lastAvailableScheme = get(name, endDateAvailable, ResultType.FULL, credentials);

            // Populating the parent children map
            for (MergedClassificationSchemeDTO dto : parentchildrenlist) {
                // Builds name-keyed maps from the rows: the children of each parent, and the first
                // description and code seen for each parent.
                Set<String> children = parentChildMap.get(dto.getParent());
                if (children == null) {
                    children = Sets.newHashSet();
                    parentChildMap.put(dto.getParent(), children);
                }
                // it will avoid any duplication issue
                if (!allChildren.contains(dto.getChild())) {
                    // A child name is attached only under the first parent it appears with in DAO
                    // order. Later rows that name it under another parent still register that
                    // parent but add no child. Example: rows (A,X) then (B,X) give A -> {X} and B
                    // -> {}.
                    children.add(dto.getChild());
                    allChildren.add(dto.getChild());
                }
                // Descriptions and codes are stored per parent, so a node that only ever appears
                // as a child gets null for both when the tree is built.
                if (parentDescriptionMap.get(dto.getParent()) == null) {
                    parentDescriptionMap.put(dto.getParent(), dto.getDescription());
                }
                if (parentCodeMap.get(dto.getParent()) == null) {
                    parentCodeMap.put(dto.getParent(), dto.getCode());
                }
                // Weights are keyed by child name alone, so when the same child is on several rows
                // the last row's weight wins. This holds even if that row's parent did not keep
                // the child.
                parentChildWeightMap.put(dto.getChild(), dto.getWeight());
            }
            // the root node of the last available scheme gets a weight of 1
            parentChildWeightMap.put(lastAvailableScheme.getRoot().getName(), Double.valueOf(1));

            // getting the leaf nodes
            Set<String> leafNodes = new HashSet<String>(schemeDAO.findAllLeafNodes(name, startDate, endDate));
            // Building starts from the latest root name, so parents that cannot be reached from it
            // through parentChildMap are left out of the result.
            root = createClassificationNode(lastAvailableScheme.getRoot().getName(), parentChildMap,
                    parentDescriptionMap, parentCodeMap, parentChildWeightMap, leafNodes);
            List<ClassificationSchemeWithOccurrenceDTO> schemeDTOs = schemeDAO.findAllDynamicWithOccurrence(name,
                    startDate, endDate);
            // Levels and tags come from whichever occurrence the DAO lists first for the range,
            // not from the latest one.
            ClassificationSchemeWithOccurrenceDTO schemeDTO = schemeDTOs.get(0);
            levels = schemeDAO.findLevels(schemeDTO);
            tags = getTags(schemeDTO);
            // Drops the root level, as getOneScheme does; here the DAO's own list is changed
            // rather than a copy.
            levels.remove(0);

        } catch (SQLException e) {
            throw new DataException("Could not get merged classification scheme", e);
        }

        // The description is whichever parent description the HashMap yields first, or an empty
        // string when none was recorded.
        return new ClassificationScheme(name, parentDescriptionMap.values().iterator().hasNext() ? parentDescriptionMap
                .values().iterator().next() : "", endDate, root, levels, tags);
    }

    /**
     * Builds the merged subtree for nodeName and returns null when nothing under it survives. A
     * name with a child set becomes an inner node only if at least one child builds. A name
     * without a child set is kept only when leafNodes lists it. Example: A -> {B, C}, with B in
     * leafNodes and C neither a parent nor a leaf. C yields null, B becomes a leaf, and A gets the
     * single child B with B's weight.
     */
    private static ClassificationNode createClassificationNode(final String nodeName,
            final Map<String, Set<String>> childrenMap, final Map<String, String> descriptions,
            final Map<String, String> codes, final Map<String, Double> parentChildWeightMap, final Set<String> leafNodes) {

        ClassificationNode n = null;
        String description = descriptions.get(nodeName);
        String code = codes.get(nodeName);
        Set<String> children = childrenMap.get(nodeName);
        if (children != null) {
            Map<ClassificationNode, Double> childrenNodes = Maps.newHashMap();
            for (String c : children) {
                ClassificationNode n1 = createClassificationNode(c, childrenMap, descriptions, codes,
                        parentChildWeightMap, leafNodes);
                if (n1 != null) {
                    childrenNodes.put(n1, parentChildWeightMap.get(c));
                }
            }

            n = childrenNodes.isEmpty() ? null : new ClassificationNode(nodeName, description, code, childrenNodes);
        } else if (leafNodes.contains(nodeName)) {
            n = new ClassificationNode(nodeName, description, code);
        }

        return n;
    }

    /**
     * Tags are looked up by scheme name only, so every date of a scheme gets the same tags. With
     * no tags it returns the shared immutable empty set; otherwise it returns a new mutable
     * HashSet built from each tag's name and description.
     */
    private Set<Tag> getTags(ClassificationSchemeWithOccurrenceDTO schemeDTO) throws SQLException {
        Set<Tag> tags;
        List<ClassificationSchemeTagDTO> schemeTags = schemeTagDAO.findAllTagsPresent(schemeDTO.getName());
        if (schemeTags.isEmpty()) {
            return Collections.emptySet();
        }
        tags = new HashSet<Tag>();

        for (ClassificationSchemeTagDTO tagDTO : schemeTags) {
            tags.add(new Tag(tagDTO.getTagName(), tagDTO.getTagDescription()));
        }
        return tags;
    }

    /**
     * With a name, it checks read access once for the scheme and returns that scheme's dates in
     * the range; when access is denied it returns an empty set without querying dates. With a null
     * name, it reads every occurrence in the range and checks each one. Dates of several schemes
     * then merge into one sorted set, and a date shared by two readable schemes appears once.
     */
    @Override
    public SortedSet<LocalDate> getDatesPresent(String name, LocalDate startDate, LocalDate endDate,
            IUserCredentials credentials) {
        LOG.debug("getDatesPresent");
        SortedSet<LocalDate> datesPresent = Sets.newTreeSet();
        try {

            if (name != null) {       //get dates for that specific scheme name
                if (!canRead(name, credentials)) {     //check permissions
                    return Sets.newTreeSet();            //return empty right away if no permissions
                }
                List<LocalDate> dates = schemeOccurDAO.findDatesPresent(name, startDate, endDate);
                datesPresent.addAll(dates);

            } else {      //get dates for all schemes!

                //get the schemes
                List<ClassificationSchemeWithOccurrenceDTO> occurrences = schemeDAO.findAllDynamicWithOccurrence(null,
                        startDate, endDate);

                for (ClassificationSchemeWithOccurrenceDTO dto : occurrences) {
                    if (canRead(dto, credentials)) {
                        datesPresent.add(dto.getDate());       //add date to permitted schemes
                    }
                }

            }

            return datesPresent;
        } catch (SQLException e) {
            throw new DataException("Error retrieving dates present - " + name + " ", e);
        }
    }

    /**
     * Lists the names of every scheme the caller can read, in sorted order. The work happens in
     * getNamesInternal so that admin lookups can run the same logic under another user's
     * credentials.
     */
    @Override
    @FilterNames
    public SortedSet<String> getNames(IUserCredentials credentials) {
        return getNamesInternal(credentials);
    }

    /**
     * Passes null for both the tag and owner arguments of findAllByTagAndOwnerDynamic. Each
     * returned DTO is then checked against the given credentials, so the result depends only on
     * them.
     */
    private SortedSet<String> getNamesInternal(IUserCredentials credentials) {
        LOG.debug("getNames");
        SortedSet<String> names = new TreeSet<String>();
        try {
            Set<ClassificationSchemeDTO> dtos = schemeDAO.findAllByTagAndOwnerDynamic(null, null);
            for (ClassificationSchemeDTO dto : dtos) {
                if (canRead(dto, credentials)) {
                    names.add(dto.getName());
                }
            }
            return names;
        } catch (SQLException ex) {
            throw new DataException("Error getting classificationscheme names", ex);
        }
    }

    /**
     * Checks usage first, then write permission, then deletes. An in-use scheme therefore reports
     * the usage error even to a caller without write access. With a null date the call always ends
     * by removing the scheme row and its tags.
     */
    public void delete(String schemeName, @Nullable LocalDate schemeDate, IUserCredentials credentials) {
        try {
            if (schemeDAO.schemeIsBeingUsed(schemeName, schemeDate)) {
                throw new DataException(String.format(
                        "Cannot delete classification scheme '%s' because is being used by one or more classification.",
                        schemeName));
            }

            validateCanWriteScheme(schemeName, credentials);

            deleteScheme(schemeName, schemeDate, credentials);

        } catch (SQLException e) {
            String message = "ERROR deleting classification scheme: " + schemeName + " on date:" + schemeDate;
            throw new DataException(message, e);
        }
    }

    /**
     * For each occurrence the date matches, it removes that occurrence's links, levels and nodes
     * and then the occurrence row; a null date passes null bounds straight to the query. An
     * unknown scheme name always fails. A dated call that matches nothing also fails, but an
     * undated call that matches nothing goes on to remove the scheme row.
     */
    private void deleteScheme(String schemeName, @Nullable LocalDate schemeDate, IUserCredentials credentials)
            throws SQLException {
        ClassificationSchemeDTO schemeEntity = schemeDAO.findByName(schemeName);
        if (schemeEntity == null) {
            throw new ModelObjectNotFoundException(String.format("Classification Scheme %s does not exist in database",
                    schemeName));
        }

        List<ClassificationSchemeWithOccurrenceDTO> occurDTOs = schemeDAO.findAllDynamicWithOccurrence(schemeName,
                schemeDate,
                schemeDate);
        if (occurDTOs.isEmpty() && (schemeDate != null)) {
            throw new ModelObjectNotFoundException(String.format(
                    "Classification Scheme %s does not exist in database for date %s", schemeName, schemeDate));
        }

        for (ClassificationSchemeWithOccurrenceDTO dto : occurDTOs) {
            ClassificationSchemeOccurrenceDTO occurDTO = new ClassificationSchemeOccurrenceDTO();
            occurDTO.setClassificationSchemeDate(dto.getDate());
            occurDTO.setClassificationSchemeId(dto.getClassificationSchemeId());

            // Link rows are removed before the node rows they refer to.
            schemeDAO.deleteHierarchy(occurDTO);
            schemeDAO.deleteLevels(occurDTO);
            schemeDAO.deleteNodes(occurDTO);

            ClassificationSchemeOccurrenceKey key = occurDTO.toKey();
            schemeOccurDAO.delete(key);
        }

        // now delete the scheme entry if no occurrence exists for this scheme name
        List<LocalDate> dates = schemeOccurDAO.findDatesPresent(schemeName, null, null);
        // The scheme row and its tags go when no dates remain or when no date was given. Example:
        // deleting one of two dates leaves one date, so the scheme row stays; deleting the last
        // date removes it.
        if (dates.isEmpty() || schemeDate == null) {
            schemeTagManager.deleteTags(schemeName);

            Integer ClassificationSchemeId = null;
            if (!occurDTOs.isEmpty()) {
                // The id comes from a removed occurrence when there was one. Otherwise the scheme
                // is looked up by name again, the same lookup that found it at the start of this
                // method.
                ClassificationSchemeId = occurDTOs.iterator().next().getClassificationSchemeId();
                schemeDAO.delete(ClassificationSchemeId);
            } else {
                ClassificationSchemeDTO dto = schemeDAO.findByName(schemeName);
                schemeDAO.delete(dto.getClassificationSchemeId());
            }
        }
    }

    /**
     * Writes one dated occurrence of a scheme. It checks write access on the existing row, or on
     * null for a new name, and creates a new row with the user's default access model. It upserts
     * name and description, replaces that date's occurrence, levels and node tree, and finally
     * saves tags. Every later step reads the id after saveOrUpdate, so the upsert must come first.
     * Saving an existing date again overwrites it rather than adding a second occurrence.
     */
    @Override
    public void save(ClassificationScheme scheme, IUserCredentials credentials) {
        LOG.info("saving classification scheme - " + scheme.getName() + " " + scheme.getDate());
        // The numeric user id is stored as the occurrence's last modifier. The scheme row instead
        // records the username.
        Integer userId = userManager.getUserId(credentials.getUsername());

        try {
            ClassificationSchemeDTO dto = schemeDAO.findByName(scheme.getName());
            validateCanWriteScheme(dto, credentials);

            // Only a new scheme gets an owner, group and permission type; an existing row keeps
            // its stored access model.
            if (dto == null) {
                dto = new ClassificationSchemeDTO();
                // Must set access model
                AccessModel accessModel = userManager.getMyUserDefaultAccessModel(credentials.getUsername());
                dto.setOwnerUsername(accessModel.getOwner());
                dto.setGroupName(accessModel.getSharedGroup());
                dto.setPermissionTypeName(accessModel.getPermissionType().name());
            }

            dto.setName(scheme.getName());
            dto.setDescription(scheme.getDescription());
            dto.setLastModifiedByUser(credentials.getUsername());
            schemeDAO.saveOrUpdate(dto);

            insertIntoOccurrenceTable(dto.getClassificationSchemeId(), scheme.getName(), scheme.getDate(), userId);

            insertIntoLevelTable(dto.getClassificationSchemeId(), scheme);

            insertHierarchy(dto.getClassificationSchemeId(), scheme);

            schemeTagManager.saveTags(scheme, credentials);
        } catch (SQLException e) {
            throw new DataException("Error saving classification scheme", e);
        }
        LOG.info("Classification scheme " + scheme.getName() + " saved to database");
    }

    /**
     * Creates or updates only the scheme row and its tags from an entity, with no dates, levels or
     * nodes, so the scheme has no occurrence until save is called. A new name gets the same
     * default access model as in save.
     */
    public void createEntity(ClassificationSchemeEntity schemeEntity, IUserCredentials credentials) {
        try {
            ClassificationSchemeDTO dto = schemeDAO.findByName(schemeEntity.getName());
            validateCanWriteScheme(dto, credentials);
            if (dto == null) {
                dto = new ClassificationSchemeDTO();
                // Must set access model
                AccessModel accessModel = userManager.getMyUserDefaultAccessModel(credentials.getUsername());
                dto.setOwnerUsername(accessModel.getOwner());
                dto.setGroupName(accessModel.getSharedGroup());
                dto.setPermissionTypeName(accessModel.getPermissionType().name());
            }

            dto.setName(schemeEntity.getName());
            dto.setDescription(schemeEntity.getDescription());
            dto.setLastModifiedByUser(credentials.getUsername());
            schemeDAO.saveOrUpdate(dto);

            schemeTagManager.saveTags(schemeEntity.getName(), schemeEntity.getTags(), credentials);
        } catch (SQLException e) {
            throw new DataException("Error creating classification scheme entity", e);
        }
    }

    /**
     * Unlike createEntity, it requires the scheme to exist and fails with
     * ModelObjectNotFoundException otherwise. It changes only the description and tags and leaves
     * the name and access model as stored.
     */
    public void updateEntity(ClassificationSchemeEntity schemeEntity, IUserCredentials credentials) {
        try {
            ClassificationSchemeDTO dto = schemeDAO.findByName(schemeEntity.getName());
            if (dto == null) {
                throw new ModelObjectNotFoundException("Classification scheme " + schemeEntity.getName()
                        + " does not exist.");
            }

            validateCanWriteScheme(dto, credentials);

            dto.setDescription(schemeEntity.getDescription());
            schemeDAO.saveOrUpdate(dto);

            schemeTagManager.saveTags(schemeEntity.getName(), schemeEntity.getTags(), credentials);
        } catch (SQLException e) {
            throw new DataException("Error updating classification scheme entity", e);
        }
    }

    /**
     * Calls save once per scheme in iteration order, so each scheme is permission-checked and
     * written on its own.
     */
    @Override
    public void saveSet(Set<? extends ClassificationScheme> schemes, IUserCredentials credentials) {
        for (ClassificationScheme scheme : schemes) {
            save(scheme, credentials);
        }
    }

    /**
     * Collects the names of schemes carrying the tag, then loads each one through getSet, which
     * applies the read check per occurrence. A SQLException from the tag lookup is wrapped here,
     * and the TreeSet merges the results for all names.
     */
    @Override
    public SortedSet<ClassificationScheme> getSetForTag(Tag tag, LocalDate startDate, LocalDate endDate,
            ResultType type, IUserCredentials credentials) {
        LOG.debug("getForTag");
        SortedSet<ClassificationScheme> schemes = new TreeSet<ClassificationScheme>();

        List<ClassificationSchemeTagDTO> schemeTagDTOs = null;
        try {
            schemeTagDTOs = schemeTagDAO.findAllByTag(tag.getName());
        } catch (SQLException e) {
            throw new DataException("Error getting classification schemes for tag  - " + tag.getName(), e);
        }

        if (schemeTagDTOs != null && !schemeTagDTOs.isEmpty()) {
            for (ClassificationSchemeTagDTO schemeTagDTO : schemeTagDTOs) {
                schemes.addAll(getSet(schemeTagDTO.getClassificationSchemeName(), startDate, endDate, type, credentials));
            }
        }

        return schemes;
    }

    /**
     * The result is the intersection between the names for the given tag and the ones the user can read. The reason is
     * so that the permissions are respected.
     */
    @Override
    @FilterNames
    public SortedSet<String> getNamesForTag(final Tag tag, IUserCredentials credentials) {
        // A null tag is rejected with IllegalArgumentException before any query runs.
        LOG.debug("getNamesForTag");
        Preconditions.checkArgument(tag != null, "Tag cannot be null");

        Set<ClassificationSchemeDTO> dtos;
        try {
            dtos = schemeDAO.findAllByTagAndOwnerDynamic(tag.getName(), null);
        } catch (SQLException e) {
            throw new DataException("Error classificationScheme names by tag", e);
        }

        SortedSet<String> names = Sets.newTreeSet();
        for (ClassificationSchemeDTO dto : dtos) {
            if (canRead(dto, credentials)) {
                names.add(dto.getName());
            }
        }
        return names;
    }

    /**
     * An unreadable scheme, found by a name lookup, gives a new empty set rather than an error.
     */
    @Override
    public Set<Tag> getTagsForName(String name, IUserCredentials credentials) {
        LOG.debug("getTagsForName");

        if (!canRead(name, credentials)) {
            return Sets.newHashSet();
        }

        return schemeTagManager.getTags(name);
    }

    /**
     * No permission check is made, so any caller learns whether the name exists.
     */
    public boolean exists(String name) {
        try {
            return schemeDAO.classificationSchemeExists(name);
        } catch (SQLException e) {
            throw new DataException("Error checking scheme existence for the given name: " + name, e);
        }
    }

    public boolean schemeIsBeingUsed(String name, LocalDate date, IUserCredentials credentials) {
        // No permission check is done here: this only tells whether the scheme is used by at least one account
        try {
            return schemeDAO.schemeIsBeingUsed(name, date);
        } catch (SQLException e) {
            throw new DataException(String.format("Error checking if scheme %s is being used", name), e);
        }
    }

    // RECURSIVELY INSERT THE CLASSIFICATION HIERARCHY TO THE TABLE BELONGING TO GIVEN DATE
    private void insertHierarchy(int schemeId, ClassificationScheme scheme) throws SQLException {
        // One inserter saves nodes during the traversal and collects every link. The links are
        // written in one call, only after every node has its id.
        NodeInserter nodeInserter = new NodeInserter(schemeId, scheme.getDate());
        ClassificationUtils.traverseDepthFirst(scheme.getRoot(), nodeInserter, true, 0);
        schemeDAO.saveHierarchy(nodeInserter.getHierarchyDTOs());
    }

    /**
     * A visitor that saves each node as it is visited and records the node's generated id. A
     * parent, visited after its children, then turns each child into a link row. It keeps state
     * across visits, and insertHierarchy creates a new one for each save.
     */
    private class NodeInserter implements ClassificationNodeVisitor {

        private final Map<ClassificationNode, Integer> nodeIdMap = new HashMap<ClassificationNode, Integer>();
        private final List<ClassificationHierarchyDTO> hierarchyDTOs = new ArrayList<ClassificationHierarchyDTO>();
        private final Integer schemeId;
        private final LocalDate schemeDate;

        public NodeInserter(Integer schemeId, LocalDate schemeDate) {
            this.schemeId = schemeId;
            this.schemeDate = schemeDate;
        }

        public List<ClassificationHierarchyDTO> getHierarchyDTOs() {
            return hierarchyDTOs;
        }

        /**
         * Relies on saveNode filling in the DTO's node id, which becomes this node's key in
         * nodeIdMap. A child not yet visited would leave a null child id in its link row.
         */
        @Override
        public void visit(ClassificationNode node, int level) {
            // children are visited first, so their node ids are already known
            // first insert node
            ClassificationNodeDTO dto = new ClassificationNodeDTO();
            dto.setCode(node.getCode());
            dto.setDescription(node.getDescription());
            dto.setName(node.getName());
            dto.setIsLeaf(node.isLeaf() ? "Y" : "N");
            dto.setDate(schemeDate);
            dto.setSchemeId(schemeId);

            try {
                schemeDAO.saveNode(dto);
            } catch (SQLException ex) {
                // SQLException cannot pass through the visitor method, so it is rethrown unchecked
                // as IllegalStateException. That exception passes through save's SQLException
                // handler without being wrapped.
                throw new IllegalStateException("Failed to save classification node to database", ex);
            }
            nodeIdMap.put(node, dto.getNodeId());
            // now insert all link data
            for (ClassificationNode child : node.getChildren()) {
                ClassificationHierarchyDTO hdto = new ClassificationHierarchyDTO();
                hdto.setChildId(nodeIdMap.get(child));
                hdto.setParentId(dto.getNodeId());
                hdto.setSchemeId(schemeId);
                // The weight is read from the parent for this child, so it belongs to the link,
                // not to the node.
                hdto.setWeight(node.getWeight(child));
                hdto.setDate(schemeDate);
                hierarchyDTOs.add(hdto);
            }
        }
    }

    /**
     * Clears any links, nodes and levels already stored for this scheme and date, links first,
     * then upserts the occurrence row. Running this before the level and hierarchy inserts is what
     * makes saving a date again replace it.
     */
    private void insertIntoOccurrenceTable(Integer schemeId, String name, LocalDate date, Integer userId)
            throws SQLException {
        ClassificationSchemeOccurrenceDTO schemeOccurDTO = new ClassificationSchemeOccurrenceDTO();
        schemeOccurDTO.setClassificationSchemeId(schemeId);
        schemeOccurDTO.setClassificationSchemeDate(date);
        schemeOccurDTO.setLastModifiedByUser(userId);

        schemeDAO.deleteHierarchy(schemeOccurDTO);
        schemeDAO.deleteNodes(schemeOccurDTO);
        schemeDAO.deleteLevels(schemeOccurDTO);
        // insert the new occurrence date
        schemeOccurDAO.saveOrUpdate(schemeOccurDTO);
    }

    /**
     * Writes one level row per index from 0 to getNumberOfLevels() - 1, each with its name, so a
     * scheme with three levels yields rows 0, 1 and 2. On reading, the first stored entry is
     * dropped as the root level.
     */
    private void insertIntoLevelTable(Integer schemeId, ClassificationScheme scheme) throws SQLException {
        List<ClassificationSchemeLevelDTO> levelDTOs = new ArrayList<ClassificationSchemeLevelDTO>(
                scheme.getNumberOfLevels());
        for (int i = 0; i < scheme.getNumberOfLevels(); i++) {
            ClassificationSchemeLevelDTO dto = new ClassificationSchemeLevelDTO();
            dto.setClassificationSchemeId(schemeId);
            dto.setClassificationSchemeDate(scheme.getDate());
            dto.setLevel(i);
            dto.setLevelName(scheme.getLevelName(i));
            levelDTOs.add(dto);
        }
        schemeDAO.saveLevels(levelDTOs);
    }

    /**
     * Delegates to AuthorizationUtils with the user and groups from the credentials. A denial is
     * logged only when a DTO exists. The primitive result is boxed, so the returned Boolean is
     * never null.
     */
    public Boolean canRead(ClassificationSchemeDTO dto, IUserCredentials credentials) {
        boolean userCanRead = AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups());
        if (!userCanRead && dto != null) {
            LOG.debug(String.format("User %s can't read classification scheme %s.", credentials.getUsername(), dto.getName()));
        }
        return userCanRead;
    }

    /**
     * Makes one findByName query per call, so callers that loop over names pay one query for each.
     */
    public Boolean canRead(String name, IUserCredentials credentials) {
        ClassificationSchemeDTO dto = getScheme(name);
        return canRead(dto, credentials);
    }

    private ClassificationSchemeDTO getScheme(String name) {
        try {
            return schemeDAO.findByName(name);
        } catch (SQLException e) {
            throw new DataException(String.format("Cannot access scheme data %s", name), e);
        }
    }

    /**
     * Package-private. It looks the scheme up by name before the DTO check.
     */
    void validateCanWriteScheme(String name, IUserCredentials credentials) {
        ClassificationSchemeDTO dto = getScheme(name);
        validateCanWriteScheme(dto, credentials);
    }

    /**
     * Throws PermissionViolationException for a WRITE action instead of returning a flag, so a
     * caller continues only when access is granted.
     */
    void validateCanWriteScheme(ClassificationSchemeDTO dto, IUserCredentials credentials) {
        if (!canWrite(dto, credentials)) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(),
                    PermissionViolationException.Action.WRITE, dto.getName());
        }
    }

    /**
     * Applies the same check as the private overload but logs denials under the requested name.
     */
    public Boolean canWrite(String name, IUserCredentials credentials) {
        ClassificationSchemeDTO dto = getScheme(name);
        Boolean canWrite = canWrite(dto, credentials);
        if (!canWrite) {
            LOG.debug(String.format("User %s can't write classification scheme %s", credentials.getUsername(), name));
        }
        return canWrite;
    }

    private Boolean canWrite(ClassificationSchemeDTO dto, IUserCredentials credentials) {
        return AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());
    }

    /**
     * Admin only. After the admin check it lists the names readable under the other user's
     * credentials, not the caller's.
     */
    @FilterNames
    public SortedSet<String> getNamesVisibleToUser(String wantedUser, IUserCredentials credentials) {
        validateUserIsAdmin(credentials);
        IUserCredentials userCredentials = userManager.getUserCredentials(wantedUser);
        return getNamesInternal(userCredentials);
    }

    private void validateUserIsAdmin(IUserCredentials credentials) {
        if (credentials.getUser().isAdmin() == false) {
            throw PermissionViolationException.adminOnlyAction(credentials.getUsername());
        }
    }

    /**
     * Checks that the group exists before the admin check, so a non-admin asking about a missing
     * group gets the argument error. Read access is judged for the group itself via groupCanRead,
     * not for any user.
     */
    @FilterNames
    public SortedSet<String> getNamesVisibleToGroup(String groupName, IUserCredentials credentials) {
        LOG.debug("getVisibleToGroup");
        Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
        validateUserIsAdmin(credentials);
        SortedSet<String> names = Sets.newTreeSet();
        try {
            Set<ClassificationSchemeDTO> dtos = schemeDAO.findAllByTagAndOwnerDynamic(null, null);
            for (ClassificationSchemeDTO dto : dtos) {
                if (AuthorizationUtils.groupCanRead(dto, groupName)) {
                    names.add(dto.getName());
                }
            }
            return names;
        } catch (SQLException ex) {
            throw new DataException("Error getting classificationscheme names", ex);
        }
    }

    /**
     * Not restricted to admins. It keeps the schemes GroupsHelper assigns to the group, then drops
     * those the caller cannot read, so the result never exceeds the caller's own view. A null tag
     * applies no tag filter.
     */
    @FilterNames
    public SortedSet<String> getNamesByTagAndGroup(String groupName, Tag tag, IUserCredentials credentials) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
        Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");

        String tagName = (tag != null) ? tag.getName() : null;
        Set<ClassificationSchemeDTO> dtos;
        try {
            dtos = schemeDAO.findAllByTagAndOwnerDynamic(tagName, null);
        } catch (SQLException e) {
            throw new DataException("Error while getting classification schemes by tag", e);
        }

        Set<ClassificationSchemeDTO> dtosForGroup = GroupsHelper.getDtosThatBelongToGroup(groupName, dtos);
        SortedSet<String> names = Sets.newTreeSet();
        for (ClassificationSchemeDTO dto : dtosForGroup) {
            if (canRead(dto, credentials)) {
                names.add(dto.getName());
            }
        }
        return names;
    }

    /**
     * The tag and the owner may each be null. The returned Set is a sorted TreeSet produced by
     * filterNames.
     */
    @FilterNames
    public Set<String> getNamesByTagAndOwner(Tag tag, String ownerUsername, IUserCredentials credentials) {
        Set<ClassificationSchemeDTO> allByTagAndOwner = Sets.newHashSet();
        try {
            allByTagAndOwner = schemeDAO.findAllByTagAndOwnerDynamic(
                    (tag != null) ? tag.getName() : null, ownerUsername);
        } catch (SQLException ex) {
            throw new DataException("Error getting names " + ex);
        }

        return filterNames(allByTagAndOwner, credentials);
    }

    /**
     * Lists the names of schemes owned by the given user, keeping only those the caller can read.
     */
    protected Set<String> getNamesForOwner(String ownerUsername, IUserCredentials credentials) {
        try {
            List<ClassificationSchemeDTO> allByOwner = schemeDAO.findAllByOwner(ownerUsername);
            return filterNames(allByOwner, credentials);
        } catch (SQLException ex) {
            throw new DataException("Error getting names for owner " + ownerUsername, ex);
        }
    }

    /**
     * Unlike the public filterNames(Set), this one checks read access for each DTO and returns
     * only the names, sorted.
     */
    private SortedSet<String> filterNames(Collection<ClassificationSchemeDTO> dtos, IUserCredentials credentials) {
        SortedSet<String> names = Sets.newTreeSet();
        for (ClassificationSchemeDTO dto : dtos) {
            if (canRead(dto, credentials)) {
                names.add(dto.getName());
            }
        }
        return names;
    }

    /**
     * Keeps the readable DTOs themselves, in input order.
     */
    private List<ClassificationSchemeDTO> filter(List<ClassificationSchemeDTO> dtos, IUserCredentials credentials) {
        List<ClassificationSchemeDTO> canRead = Lists.newArrayList();
        for (ClassificationSchemeDTO dto : dtos) {
            if (canRead(dto, credentials)) {
                canRead.add(dto);
            }
        }
        return canRead;
    }

    /**
     * Applies no permission filter and returns the DAO's DTOs for the name and date range as they
     * come.
     */
    public List<ClassificationSchemeDTO> findAllDynamic(String classificationName, LocalDate startDate,
            LocalDate endDate) {
        try {
            return schemeDAO.findAllDynamic(classificationName, startDate, endDate);
        } catch (SQLException ex) {
            throw new DataException("Error getting names: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the earliest and latest occurrence dates within the bounds, or an empty set when the
     * caller cannot read the scheme or no dates exist. Because the result is a set, a scheme with
     * one date in range gives one element: mindate and maxdate on the same day yield size 1.
     */
    public SortedSet<LocalDate> getClassificationDateRange(String name, LocalDate minDate, LocalDate maxDate,
            IUserCredentials userCredentials) {
        ClassificationSchemeDTO dto = getScheme(name);
        SortedSet<LocalDate> dateRange = Sets.newTreeSet();
        if (canRead(dto, userCredentials)) {
            try {
                Map<String, LocalDate> dateRangeMap = schemeOccurDAO.getDateRange(name, minDate, maxDate);
                if (!dateRangeMap.isEmpty()) {
                    dateRange.add(dateRangeMap.get("mindate"));
                    dateRange.add(dateRangeMap.get("maxdate"));
                }
            } catch (SQLException e) {
                throw new DataException("Error while trying to get date range for classification: " + name, e);
            }
        }
        return dateRange;
    }

    /**
     * Returns null both for a missing name and for an unreadable scheme. A null DTO gives null
     * whatever canRead decides, because the builder returns null for it.
     */
    public ClassificationSchemeEntity getClassificationSchemeEntity(String name, IUserCredentials credentials) {
        LOG.debug("get classification entoty - " + name);
        ClassificationSchemeDTO dto = getClassificationScheme(name);
        if (!canRead(dto, credentials)) {
            return null;
        }
        return buildClassificationSchemeEntityFromDTO(dto, credentials);
    }

    /**
     * Intersects the names carrying the tag with the names active in the range that the caller can
     * read. Example: tagged {A, B, C} and active, readable {B, C, D} give {B, C}. The intersection
     * view is copied into a new TreeSet.
     */
    @FilterNames
    public SortedSet<String> getActiveNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate,
            IUserCredentials credentials) {
        try {
            SortedSet<String> namesByTag = schemeTagManager.getNamesByTag(tag.getName());
            Set<String> canRead = getNames(startDate, endDate, credentials);
            Set<String> names = Sets.intersection(namesByTag, canRead);
            return Sets.newTreeSet(names);
        } catch (SQLException e) {
            LOG.debug(String.format(
                    "SQLException on getActiveNamesForTag for parameters: tag: %s, start date: %s and end date: %s",
                    tag,
                    startDate, endDate));
            throw new DataException("Error retrieving active classification scheme names.", e);
        }
    }

    /**
     * A scheme counts as active when findAllDynamic returns it for the date range; each one is
     * then checked for read access.
     */
    private Set<String> getNames(LocalDate startDate, LocalDate endDate, IUserCredentials credentials)
            throws SQLException {
        List<ClassificationSchemeDTO> activeDtos = schemeDAO.findAllDynamic(null, startDate, endDate);
        Set<String> canRead = filterNames(activeDtos, credentials);
        return canRead;
    }

    /**
     * Same lookup as getScheme, with its own error message.
     */
    private ClassificationSchemeDTO getClassificationScheme(String name) {
        try {
            return schemeDAO.findByName(name);
        } catch (SQLException e) {
            throw new DataException("Error retrieving classification " + name, e);
        }
    }

    /**
     * A null DTO gives null. Tags come through getTagsForName, which repeats the read check and a
     * name lookup for each entity.
     */
    private ClassificationSchemeEntity buildClassificationSchemeEntityFromDTO(ClassificationSchemeDTO dto,
            IUserCredentials credentials) {
        ClassificationSchemeEntity entity = null;
        if (dto != null) {
            Set<Tag> tags = getTagsForName(dto.getName(), credentials);
            entity = new ClassificationSchemeEntity(dto.getName(), dto.getDescription(), tags);
        }
        return entity;
    }

    /**
     * Uses the prefetched tag map instead of a query per name, and records whether the caller may
     * also write the scheme.
     */
    private ClassificationSchemeViewSummary buildClassificationSchemeViewSummary(ClassificationSchemeDTO dto,
            Map<String, Set<Tag>> allTags,
            IUserCredentials credentials) {
        ClassificationSchemeViewSummary entity = null;
        if (dto != null) {
            Set<Tag> tags = allTags.get(dto.getName());
            boolean userCanWrite = AuthorizationUtils.userCanWrite(dto, credentials.getUser(),
                    credentials.getGroups());
            entity = new ClassificationSchemeViewSummary(dto.getName(), dto.getOwnerUsername(), dto.getGroupName(),
                    tags, userCanWrite);
        }
        return entity;
    }

    /**
     * Loads every scheme and filters it for read access in memory.
     */
    private List<ClassificationSchemeDTO> getDTOs(IUserCredentials credentials) {
        try {
            List<ClassificationSchemeDTO> dtos = schemeDAO.findAll();
            return filter(dtos, credentials);
        } catch (SQLException e) {
            throw new DataException("Error retrieving classification schemes ", e);
        }
    }

    /**
     * An empty name set skips the DAO call and yields an empty list.
     */
    private List<ClassificationSchemeDTO> getDTOs(Set<String> names, IUserCredentials credentials) {
        try {
            List<ClassificationSchemeDTO> dtos = Lists.newArrayList();
            if (!names.isEmpty()) {
                dtos.addAll(schemeDAO.findByNames(names));
            }
            return filter(dtos, credentials);
        } catch (SQLException e) {
            throw new DataException("Error retrieving classification schemes ", e);
        }
    }

    /**
     * Returns one entity for each scheme the caller can read.
     */
    public Set<ClassificationSchemeEntity> getEntities(IUserCredentials credentials) {
        List<ClassificationSchemeDTO> dtos = getDTOs(credentials);
        return convertToEntities(dtos, credentials);
    }

    /**
     * Returns one summary for each scheme the caller can read, each with its owner, group, tags
     * and the caller's write flag.
     */
    public Set<ClassificationSchemeViewSummary> getClassificationSchemeViewSummaries(IUserCredentials credentials) {
        List<ClassificationSchemeDTO> dtos = getDTOs(credentials);
        return convertToViewSummaries(dtos, credentials);

    }

    /**
     * The result is a HashSet, so entities that are equal under ClassificationSchemeEntity's
     * equals collapse into one.
     */
    private Set<ClassificationSchemeEntity> convertToEntities(List<ClassificationSchemeDTO> dtos,
            IUserCredentials credentials) {
        Set<ClassificationSchemeEntity> entities = Sets.newHashSet();
        for (ClassificationSchemeDTO dto : dtos) {
            ClassificationSchemeEntity entity = buildClassificationSchemeEntityFromDTO(dto, credentials);
            entities.add(entity);
        }
        return entities;
    }

    private Set<ClassificationSchemeViewSummary> convertToViewSummaries(List<ClassificationSchemeDTO> dtos,
            IUserCredentials credentials) {
        Set<ClassificationSchemeViewSummary> classificationSchemeViewSummaries = Sets.newHashSet();
        Set<String> classificationSchemeNames = dtos.stream().map(dto -> dto.getName()).collect(Collectors.toSet());
        //Get all tags for the names provided. This will prevent us from querying once for each classification to get each tag.
        Map<String, Set<Tag>> allTags = schemeTagManager.findAllTagsPresentByNameList(classificationSchemeNames);
        for (ClassificationSchemeDTO dto : dtos) {
            ClassificationSchemeViewSummary entity = buildClassificationSchemeViewSummary(dto, allTags, credentials);
            classificationSchemeViewSummaries.add(entity);
        }
        return classificationSchemeViewSummaries;
    }

    /**
     * Builds each authorized entity from its DTO and collects them in a HashSet, so equal entries
     * collapse into one.
     */
    private Set<AuthorizedEntity<ClassificationSchemeEntity>> convertToAuthorizedEntities(
            List<ClassificationSchemeDTO> dtos,
            IUserCredentials credentials) {
        Set<AuthorizedEntity<ClassificationSchemeEntity>> entities = Sets.newHashSet();
        for (ClassificationSchemeDTO dto : dtos) {
            AuthorizedEntity<ClassificationSchemeEntity> entity = buildClassificationSchemeAuthorizedEntityFromDTO(dto,
                    credentials);
            entities.add(entity);
        }
        return entities;
    }

    /**
     * A null tag returns all readable entities; otherwise the readable names carrying the tag are
     * loaded.
     */
    public Set<ClassificationSchemeEntity> getEntities(Tag tag, IUserCredentials credentials) {
        if (tag == null) {
            return getEntities(credentials);
        }
        SortedSet<String> names = getNamesForTag(tag, credentials);
        return getEntities(names, credentials);
    }

    /**
     * Given names, it narrows them to those that also carry the tag, when a tag is given, and
     * loads them. With no names it falls back to the tag-only lookup. Example: names {A, B} and
     * tag names {B, C} load only B. getDTOs checks read access again on the final names.
     */
    public Set<ClassificationSchemeEntity> getEntities(Tag tag, Set<String> names, IUserCredentials credentials) {
        if (names != null && !names.isEmpty()) {
            Set<String> namesToSearch = names;
            if (tag != null) {
                SortedSet<String> namesForTag = getNamesForTag(tag, credentials);
                namesToSearch = Sets.intersection(namesForTag, namesToSearch);
            }
            return getEntities(namesToSearch, credentials);
        } else {
            return getEntities(tag, credentials);
        }
    }

    /**
     * Loads the DTOs for the names with read filtering, then converts them to entities.
     */
    private Set<ClassificationSchemeEntity> getEntities(Set<String> names, IUserCredentials credentials) {
        List<ClassificationSchemeDTO> dtos = getDTOs(names, credentials);
        return convertToEntities(dtos, credentials);
    }

    /**
     * Returns the readable names of schemes active in the range, sorted; a SQLException is logged
     * with the dates and wrapped.
     */
    @FilterNames
    public SortedSet<String> getActiveNames(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        try {
            return Sets.newTreeSet(getNames(startDate, endDate, credentials));
        } catch (SQLException e) {
            LOG.debug(String.format("SQLException on getActiveNames for the given parameters: (%s, %s)", startDate,
                    endDate));
            throw new DataException("Error while retrieving Classification Scheme active names.", e);
        }
    }

    /**
     * Removes the names that carry the internal tag. Sets.difference is a live view, so it is
     * copied into a new TreeSet before returning. Example: {A, B} with B tagged internal gives
     * {A}.
     */
    @Override
    public SortedSet<String> filterNames(Set<String> names) {
        SortedSet<String> internalNames = schemeTagManager.getNamesByTag(Tag.RMM_INTERNAL.getName());
        Sets.SetView<String> difference = Sets.difference(names, internalNames);
        return Sets.newTreeSet(difference);
    }

    // Authorized entities
    public AuthorizedEntity<ClassificationSchemeEntity> getClassificationSchemeAuthorizedEntity(String name,
            IUserCredentials credentials) {
        // Follows the same null rules as getClassificationSchemeEntity, but the result also
        // carries the stored access model.
        LOG.debug("get classification entoty - " + name);
        ClassificationSchemeDTO dto = getClassificationScheme(name);
        if (!canRead(dto, credentials)) {
            return null;
        }
        return buildClassificationSchemeAuthorizedEntityFromDTO(dto, credentials);
    }

    /**
     * PermissionType.valueOf throws IllegalArgumentException when the stored permission type name
     * matches no constant, and NullPointerException when the name is null.
     */
    private AuthorizedEntity<ClassificationSchemeEntity> buildClassificationSchemeAuthorizedEntityFromDTO(
            ClassificationSchemeDTO dto,
            IUserCredentials credentials) {
        ClassificationSchemeEntity entity = buildClassificationSchemeEntityFromDTO(dto, credentials);
        if (entity == null) {
            return null;
        }
        AccessModel accessModel = new AccessModel(dto.getOwnerUsername(), dto.getGroupName(),
                PermissionType.valueOf(dto.getPermissionTypeName()));
        return new AuthorizedEntity<ClassificationSchemeEntity>(entity, accessModel);
    }

    /**
     * Mirrors getEntities(Tag, Set, credentials), but each result carries its stored access model.
     */
    public Set<AuthorizedEntity<ClassificationSchemeEntity>> getAuthorizedEntities(Tag tag, Set<String> names,
            IUserCredentials credentials) {
        if (names != null && !names.isEmpty()) {
            Set<String> namesToSearch = names;
            if (tag != null) {
                SortedSet<String> namesForTag = getNamesForTag(tag, credentials);
                namesToSearch = Sets.intersection(namesForTag, namesToSearch);
            }
            return getAuthorizedEntities(namesToSearch, credentials);
        } else {
            return getAuthorizedEntities(tag, credentials);
        }
    }

    /**
     * A null tag returns all readable schemes; otherwise only the readable names carrying the tag
     * are loaded.
     */
    public Set<AuthorizedEntity<ClassificationSchemeEntity>> getAuthorizedEntities(Tag tag,
            IUserCredentials credentials) {
        if (tag == null) {
            return getAuthorizedEntities(credentials);
        }
        SortedSet<String> names = getNamesForTag(tag, credentials);
        return getAuthorizedEntities(names, credentials);
    }

    /**
     * An empty name set yields an empty result without querying.
     */
    private Set<AuthorizedEntity<ClassificationSchemeEntity>> getAuthorizedEntities(Set<String> names,
            IUserCredentials credentials) {
        List<ClassificationSchemeDTO> dtos = getDTOs(names, credentials);
        return convertToAuthorizedEntities(dtos, credentials);
    }

    /**
     * Loads all schemes, keeps the readable ones and wraps each with its access model.
     */
    private Set<AuthorizedEntity<ClassificationSchemeEntity>> getAuthorizedEntities(IUserCredentials credentials) {
        List<ClassificationSchemeDTO> dtos = getDTOs(credentials);
        return convertToAuthorizedEntities(dtos, credentials);
    }
}
