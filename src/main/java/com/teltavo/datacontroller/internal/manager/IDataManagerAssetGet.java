package com.teltavo.datacontroller.internal.manager;

import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;

import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

public interface IDataManagerAssetGet<T>
{
	/****************************************************************
	 * Very lightweight DTO's used purely for identification purposes
	 ****************************************************************/
	SortedSet<T> getHeaders(String name, LocalDate start, LocalDate end, IUserCredentials credentials);
	
	SortedSet<T> getHeadersForTag(Tag tag, LocalDate start, LocalDate end, IUserCredentials credentials);

	/**********************************************************************************************
	 * Circumvents having to issue too many single get operations. Still, try to use a getSet 
	 * as much as possible.
	 *********************************************************************************************/
	Set<T> getSet(Set<String> names, LocalDate startDate, Set<Asset> assets, IUserCredentials credentials);

	/***************************************************************
	 * Returns a single object
	 **************************************************************/
	T getFromHeader(T header, Set<Asset> assets, IUserCredentials credentials);

	/*********************************************************************
	 * Returns a list of dates for which the given set type exists
	 * @param name a set name
	 * @param startDate inclusive start date of the desired window
	 * @param edate inclusive end date of the desired window
	 * @return list of available dates for the given object type within
	 * the provided date window (inclusive)
	 *******************************************************************/				
	SortedSet<LocalDate> getDatesPresent(String name, LocalDate startDate, LocalDate edate, IUserCredentials credentials);

	/***************************************************
	 * Returns a list of all names for this data type
	 * @return list of all names for this data type
	 ***************************************************/
	SortedSet<String> getNames(IUserCredentials credentials);

	SortedSet<String> getNamesForTag(Tag tag, IUserCredentials credentials);

	Set<Tag> getTagsForName(String name, IUserCredentials credentials);
	
	/***************************************************
	 * Returns the list of asset sets that have at least 1 active day between the start and end dates
	 * @param tag - The name of the tag
	 * @param startDate - The start date or null
	 * @param endDate - The end date or null
	 * @return list of all names for this data type
	 ***************************************************/
	Set<String> getActiveNamesForTag(Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate, IUserCredentials credentials);

	/***************************************************
	 * Returns the list of asset sets that have at least 1 active day between the start and end dates
	 * @param startDate - The start date or null
	 * @param endDate - The end date or null
	 * @return list of all names for this data type
	 ***************************************************/
	Set<String> getActiveNames(@Nullable LocalDate startDate, @Nullable LocalDate endDate, IUserCredentials credentials);
}
