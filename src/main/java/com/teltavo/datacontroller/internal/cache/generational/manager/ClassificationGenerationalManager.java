/*
 * Chooses where a classification's generation lives from its type, which is looked up by name in
 * ClassificationDAO. Bucketized, builder and combined classifications read a name-keyed generation
 * from ClassificationDAO. All others read a per-date generation from ClassificationOccurrenceDAO,
 * keyed by the key's date and the classification id. An unknown name gives null on read and does
 * nothing on increase, and an SQLException is rethrown inside a DataException.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dao.ClassificationDAO;
import com.teltavo.dataaccess.dao.ClassificationOccurrenceDAO;
import com.teltavo.dataaccess.dto.TinyClassificationDTO;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.classification.ClassificationType;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

public class ClassificationGenerationalManager implements IGenerationalManager {

	/**
	 * Only these three types keep an entity generation; reads for them ignore the key's date.
	 */
	private static final Set<ClassificationType> TYPES_THAT_HAVE_ENTITY_GENERATION = Sets.newHashSet(
			ClassificationType.BUCKETIZED,
			ClassificationType.BUILDER,
			ClassificationType.COMBINED);

	@Inject
	private ClassificationDAO dao;

	@Inject
	private ClassificationOccurrenceDAO instanceDao;

	@Override
	public IGeneration getGeneration(final CacheKey key) {
		try {
			final TinyClassificationDTO info = dao.findClassificationInfoByName(key.getName());
			if (info == null) {
				return null;
			}
			// The type comes from the stored type name, so a read costs two DAO calls: one for the
			// info and one for the generation.
			final ClassificationType type = ClassificationType.fromName(info.getClassificationTypeName());
			if (TYPES_THAT_HAVE_ENTITY_GENERATION.contains(type)) {
				return dao.findGeneration(key.getName());
			} else {
				final Pair<LocalDate, Integer> pair = Pair.of(key.getDate(), info.getClassificationId());
				return instanceDao.findGeneration(pair);
			}
		} catch (final SQLException e) {
			throw new DataException("Get generation value failed for key: " + key, e);
		}
	}

	@Override
	public void increaseGeneration(final CacheKey key, final IUserCredentials credentials) {
		try {
			final TinyClassificationDTO info = dao.findClassificationInfoByName(key.getName());
			if (info == null) {
				return;
			}
			final ClassificationType type = ClassificationType.fromName(info.getClassificationTypeName());
			if (TYPES_THAT_HAVE_ENTITY_GENERATION.contains(type)) {
				// For the three entity types, the name-keyed generation is increased first and
				// recorded under the username.
				dao.increaseGeneration(key.getName(), credentials.getUsername());
			}
			// The per-date instance generation is increased for every classification found,
			// whatever its type, and recorded under the numeric id. Entity types therefore bump
			// both generations.
			final Pair<LocalDate, Integer> pair = Pair.of(key.getDate(), info.getClassificationId());
			instanceDao.increaseGeneration(pair,
					credentials.getId());
		} catch (final SQLException e) {
			throw new DataException("Generation value could not be increased for key: " + key, e);
		}
	}

}
