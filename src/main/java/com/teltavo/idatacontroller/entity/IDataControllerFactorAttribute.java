/*
 * Declares the storage contract for factor attributes. It covers dated FactorAttribute values
 * found by name and LocalDate, their attribute entities, and listings by tag and name. It also
 * covers deleting one dated value or a whole name. One method returns a numeric time series for a
 * single factor of an attribute.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.view.FactorAttributeViewSummary;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public interface IDataControllerFactorAttribute extends IDataControllerContextAware {

    void saveFactorAttribute(FactorAttribute factorAttribute);

    FactorAttribute getFactorAttribute(String factorAttributeName, LocalDate factorAttributeDate);

    SortedSet<FactorAttribute> getFactorAttributeHeaders(String factorAttributeName, LocalDate startDate, LocalDate endDate);

    Set<FactorAttribute> getFactorAttributes(String factorAttributeName, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getFactorAttributeNames();

    SortedSet<String> getActiveFactorAttributeNames(LocalDate startDate, LocalDate endDate);

    SortedSet<FactorAttribute> getFactorAttributeHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getActiveFactorAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    /**
     * Overload of the by-name lookup that takes a FactorAttribute header as the key, such as an
     * element returned by getFactorAttributeHeaders.
     */
    FactorAttribute getFactorAttribute(FactorAttribute attributeHeader);

    SortedSet<LocalDate> getFactorAttributeDates(String attributeName, LocalDate startDate, LocalDate endDate);

    SortedSet<LocalDate> getFactorAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate);

    SortedSet<String> getFactorAttributeNamesForTag(Tag tag);

    Set<Tag> getTagsForFactorAttributeName(String name);

    void saveFactorAttributes(Set<FactorAttribute> attributes);

    /**
     * Takes a name and a date, while the overload that follows takes only the name.
     */
    void deleteFactorAttribute(String name, LocalDate date);

    void deleteFactorAttribute(String name);

    AttributeEntity getFactorAttributeEntity(String name);

    void createFactorAttributeEntity(AttributeEntity entity);

    void updateFactorAttributeEntity(AttributeEntity entity);

    /**
     * Four getFactorAttributeEntities overloads narrow the entity set by nothing, by a Tag, by a
     * set of names, or by both.
     */
    Set<AttributeEntity> getFactorAttributeEntities();

    Set<FactorAttributeViewSummary> getFactorAttributeViewSummaries();

    Set<AttributeEntity> getFactorAttributeEntities(Tag tag);

    Set<AttributeEntity> getFactorAttributeEntities(Set<String> names);

    Set<AttributeEntity> getFactorAttributeEntities(Tag tag, Set<String> names);

    /**
     * The result is keyed by LocalDate in a plain Map, so the type promises no date order.
     */
    Map<LocalDate, Double> getFactorAttributeTimeSeriesData(String factorAttributeName, String factorName, LocalDate startDate, LocalDate endDate);
}
