/*
 * Declares read access to named, dated data of type T. It covers ranges of entries by name or by
 * tag shaped by a ResultType, full objects built from headers, the dates on which a name has data,
 * and the names and tags that link the two. Every call takes the caller's credentials.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.model.Tag;

import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public interface IDataManagerGet<T>
{
	SortedSet<T> getSet(String name, LocalDate startDate,	LocalDate endDate, ResultType resultType, IUserCredentials credentials);

	T getFromHeader(T header, IUserCredentials credentials);

	SortedSet<LocalDate> getDatesPresent(String name, LocalDate startDate, LocalDate edate, IUserCredentials credentials);

	SortedSet<String> getNames(IUserCredentials credentials);

	SortedSet<T> getSetForTag(Tag tag, LocalDate startDate, LocalDate endDate, ResultType resultType, IUserCredentials credentials);

	SortedSet<String> getNamesForTag(Tag tag, IUserCredentials credentials);

	Set<Tag> getTagsForName(String name, IUserCredentials credentials);
}
