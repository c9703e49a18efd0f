/*
 * Puts an IModelObjectCache in front of another IDataControllerClassification: whole
 * classifications and the classification entity are read through the cache, and every other call
 * goes straight to the wrapped controller. Each cached read gives the cache a key, a closure that
 * loads the value from the delegate on a miss, a closure that loads the authorized entity for the
 * name, and the current user's credentials. Those credentials come from the delegate's context, so
 * setContext must have been called before any cached read. Saves, deletes and renames reach only
 * the delegate, and no method here tells the cache about a write.
 */
package com.teltavo.datacontroller.internal.cache.datacontroller;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveWithRestrictSetClosure;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerClassification;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.BucketizedClassificationInput;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationBuilderInput;
import com.teltavo.model.classification.CombinedClassificationInput;
import com.teltavo.model.classification.entity.ClassificationEntity;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.ClassificationViewSummary;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

public class CachingDataControllerClassification implements IDataControllerClassification
{
	/**
	 * Shared lookup store for classification values and entities; this class only reads through it
	 * and never removes entries.
	 */
	private final IModelObjectCache cache;
	/**
	 * Wrapped controller that answers every uncached call, supplies values on a cache miss and
	 * owns the context the credentials come from.
	 */
	private final IDataControllerClassification dc;



	/**
	 * Both collaborators are stored as given with no null check, so a null argument surfaces only
	 * on the first call that uses it.
	 */
	public CachingDataControllerClassification(IDataControllerClassification dc, IModelObjectCache cache) {
		this.dc = dc;
		this.cache = cache;
	}

	@Override
	public Classification getClassification(final Classification entityHeader)
	{
		// Fails fast with a NullPointerException naming the argument, before the header is used
		// both to build the key and to take the name for the entity closure.
		Preconditions.checkNotNull(entityHeader, "classification header");

		// The key is built from the whole header, and the miss closure hands that same header to
		// the delegate, while the entity closure gets only the header's name.
		return cache.getClassification(CacheKey.create(entityHeader),
				new RetrieveClosure<Classification>()
				{
					@Override
					public Classification retrieve()
					{
						return dc.getClassification(entityHeader);
					}
				},
				new RetrieveEntityClosure(entityHeader.getName()),
				getCredentials()

				);
	}

	@Override
	public Classification getClassification(Classification classification, @Nullable Set<Asset> restrictSet)
	{
		// Only the name and date of the header go on. With a null restrictSet the call ends in the
		// two-argument overload and its CacheKey.create(name, date) key.
		Preconditions.checkNotNull(classification, "classification header");
		return getClassification(classification.getName(), classification.getDate(), restrictSet);
	}

	@Override
	public Classification getClassification(final String name, final LocalDate date, @Nullable Set<Asset> restrictSet)
	{
		// A null restrictSet means no asset restriction, so the plain name-and-date path and its
		// key are used instead of the restricted one.
		if (restrictSet == null) {
			return getClassification(name, date);
		} else {
			// The closure takes the asset set as a parameter instead of capturing restrictSet, so
			// the delegate receives whatever set the cache passes when it calls retrieve.
			RetrieveWithRestrictSetClosure<Classification> closure = new RetrieveWithRestrictSetClosure<Classification>() {
				@Override
				public Classification retrieve(Set<Asset> restrictSet) {
					return dc.getClassification(name, date, restrictSet);
				}
			};
			// The key comes from createFromSomeAssets rather than create, and the asset set goes
			// to the cache as a separate argument, not through the key factory.
			return cache.getClassification(CacheKey.createFromSomeAssets(name, date), restrictSet, closure,
					new RetrieveEntityClosure(name), getCredentials());

		}
	}

	@Override
	public Classification getClassification(final String name, final LocalDate date)
	{
		// Key from name and date; on a miss the closure asks the delegate for the same name and
		// date.
		return cache.getClassification(CacheKey.create(name, date),
				new RetrieveClosure<Classification>()
				{
					@Override
					public Classification retrieve()
					{
						return dc.getClassification(name, date);
					}
				},
				new RetrieveEntityClosure(name),
				getCredentials()
				);
	}

	/**
	 * Dates, headers, names and tags are not cached; each call goes to the delegate every time.
	 */
	@Override
	public SortedSet<LocalDate> getClassificationDates(String name, LocalDate startDate, LocalDate endDate)
	{
		return dc.getClassificationDates(name, startDate, endDate);
	}

	@Override
	public SortedSet<Classification> getClassificationHeaders(String name, LocalDate startDate, LocalDate endDate)
	{
		return dc.getClassificationHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<Classification> getClassificationHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate)
	{
		return dc.getClassificationHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getClassificationNames()
	{
		return dc.getClassificationNames();
	}

	@Override
	public SortedSet<String> getActiveClassificationNames(LocalDate startDate, LocalDate endDate)
	{
		return dc.getActiveClassificationNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getClassificationNamesForTag(Tag tag)
	{
		return dc.getClassificationNamesForTag(tag);
	}

	/**
	 * Retrieves the names of the classifications with a specific tag that are active in a date range.
	 * @param tag
	 * @param startDate
	 * @param endDate
	 * @return Active classification names for tag and date range
	 */
	@Override
	public SortedSet<String> getActiveClassificationNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate)
	{
		return dc.getActiveClassificationNamesForTag(tag, startDate, endDate);
	}

	@Override
	public Set<Tag> getTagsForClassificationName(String name)
	{
		return dc.getTagsForClassificationName(name);
	}

	@Override
	public BucketizedClassificationInput getBucketizedClassificationInput(String name)
	{
		return dc.getBucketizedClassificationInput(name);
	}

	@Override
	public CombinedClassificationInput getCombinedClassificationInput(String name)
	{
		return dc.getCombinedClassificationInput(name);
	}

	@Override
	public ClassificationBuilderInput getClassificationBuilderInput(String name)
	{
		return dc.getClassificationBuilderInput(name);
	}

	/**
	 * Writes pass straight to the delegate and the cache is not called, so entries already stored
	 * under the same key are left as they were.
	 */
	@Override
	public void saveClassification(Classification entity)
	{
		dc.saveClassification(entity);
	}

	@Override
	public void saveClassificationSet(Set<? extends Classification> entities)
	{
		dc.saveClassificationSet(entities);
	}

	@Override
	public void saveBucketizedClassificationInput(BucketizedClassificationInput input)
	{
		dc.saveBucketizedClassificationInput(input);
	}

	@Override
	public void saveCombinedClassificationInput(CombinedClassificationInput input)
	{
		dc.saveCombinedClassificationInput(input);
	}

	@Override
	public void saveClassificationBuilderInput(ClassificationBuilderInput input)
	{
		dc.saveClassificationBuilderInput(input);
	}

	@Override
	public void deleteClassification(String name, LocalDate date)
	{
		dc.deleteClassification(name, date);
	}

	@Override
	public void deleteClassification(String name)
	{
		dc.deleteClassification(name);
	}

	@Override
	public void renameClassification(String oldName, String newName)
	{
		dc.renameClassification(oldName, newName);
	}

	@Override
	public void createClassificationEntity(ClassificationEntity classificationEntity)
	{
		dc.createClassificationEntity(classificationEntity);
	}

	@Override
	public void createClassificationEntity(ClassificationEntity classificationEntity, EncryptionType encryptionType)
	{
		dc.createClassificationEntity(classificationEntity, encryptionType);
	}

	@Override
	public void saveClassificationSet(Map<? extends Classification, AccessModel> classifications)
	{
		dc.saveClassificationSet(classifications);
	}

	@Override
	public AccessModel getClassificationAccessModel(String classificationName)
	{
		return dc.getClassificationAccessModel(classificationName);
	}

	@Override
	public void saveClassificationAccessModel(String classificationName, AccessModel accessModel)
	{
		dc.saveClassificationAccessModel(classificationName, accessModel);
	}

	@Override
	public void saveClassification(Classification classification, AccessModel accessModel)
	{
		dc.saveClassification(classification, accessModel);
	}

	@Override
	public void createClassificationEntity(ClassificationEntity entity, AccessModel accessModel)
	{
		dc.createClassificationEntity(entity, accessModel);
	}

	@Override
	public SortedSet<String> getClassificationsVisibleToUser(String userName)
	{
		return dc.getClassificationsVisibleToUser(userName);
	}

	@Override
	public SortedSet<String> getClassificationsVisibleToGroup(String groupName)
	{
		return dc.getClassificationsVisibleToGroup(groupName);
	}

	@Override
	public SortedSet<String> getClassificationNamesByTagAndGroup(String groupName, Tag tag)
	{
		return dc.getClassificationNamesByTagAndGroup(groupName, tag);
	}

	@Override
	public Map<String, AccessModel> getAccessModelForAllClassifications()
	{
		return dc.getAccessModelForAllClassifications();
	}

	@Override
	public Set<String> getClassificationNamesByTagAndOwner(Tag tag, String ownerUsername)
	{
		return dc.getClassificationNamesByTagAndOwner(tag, ownerUsername);
	}

	/**
	 * The wrapper holds no context of its own; the delegate's context is the one getCredentials
	 * reads for every cached lookup.
	 */
	@Override
	public void setContext(IDataControllerContext context)
	{
		dc.setContext(context);
	}

	@Override
	public IDataControllerContext getContext()
	{
		return dc.getContext();
	}

	@Override
	public Boolean classificationExists(String name)
	{
		return dc.classificationExists(name);
	}

	@Override
	public Boolean userCanWriteClassificationAccessModel(String name)
	{
		return dc.userCanWriteClassificationAccessModel(name);
	}

	@Override
	public Boolean userCanWriteClassification(String name)
	{
		return dc.userCanWriteClassification(name);
	}

	@Override
	public Boolean userCanReadClassification(String classif)
	{
		return dc.userCanReadClassification(classif);
	}

	@Override
	public SortedSet<LocalDate> getClassificationDateRange(String name, LocalDate minDate, LocalDate maxDate)
	{
		return dc.getClassificationDateRange(name, minDate, maxDate);
	}

	@Override
	public ClassificationEntity getClassificationEntity(String name)
	{
		// Only a name key and the entity closure are given, with no separate value closure; the
		// cache returns a ClassificationEntity while the closure yields the delegate's
		// AuthorizedEntity.
		return cache.getClassificationEntity(CacheKey.create(name),
				new RetrieveEntityClosure(name),
				getCredentials()
				);
	}

	@Override
	public Set<ClassificationEntity> getClassificationEntities(Tag tag, Set<String> names) {
		return dc.getClassificationEntities(tag, names);
	}

	@Override
	public Set<ClassificationEntity> getActiveClassificationEntities(Tag tag, LocalDate startDate, LocalDate endDate) {
		return dc.getActiveClassificationEntities(tag, startDate, endDate);
	}

	@Override
	public void updateClassificationEntity(ClassificationEntity entity)
	{
		dc.updateClassificationEntity(entity);
	}

	@Override
	public AuthorizedEntity<ClassificationEntity> getClassificationAuthorizedEntity(String name)
	{
		// This direct call is uncached, even though the same delegate method backs
		// RetrieveEntityClosure on the cached paths.
		return dc.getClassificationAuthorizedEntity(name);
	}

	@Override
	public Set<AuthorizedEntity<ClassificationEntity>> getClassificationAuthorizedEntities(Tag tag, Set<String> names)
	{
		return dc.getClassificationAuthorizedEntities(tag, names);
	}

	/**
	 * Non-static so retrieve can reach the enclosing dc. It holds a name fixed at construction, so
	 * loading the authorized entity waits until the cache calls retrieve.
	 */
	private class RetrieveEntityClosure implements RetrieveClosure<AuthorizedEntity<ClassificationEntity>>
	{
		private final String name;

		public RetrieveEntityClosure(String name) {
			this.name = name;
		}

		@Override
		public AuthorizedEntity<ClassificationEntity> retrieve() {
			return dc.getClassificationAuthorizedEntity(name);
		}

	}

	/**
	 * Credentials are fetched on each call, not stored, so a context set later through setContext
	 * applies to the next cached lookup; a null context makes this throw a NullPointerException.
	 */
	private IUserCredentials getCredentials() {
		return getContext().getUserCredentials();
	}

	@Override
	public Set<ClassificationViewSummary> getClassificationViewSummaries() {
		// View summaries go uncached to the delegate, like the other listing queries.
		return dc.getClassificationViewSummaries();
	}

}
