/*
 * Exposes classification-scheme operations by checking arguments and forwarding each call to one
 * of two injected managers. ClassificationSchemeManager handles scheme data, names, dates, tags
 * and entities, and AccessModelManager handles access models. Nearly every call reads the caller's
 * IUserCredentials from getContext() at call time and passes them on, so the object keeps no
 * per-user state beyond the two managers. The combined operations save the scheme or entity
 * through the scheme manager first, then store its access model keyed by scheme name. Single dated
 * reads request ResultType.FULL, while the set reads request ResultType.HEADER.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.AccessModelManager;
import com.teltavo.datacontroller.internal.manager.ClassificationSchemeManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerClassificationScheme;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.view.ClassificationSchemeViewSummary;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

@Transactional
public class DataControllerClassificationScheme extends AbstractDataController
                                                implements IDataControllerClassificationScheme
{
	/**
	 * Shared null-check message for both delete overloads, so a null name fails with the same
	 * NullPointerException text in either one.
	 */
	private static final String NAME_PARAM = "name";

	/**
	 * Filled by field injection; an instance built with new outside the injector would leave this
	 * null.
	 */
	@Inject
	private ClassificationSchemeManager classificationSchemeManager;
	/**
	 * Used alone for access-model reads and writes, and after the scheme manager in the combined
	 * saves.
	 */
	@Inject
	private AccessModelManager accessModelManager;

	@Override
	public ClassificationScheme getClassificationScheme(ClassificationScheme classificationSchemeHeader)
	{
		// Fails fast with a NullPointerException naming the argument, before any manager call is
		// made.
		Preconditions.checkNotNull(classificationSchemeHeader, "classificationSchemeHeader");
		return classificationSchemeManager.getFromHeader(classificationSchemeHeader, getContext().getUserCredentials());
	}

	@Override
	public ClassificationScheme getClassificationScheme(String name, LocalDate date)
	{
		// Both name and date are required here, whereas the header and date queries below accept
		// null name and dates and pass them on unchanged.
		Preconditions.checkNotNull(name, "name");
		Preconditions.checkNotNull(date, "date");
		return classificationSchemeManager.get(name, date, ResultType.FULL, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<LocalDate> getClassificationSchemeDates(@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate)
	{
		// A null name, start or end is forwarded as-is; what each null means is left to the
		// manager.
		return classificationSchemeManager.getDatesPresent(name, startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<ClassificationScheme> getClassificationSchemeHeaders(@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate)
	{
		// Same credentials-based set query as the tag variant below, but with HEADER rather than
		// the FULL used by the single dated lookup.
		return classificationSchemeManager.getSet(name, startDate, endDate, ResultType.HEADER, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<ClassificationScheme> getClassificationSchemeHeadersForTag(Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate)
	{
		Preconditions.checkNotNull(tag, "tag");
		// Only the tag is required; either date may be null.
		return classificationSchemeManager.getSetForTag(tag, startDate, endDate, ResultType.HEADER, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getClassificationSchemeNames()
	{
		return classificationSchemeManager.getNames(getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getClassificationSchemeNamesForTag(Tag tag)
	{
		Preconditions.checkNotNull(tag, "tag");
		// The tag is required here but not in getClassificationSchemeNamesByTagAndGroup further
		// down.
		return classificationSchemeManager.getNamesForTag(tag, getContext().getUserCredentials());
	}

	@Override
	public Set<Tag> getTagsForClassificationSchemeName(String name)
	{
		Preconditions.checkNotNull(name, "name");
		return classificationSchemeManager.getTagsForName(name, getContext().getUserCredentials());
	}

	@Override
	public void saveClassificationScheme(ClassificationScheme entity)
	{
		// These checks carry no message, so a null argument fails with a bare
		// NullPointerException.
		Preconditions.checkNotNull(entity);
		classificationSchemeManager.save(entity, getContext().getUserCredentials());
	}

	@Override
	public void saveClassificationSchemeSet(Set<? extends ClassificationScheme> entities)
	{
		Preconditions.checkNotNull(entities);
		classificationSchemeManager.saveSet(entities, getContext().getUserCredentials());
	}

	@Override
	public void deleteClassificationScheme(String name, LocalDate date)
	{
		// Targets one dated version; the one-argument overload below passes a null date instead.
		Preconditions.checkNotNull(name, NAME_PARAM);
		Preconditions.checkNotNull(date, "date");
		classificationSchemeManager.delete(name, date, getContext().getUserCredentials());
	}

	@Override
	public void deleteClassificationScheme(String name)
	{
		Preconditions.checkNotNull(name, NAME_PARAM);
		// Rejects an empty name with IllegalArgumentException before a null date is passed on; for
		// example "" fails here, while "X" reaches delete("X", null, credentials).
		Preconditions.checkArgument(! "".equals(name));
		classificationSchemeManager.delete(name, null, getContext().getUserCredentials());
	}

	@Override
	public void renameClassificationScheme(String oldName, String newName)
	{
		Preconditions.checkNotNull(oldName, "oldName");
		Preconditions.checkNotNull(newName, "newName");
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public boolean classificationSchemeExists(String name)
	{
		Preconditions.checkNotNull(name);
		// Unlike the other lookups, exists receives only the name and no user credentials.
		return classificationSchemeManager.exists(name);
	}

	@Override
	public void saveClassificationSchemeSet(Map<? extends ClassificationScheme, AccessModel> schemes)
	{
		Preconditions.checkNotNull(schemes);
		// Credentials are read once and shared by both manager calls, so both steps act for the
		// same user.
		IUserCredentials credentials = getContext().getUserCredentials();
		// The schemes, which are the map keys, are saved before any access model; if this save
		// throws, no access model is written.
		classificationSchemeManager.saveSet(schemes.keySet(), credentials);
		// Receives the whole map, so each scheme stays paired with its own AccessModel.
		accessModelManager.saveClassificationsSchemeAccessModel(schemes, credentials);
	}

	@Override
	public AccessModel getClassificationSchemeAccessModel(String schemeName)
	{
		Preconditions.checkNotNull(schemeName);
		return accessModelManager.getClassificationSchemeAccessModel(schemeName, getContext().getUserCredentials());
	}

	@Override
	public Boolean userCanWriteClassificationSchemeAccessModel(String name)
	{
		// The name is passed without a null check, and the boxed Boolean comes straight from the
		// manager.
		return accessModelManager.userCanEditClassificationSchemeAccessModel(name, getContext().getUserCredentials());
	}

	@Override
	public void saveClassificationScheme(ClassificationScheme scheme, AccessModel accessModel)
	{
		Preconditions.checkNotNull(scheme);
		Preconditions.checkNotNull(accessModel);
		IUserCredentials credentials = getContext().getUserCredentials();
		// Saves the scheme first, then stores the access model under scheme.getName(); a failure
		// in the first call skips the second.
		classificationSchemeManager.save(scheme, credentials);
		accessModelManager.saveClassificationSchemeAccessModel(scheme.getName(), accessModel, credentials);
	}

	@Override
    public void createClassificationSchemeEntity(ClassificationSchemeEntity entity)
	{
	    Preconditions.checkNotNull(entity);
        IUserCredentials credentials = getContext().getUserCredentials();
        // Creates the entity only; the overload below also stores an access model.
        classificationSchemeManager.createEntity(entity, credentials);
	}

	@Override
	public void createClassificationSchemeEntity(ClassificationSchemeEntity entity, AccessModel accessModel)
	{
		Preconditions.checkNotNull(entity);
		Preconditions.checkNotNull(accessModel);
		IUserCredentials credentials = getContext().getUserCredentials();
		// Same order as the combined scheme save: the entity is created, then the access model is
		// stored under entity.getName().
		classificationSchemeManager.createEntity(entity, credentials);
		accessModelManager.saveClassificationSchemeAccessModel(entity.getName(), accessModel, credentials);
	}

	@Override
	public void saveClassificationSchemeAccessModel(String name, AccessModel accessModel)
	{
		Preconditions.checkNotNull(name);
		Preconditions.checkNotNull(accessModel);
		IUserCredentials credentials = getContext().getUserCredentials();
		// Stores only the access model and leaves the scheme itself untouched; this method makes
		// no existence check.
		accessModelManager.saveClassificationSchemeAccessModel(name, accessModel, credentials);
	}

	@Override
	public SortedSet<String> getClassificationSchemesVisibleToUser(String userName)
	{
		Preconditions.checkNotNull(userName);
		// The target user is given by name, while the caller's own credentials travel separately
		// to the manager.
		return classificationSchemeManager.getNamesVisibleToUser(userName, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getClassificationSchemesVisibleToGroup(String groupName)
	{
		Preconditions.checkNotNull(groupName);
		return classificationSchemeManager.getNamesVisibleToGroup(groupName, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getClassificationSchemeNamesByTagAndGroup(String groupName, Tag tag)
	{
		// Strings.isNullOrEmpty turns both null and "" into an IllegalArgumentException with this
		// message; the tag is not checked.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
		return classificationSchemeManager.getNamesByTagAndGroup(groupName, tag, getContext().getUserCredentials());
	}

	@Override
	public Map<String, AccessModel> getAccessModelForAllClassificationSchemes()
	{
		IUserCredentials credentials = getContext().getUserCredentials();
		// The access-model lookup is limited to the names that the scheme manager returns for the
		// caller's credentials.
		SortedSet<String> names = classificationSchemeManager.getNames(credentials);
		return accessModelManager.getAllClassificationSchemesWithAccessModels(names, credentials);
	}

	@Override
	public Set<String> getClassificationSchemeNamesByTagAndOwner(Tag tag, String ownerUsername)
	{
		// Neither tag nor owner is checked; both reach the manager unchanged.
		return classificationSchemeManager.getNamesByTagAndOwner(tag, ownerUsername, getContext().getUserCredentials());
	}

	@Override
	public boolean userCanReadScheme(String schemeName)
	{
		// The scheme name is not checked and is forwarded with the caller's credentials.
		return classificationSchemeManager.canRead(schemeName, getContext().getUserCredentials());
	}

	@Override
	public Boolean userCanWriteClassificationScheme(String name)
	{
		return classificationSchemeManager.canWrite(name, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<LocalDate> getClassificationSchemeDateRange(String name, LocalDate minDate, LocalDate maxDate)
	{
		// checkArgument makes a null name fail with IllegalArgumentException rather than the
		// NullPointerException used elsewhere; minDate and maxDate are not checked.
		Preconditions.checkArgument(name != null, "ClassificationScheme name cannot be null.");
		return classificationSchemeManager.getClassificationDateRange(name, minDate, maxDate, getContext().getUserCredentials());
	}

	@Override
	public ClassificationSchemeEntity getClassificationSchemeEntity(String name)
	{
		Preconditions.checkNotNull(name);
		return classificationSchemeManager.getClassificationSchemeEntity(name, getContext().getUserCredentials());
	}

	@Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities()
	{
		// The cast selects the Tag overload; a bare null would match both the Tag and Set<String>
		// overloads and would not compile.
		return getClassificationSchemeEntities((Tag)null);
	}

	@Override
	public Set<ClassificationSchemeViewSummary> getClassificationSchemeViewSummaries()
	{
		return classificationSchemeManager.getClassificationSchemeViewSummaries(getContext().getUserCredentials());
	}

	@Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Set<String> names)
	{
		// Routes to the two-argument overload with no tag, so name filtering goes through one
		// manager call.
		return getClassificationSchemeEntities((Tag)null, names);
	}

	@Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Tag tag)
	{
		// A null tag, as passed by the no-argument overload, is forwarded as-is.
		return classificationSchemeManager.getEntities(tag, getContext().getUserCredentials());
	}

	@Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Tag tag, Set<String> names)
	{
		return classificationSchemeManager.getEntities(tag, names, getContext().getUserCredentials());
	}

	@Override
	public void updateClassificationSchemeEntity(ClassificationSchemeEntity entity)
	{
		Preconditions.checkNotNull(entity);
		IUserCredentials credentials = getContext().getUserCredentials();
		classificationSchemeManager.updateEntity(entity, credentials);
	}

	@Override
	public SortedSet<String> getActiveClassificationSchemeNames(LocalDate startDate, LocalDate endDate)
	{
		return classificationSchemeManager.getActiveNames(startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getActiveClassificationSchemeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate)
	{
		Preconditions.checkNotNull(tag);
		// The tag is required, while the date range is forwarded unchecked.
		return classificationSchemeManager.getActiveNamesForTag(tag, startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public AuthorizedEntity<ClassificationSchemeEntity> getClassificationSchemeAuthorizedEntity(String name)
	{
		Preconditions.checkNotNull(name);
		return classificationSchemeManager.getClassificationSchemeAuthorizedEntity(name, getContext().getUserCredentials());
	}

	@Override
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities()
	{
		// The cast again selects the Tag overload over the Set<String> one.
		return getClassificationSchemeAuthorizedEntities((Tag)null);
	}

	@Override
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Set<String> names)
	{
		// Delegates with no tag to the tag-and-names overload.
		return getClassificationSchemeAuthorizedEntities((Tag)null, names);

	}

	@Override
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag)
	{
		return classificationSchemeManager.getAuthorizedEntities(tag, getContext().getUserCredentials());
	}

	@Override
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag, Set<String> names)
	{
		return classificationSchemeManager.getAuthorizedEntities(tag, names, getContext().getUserCredentials());
	}

	@Override
	public ClassificationScheme getMergedClassificationScheme(String name, LocalDate startDate, LocalDate endDate)
	{
		// No argument is checked; name and both dates go to the manager as given.
		return classificationSchemeManager.getMergedClassificationScheme(name, startDate, endDate, getContext().getUserCredentials());
	}
}
