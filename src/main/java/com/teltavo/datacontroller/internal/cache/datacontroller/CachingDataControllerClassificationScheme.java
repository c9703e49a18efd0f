/*
 * Caches classification scheme reads for another IDataControllerClassificationScheme: the two ways
 * of fetching a full scheme and the scheme entity go through an IModelObjectCache, and all other
 * calls are forwarded unchanged to the wrapped controller. A cached read passes the cache a key, a
 * closure that fetches the scheme from the delegate when needed, a closure that fetches the
 * authorized scheme entity by name, and the user credentials from the delegate's context. A
 * context therefore has to be set before the first cached read. Writes reach only the delegate and
 * never touch the cache.
 */
package com.teltavo.datacontroller.internal.cache.datacontroller;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerClassificationScheme;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.view.ClassificationSchemeViewSummary;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public class CachingDataControllerClassificationScheme implements IDataControllerClassificationScheme
{
	/**
	 * Store consulted for full schemes and scheme entities; no method here evicts from it.
	 */
	private final IModelObjectCache cache;
	/**
	 * Delegate that serves every uncached method, provides values on a cache miss and keeps the
	 * context that supplies credentials.
	 */
	private final IDataControllerClassificationScheme dc;

	/**
	 * No null checks. A null cache fails only when a cached read runs, and a null dc fails on the
	 * first call of any kind.
	 */
	public CachingDataControllerClassificationScheme(IDataControllerClassificationScheme dc, IModelObjectCache cache) {
		this.dc = dc;
		this.cache = cache;
	}

	@Override
	public void setContext(IDataControllerContext context)
	{
		// The context lives only in the delegate; getCredentials reads it back through getContext
		// for every cached lookup.
		dc.setContext(context);
	}

	@Override
	public IDataControllerContext getContext()
	{
		return dc.getContext();
	}

	@Override
	public ClassificationScheme getClassificationScheme(final ClassificationScheme entityHeader)
	{
		// Checked first because the header feeds the key, the miss closure and the name for the
		// entity closure.
		Preconditions.checkNotNull(entityHeader, "classificationSchemeHeader");

		// Keyed on the whole header; on a miss the delegate is asked with that same header, and
		// the entity closure gets only its name.
		return cache.getClassificationScheme(CacheKey.create(entityHeader),
				new RetrieveClosure<ClassificationScheme>()
				{
					@Override
					public ClassificationScheme retrieve()
					{
						return dc.getClassificationScheme(entityHeader);
					}
				},
				new RetrieveEntityClosure(entityHeader.getName()),
				getCredentials()
		);
	}

	@Override
	public ClassificationScheme getClassificationScheme(final String name, final LocalDate date)
	{
		// Keyed on name and date only; a scheme reached through a header uses
		// CacheKey.create(entityHeader) instead, a different factory call.
		return cache.getClassificationScheme(CacheKey.create(name, date),
				new RetrieveClosure<ClassificationScheme>()
				{
					@Override
					public ClassificationScheme retrieve()
					{
						return dc.getClassificationScheme(name, date);
					}
				},
				new RetrieveEntityClosure(name),
				getCredentials()
				);
	}

	/**
	 * Dates, headers, names, tags and access models are read from the delegate every time, without
	 * the cache.
	 */
	@Override
	public SortedSet<LocalDate> getClassificationSchemeDates(String name, LocalDate startDate, LocalDate endDate)
	{
		return dc.getClassificationSchemeDates(name, startDate, endDate);
	}

	@Override
	public SortedSet<ClassificationScheme> getClassificationSchemeHeaders(String name, LocalDate startDate, LocalDate endDate)
	{
		return dc.getClassificationSchemeHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<ClassificationScheme> getClassificationSchemeHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate)
	{
		return dc.getClassificationSchemeHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getClassificationSchemeNames()
	{
		return dc.getClassificationSchemeNames();
	}

	@Override
	public SortedSet<String> getClassificationSchemeNamesForTag(Tag tag)
	{
		return dc.getClassificationSchemeNamesForTag(tag);
	}

	@Override
	public SortedSet<String> getActiveClassificationSchemeNames(LocalDate startDate, LocalDate endDate) {
		return dc.getActiveClassificationSchemeNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getActiveClassificationSchemeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate)
	{
		return dc.getActiveClassificationSchemeNamesForTag(tag, startDate, endDate);
	}

	@Override
	public Set<Tag> getTagsForClassificationSchemeName(String name)
	{
		return dc.getTagsForClassificationSchemeName(name);
	}

	/**
	 * Saves, renames and deletes go to the delegate only; entries already in the cache for the
	 * affected name or date are not touched here.
	 */
	@Override
	public void saveClassificationScheme(ClassificationScheme entity)
	{
		dc.saveClassificationScheme(entity);
	}

	@Override
	public void saveClassificationSchemeSet(Set<? extends ClassificationScheme> entities)
	{
		dc.saveClassificationSchemeSet(entities);
	}

	@Override
	public void renameClassificationScheme(String oldName, String newName)
	{
		dc.renameClassificationScheme(oldName, newName);
	}

	@Override
	public void deleteClassificationScheme(String name, LocalDate date)
	{
		dc.deleteClassificationScheme(name, date);
	}

	@Override
	public void deleteClassificationScheme(String name)
	{
		dc.deleteClassificationScheme(name);
	}

	@Override
	public boolean classificationSchemeExists(String name)
	{
		return dc.classificationSchemeExists(name);
	}

	@Override
	public void saveClassificationSchemeSet(Map<? extends ClassificationScheme, AccessModel> schemes)
	{
		dc.saveClassificationSchemeSet(schemes);
	}

	@Override
	public AccessModel getClassificationSchemeAccessModel(String schemeName)
	{
		return dc.getClassificationSchemeAccessModel(schemeName);
	}

	@Override
	public void saveClassificationScheme(ClassificationScheme classificationScheme, AccessModel accessModel)
	{
		dc.saveClassificationScheme(classificationScheme, accessModel);
	}

	@Override
	public void createClassificationSchemeEntity(ClassificationSchemeEntity entity, AccessModel accessModel)
	{
		dc.createClassificationSchemeEntity(entity, accessModel);
	}

	@Override
	public void saveClassificationSchemeAccessModel(String classificationSchemeName, AccessModel accessModel)
	{
		dc.saveClassificationSchemeAccessModel(classificationSchemeName, accessModel);
	}

	@Override
	public SortedSet<String> getClassificationSchemesVisibleToUser(String userName)
	{
		// Visibility by user or group and the ownership lookups are delegated on each call, with
		// no cached copy.
		return dc.getClassificationSchemesVisibleToUser(userName);
	}

	@Override
	public SortedSet<String> getClassificationSchemesVisibleToGroup(String groupName)
	{
		return dc.getClassificationSchemesVisibleToGroup(groupName);
	}

	@Override
	public SortedSet<String> getClassificationSchemeNamesByTagAndGroup(String groupName, Tag tag)
	{
		return dc.getClassificationSchemeNamesByTagAndGroup(groupName, tag);
	}

	@Override
	public Map<String, AccessModel> getAccessModelForAllClassificationSchemes()
	{
		return dc.getAccessModelForAllClassificationSchemes();
	}

	@Override
	public Set<String> getClassificationSchemeNamesByTagAndOwner(Tag tag, String ownerUsername)
	{
		return dc.getClassificationSchemeNamesByTagAndOwner(tag, ownerUsername);
	}

	/**
	 * Permission checks are evaluated by the delegate on each call; none of them consult the cache
	 * or the credentials used by cached reads.
	 */
	@Override
	public Boolean userCanWriteClassificationSchemeAccessModel(String name)
	{
		return dc.userCanWriteClassificationSchemeAccessModel(name);
	}

	@Override
	public Boolean userCanWriteClassificationScheme(String name)
	{
		return dc.userCanWriteClassificationScheme(name);
	}

	@Override
	public boolean userCanReadScheme(String schemeName)
	{
		return dc.userCanReadScheme(schemeName);
	}

	@Override
	public SortedSet<LocalDate> getClassificationSchemeDateRange(String name, LocalDate minDate, LocalDate maxDate)
	{
		return dc.getClassificationSchemeDateRange(name, minDate, maxDate);
	}

	@Override
	public ClassificationSchemeEntity getClassificationSchemeEntity(String name)
	{
		// Name-only key with the entity closure as the sole loader; the cache is asked for a
		// ClassificationSchemeEntity although the closure produces an AuthorizedEntity.
		return cache.getClassificationSchemeEntity(CacheKey.create(name),
				new RetrieveEntityClosure(name),
				getCredentials()
				);
	}

	@Override
	public void createClassificationSchemeEntity(ClassificationSchemeEntity entity)
	{
		dc.createClassificationSchemeEntity(entity);
	}

	/**
	 * None of the entity-set overloads (by names, by tag or by both) use the cache, even though
	 * single entities by name do.
	 */
	@Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities()
    {
		return dc.getClassificationSchemeEntities();
    }

    @Override
    public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Set<String> names) {
        return dc.getClassificationSchemeEntities(names);
    }

    @Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Tag tag)
    {
		return dc.getClassificationSchemeEntities(tag);
    }

    @Override
    public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Tag tag, Set<String> names) {
        return dc.getClassificationSchemeEntities(tag, names);
    }

    @Override
    public void updateClassificationSchemeEntity(ClassificationSchemeEntity entity)
    {
    	dc.updateClassificationSchemeEntity(entity);
    }

    @Override
    public AuthorizedEntity<ClassificationSchemeEntity> getClassificationSchemeAuthorizedEntity(String name)
    {
    	// Uncached here, though the same delegate call is what RetrieveEntityClosure runs for
    	// cached reads.
    	return dc.getClassificationSchemeAuthorizedEntity(name);
    }

    @Override
    public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities()
    {
        return dc.getClassificationSchemeAuthorizedEntities();
    }

    @Override
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Set<String> names) {
		return dc.getClassificationSchemeAuthorizedEntities(names);
	}

    @Override
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag)
    {
		return dc.getClassificationSchemeAuthorizedEntities(tag);
    }

    @Override
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag, Set<String> names) {
		return dc.getClassificationSchemeAuthorizedEntities(tag, names);
	}

    /**
     * Inner, non-static class so retrieve can call the enclosing dc; the name is fixed when it is
     * built, and the delegate is called only once the cache invokes retrieve.
     */
    private class RetrieveEntityClosure implements RetrieveClosure<AuthorizedEntity<ClassificationSchemeEntity>>
    {
		private final String name;

		public RetrieveEntityClosure (String name) {
			this.name = name;
		}

		@Override
		public AuthorizedEntity<ClassificationSchemeEntity> retrieve() {
			return dc.getClassificationSchemeAuthorizedEntity(name);
		}

    }

	/**
	 * Looks the credentials up on each cached read instead of keeping them, so the current context
	 * decides them; a null context throws a NullPointerException.
	 */
	private IUserCredentials getCredentials() {
		return getContext().getUserCredentials();
	}

	@Override
	public Set<ClassificationSchemeViewSummary> getClassificationSchemeViewSummaries() {
		// View summaries come from the delegate uncached.
		return dc.getClassificationSchemeViewSummaries();
	}

	/**
	 * The merged scheme for a date range comes straight from the delegate and is not stored in the
	 * cache.
	 */
	@Override
	public ClassificationScheme getMergedClassificationScheme(String name, LocalDate startDate, LocalDate endDate) {
		return dc.getMergedClassificationScheme(name, startDate, endDate);
	}

}
