/*
 * Gives transactional access to dated factor attributes and to their names, tags and attribute
 * entities. Each method checks its arguments and passes the request to the injected factor
 * attribute manager, together with the caller's user credentials from the inherited context.
 * Header listings use the manager's header methods, while full sets call getSet with
 * ResultType.FULL. A single attribute is read either by name and date or from a header. The
 * entity-set overloads fill in a null tag, so every entity-set lookup ends in one of two manager
 * calls.
 */
package com.teltavo.datacontroller.internal.entity;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.FactorAttributeManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerFactorAttribute;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.view.FactorAttributeViewSummary;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

@Transactional
public class DataControllerFactorAttribute extends AbstractDataController implements IDataControllerFactorAttribute {

	@Inject
	private FactorAttributeManager factorAttributeManager;

	@Override
	public void saveFactorAttribute(FactorAttribute factorAttribute) {
		checkNotNull(factorAttribute);
		factorAttributeManager.save(factorAttribute, getContext().getUserCredentials());
	}

	@Override
	public FactorAttribute getFactorAttribute(String factorAttributeName, LocalDate factorAttributeDate) {
		// The date is checked before the name, so when both are null the exception message names
		// the date.
		checkNotNull(factorAttributeDate, "factorAttributeDate");
		checkNotNull(factorAttributeName, "factorAttributeName");
		
		return factorAttributeManager.getFromHeader(factorAttributeName, factorAttributeDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<FactorAttribute> getFactorAttributeHeaders(@Nullable String factorAttributeName, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		// All three filters pass through unchanged and may be null.
		return factorAttributeManager.getHeaders(factorAttributeName, startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public Set<FactorAttribute> getFactorAttributes(String factorAttributeName, LocalDate startDate, LocalDate endDate) {
		// A null name raises IllegalArgumentException through checkArgument; the dates are not
		// checked.
		checkArgument(factorAttributeName != null, "Factor Attribute name can not be null");
		return factorAttributeManager.getSet(factorAttributeName, startDate, endDate, ResultType.FULL, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getFactorAttributeNames() {
		return factorAttributeManager.getNames(getContext().getUserCredentials());
	}
	
	@Override
	public SortedSet<String> getActiveFactorAttributeNames(LocalDate startDate, LocalDate endDate) {
		return factorAttributeManager.getActiveNames(startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<FactorAttribute> getFactorAttributeHeadersForTag(Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		checkNotNull(tag, "tag");
	
		return factorAttributeManager.getHeadersForTag(tag, startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getActiveFactorAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
		checkNotNull(tag, "tag");
		return factorAttributeManager.getActiveNamesForTag(tag, startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public FactorAttribute getFactorAttribute(FactorAttribute attributeHeader) {
		// The message text becomes the NullPointerException's message when the header is null.
		checkNotNull(attributeHeader, "null not allowed as input argument on getFactorAttribute method.");
		
		return factorAttributeManager.getFromHeader(attributeHeader, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<LocalDate> getFactorAttributeDates(@Nullable String attributeName, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return factorAttributeManager.getDatesPresent(attributeName, startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<LocalDate> getFactorAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate) {
		// A null name raises IllegalArgumentException; minDate and maxDate go to the manager
		// unchecked.
		checkArgument(name != null, "FactorAttribute name cannot be null.");

		return factorAttributeManager.getDateRange(name, minDate, maxDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getFactorAttributeNamesForTag(Tag tag) {
		checkNotNull(tag, "tag");
		return factorAttributeManager.getNamesForTag(tag, getContext().getUserCredentials());
	}

	@Override
	public Set<Tag> getTagsForFactorAttributeName(String name) {
		checkNotNull(name, "name");
		return factorAttributeManager.getTagsForName(name, getContext().getUserCredentials());
	}

	@Override
	public void saveFactorAttributes(Set<FactorAttribute> attributes) {
		checkNotNull(attributes, "attributes");
		factorAttributeManager.saveSet(attributes, getContext().getUserCredentials());
	}
	
	@Override
	public void deleteFactorAttribute(String name, LocalDate date) {
		// Only the name is checked; the date may be null and is forwarded as given.
		checkNotNull(name);
		factorAttributeManager.delete(name, date, getContext().getUserCredentials());
	}
	
	@Override
	public void deleteFactorAttribute(String name) {
		checkNotNull(name); 
		// Rejects an empty name with IllegalArgumentException; otherwise this does the same as
		// calling the dated overload with a null date.
		checkArgument(!"".equals(name));
		factorAttributeManager.delete(name, null, getContext().getUserCredentials());
	}
	
	@Override
	public AttributeEntity getFactorAttributeEntity(String name) {
		checkNotNull(name, "name");
		return factorAttributeManager.getEntity(name, getContext().getUserCredentials());
	}

	@Override
	public void createFactorAttributeEntity(AttributeEntity entity) {
		checkNotNull(entity, "entity");
		factorAttributeManager.createEntity(entity, getContext().getUserCredentials());
	}

	@Override
	public void updateFactorAttributeEntity(AttributeEntity entity) {
		checkNotNull(entity, "entity");
		factorAttributeManager.updateEntity(entity, getContext().getUserCredentials());
	}
	
	@Override
	public Set<AttributeEntity> getFactorAttributeEntities() {
		// The cast selects the Tag overload; a bare null would match the Set<String> overload as
		// well and would not compile.
		return getFactorAttributeEntities((Tag) null);
	}
	
	@Override
	public Set<FactorAttributeViewSummary> getFactorAttributeViewSummaries(){
	    return factorAttributeManager.getFactorAttributeViewSummaries(getContext().getUserCredentials());
	}
	
	@Override
	public Set<AttributeEntity> getFactorAttributeEntities(Tag tag) {
	    return factorAttributeManager.getEntities(tag, getContext().getUserCredentials());
	}

	@Override
	public Set<AttributeEntity> getFactorAttributeEntities(final Set<String> names) {
        // The two-argument call has no overload clash, so the null tag needs no cast and means
        // names alone filter the entities.
        return getFactorAttributeEntities(null, names);
    }

	@Override
	public Set<AttributeEntity> getFactorAttributeEntities(Tag tag, final Set<String> names) {
	    return factorAttributeManager.getEntities(tag, names, getContext().getUserCredentials());
	}
	
	@Override
	public Map<LocalDate, Double> getFactorAttributeTimeSeriesData(final String factorAttributeName, final String factorName, final LocalDate startDate, final LocalDate endDate){
		// The attribute name and the factor name are both required; the dates are not checked and
		// may reach the manager as null.
		checkNotNull(factorAttributeName, "factorAttributeName is required.");
		checkNotNull(factorName, "factorName is required.");
		return factorAttributeManager.getFactorAttributeTimeSeriesData(factorAttributeName, factorName, startDate, endDate, getContext().getUserCredentials());
	}
}
