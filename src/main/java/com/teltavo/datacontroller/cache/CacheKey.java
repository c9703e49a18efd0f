/*
 * Value key for cache entries, built from a name, an optional date and a flag saying whether the
 * entry must hold all assets or only some. The static factories fix that flag: the create variants
 * set it true and the createFromSomeAssets variants set it false. Each variant takes the name and
 * date either directly or from an AbstractIdentity, and the name-only variants leave the date
 * null. Equality and hashing use only the date and the name, with case ignored.
 */
package com.teltavo.datacontroller.cache;

import com.teltavo.model.AbstractIdentity;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

import org.joda.time.LocalDate;

public class CacheKey implements ICacheKey {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final LocalDate date;
	/**
	 * Not part of equals or hashCode, so two keys that differ only in this flag are equal.
	 */
	private final boolean containsAllAssets;
	
	private CacheKey(final String name,
					 final LocalDate date,
					 final boolean containsAllAssets) {
		this.name = name;
		this.date = date;
		this.containsAllAssets = containsAllAssets;
	}
	
	public static final CacheKey create(final String name,
										final LocalDate date) {
		return new CacheKey(name, date, true);
	}
	
	public static final CacheKey createFromSomeAssets(final String name,
													  final LocalDate date) {
		return new CacheKey(name, date, false);
	}
	
	public static final CacheKey create(final String name) {
		return new CacheKey(name, null, true);
	}
	
	public static final CacheKey createFromSomeAssets(final String name) {
		return new CacheKey(name, null, false);
	}
	
	public static final CacheKey create(final AbstractIdentity entityHeader) {
		return new CacheKey(entityHeader.getName(), 
							entityHeader.getDate(), 
							true);
	}

	public static final CacheKey createFromSomeAssets(final AbstractIdentity entityHeader) {
		return new CacheKey(entityHeader.getName(), 
							entityHeader.getDate(), 
							false);
	}

	public String getName() {
		return name;
	}

	public LocalDate getDate() {
		return date;
	}

	@Override
	public boolean containsAllAssets() {
		return containsAllAssets;
	}

	@Override
	public String toString() {
		return getName() + " " + getDate();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		// Upper-casing matches the equalsIgnoreCase check in equals, so "Abc" and "ABC" with the
		// same date hash alike.
		result = prime * result + ((name == null) ? 0 : name.toUpperCase().hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CacheKey))
			return false;
		final CacheKey other = (CacheKey) obj;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equalsIgnoreCase(other.name))
			return false;
		return true;
	}

	public static Iterable<CacheKey> createKeys(Set<? extends AbstractIdentity> attributeHeaders){
		// Returns a lazy view, not a copy: each iteration calls create again on the set's current
		// contents, and every key it yields has containsAllAssets true.
		return Iterables.transform(attributeHeaders, new Function<AbstractIdentity,CacheKey>() {

			@Override
			public CacheKey apply(AbstractIdentity input) {
				return create(input);
			}
			
		});
	}

	/**
	 * Copies eagerly into a HashSet. Names that differ only in case, such as "abc" and "ABC" with
	 * no date, collapse to a single key.
	 */
	public static Set<CacheKey> createSet(Set<String> names){
		Set<CacheKey> keys = Sets.newHashSet();
		for (String name: names){
			keys.add(create(name));
		}
		return keys;
	}


}
