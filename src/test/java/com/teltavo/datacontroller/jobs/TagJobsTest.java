/*
 * Tests tags through the admin data controller: plain create, read and delete, then tag lookups
 * for each kind of taggable entity. A shared helper creates two entities of one kind with
 * overlapping tags, then looks them up both ways: entity name to tags and tag to entity names.
 * Each kind test passes in its own create call and its pair of lookup method references. Distinct
 * name prefixes keep each kind's tags and entities apart in the shared database.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.Account;
import com.teltavo.model.account.PortfolioEntity;
import com.teltavo.model.account.ReferenceValueType;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.classification.entity.ClassificationEntity;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;
import com.teltavo.model.riskmodel.ModelType;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

class TagJobsTest {
    private final IDataController admin = TestDatabase.admin();

    @Test
    void saveGetAndDeleteTags() {
        String p = "tagCrud_";
        // c has a null description, so a tag without one is also stored and listed.
        Tag a = new Tag(p + "a", "first"), b = new Tag(p + "b", "second"), c = new Tag(p + "c", null);
        admin.saveTagSet(ImmutableSet.of(a, b));
        admin.saveTag(c);
        assertEquals("first", admin.getTag(p + "a").getDescription());
        assertEquals("second", admin.getTag(p + "b").getDescription());
        assertTrue(admin.getTagSet().containsAll(ImmutableSet.of(a, b, c)));
        assertNull(admin.getTag(p + "none"));

        // A stored tag is left as it is.
        admin.saveTag(new Tag(p + "a", "changed"));
        assertEquals("first", admin.getTag(p + "a").getDescription());

        admin.deleteTag(p + "a");
        admin.deleteTag(p + "c");
        assertNull(admin.getTag(p + "a"));
        // b is untouched by the deletes of a and c.
        assertEquals(b, admin.getTag(p + "b"));
        assertTrue(Sets.intersection(admin.getTagSet(), ImmutableSet.of(a, c)).isEmpty());
        // Deleting a tag that is already gone throws.
        assertThrows(ModelObjectNotFoundException.class, () -> admin.deleteTag(p + "a"));

        // A tag in use stays.
        admin.createAttributeEntity(new AttributeEntity(p + "att", "d", UnitType.NUMBER, ImmutableSet.of(b), EncryptionType.NONE));
        // The attribute created above uses b, so deleting b is refused and b stays stored.
        assertThrows(IllegalArgumentException.class, () -> admin.deleteTag(p + "b"));
        assertEquals(b, admin.getTag(p + "b"));
        // A HashSet is used because Guava's ImmutableSet does not accept null. The set holding a
        // null tag is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> admin.saveTagSet(Sets.newHashSet(new Tag(p + "d", null), null)));
    }

    /**
     * Stands for the three-argument create call for one entity kind; BiFunction takes only two
     * arguments.
     */
    interface Creator {
        void create(IDataController dc, String name, Set<Tag> tags);
    }

    /**
     * Tags two entities of a kind, one with both tags, one with the second, and looks them up both
     * ways.
     */
    private void lookups(String p, Creator create, BiFunction<IDataController, String, Set<Tag>> tagsFor,
            BiFunction<IDataController, Tag, Set<String>> namesFor) {
        Tag t1 = new Tag(p + "t1", "one"), t2 = new Tag(p + "t2", "two");
        create.create(admin, p + "e1", ImmutableSet.of(t1, t2));
        create.create(admin, p + "e2", ImmutableSet.of(t2));
        assertEquals(ImmutableSet.of(t1, t2), tagsFor.apply(admin, p + "e1"));
        assertEquals(ImmutableSet.of(t2), tagsFor.apply(admin, p + "e2"));
        assertEquals("one", admin.getTag(p + "t1").getDescription());
        assertEquals(ImmutableSet.of(p + "e1"), namesFor.apply(admin, t1));
        assertEquals(ImmutableSet.of(p + "e1", p + "e2"), namesFor.apply(admin, t2));
        // An unknown entity name and an unknown tag both give empty sets, not null.
        assertTrue(tagsFor.apply(admin, p + "none").isEmpty());
        assertTrue(namesFor.apply(admin, new Tag(p + "none", null)).isEmpty());
    }

    /**
     * Shared by the plain, country, currency and factor attribute tests, which differ only in the
     * create call.
     */
    private static AttributeEntity attribute(String name, Set<Tag> tags) {
        return new AttributeEntity(name, "d", UnitType.NUMBER, tags, EncryptionType.NONE);
    }

    @Test
    void attributeTags() {
        lookups("tagAtt_", (dc, n, t) -> dc.createAttributeEntity(attribute(n, t)), IDataController::getTagsForAttributeName,
                IDataController::getAttributeNamesForTag);
    }

    @Test
    void portfolioTags() {
        lookups("tagPf_", (dc, n, t) -> dc.createPortfolioEntity(new PortfolioEntity(n, "d", t, ReferenceValueType.NET, UnitType.SHARES)),
                IDataController::getTagsForPortfolioName, IDataController::getPortfolioNamesForTag);
    }

    @Test
    void accountTags() {
        lookups("tagAcc_", (dc, n, t) -> dc.saveAccount(new Account(n, "d", t)), IDataController::getTagsForAccountName,
                IDataController::getAccountNamesForTag);
    }

    @Test
    void classificationTags() {
        // Owned by the admin and visible only to the owner; the second argument is left null.
        AccessModel am = new AccessModel(TestDatabase.ADMIN, null, PermissionType.OWNER_ONLY);
        lookups("tagClf_", (dc, n, t) -> dc.createClassificationEntity(new ClassificationEntity(n, "d", t), am),
                IDataController::getTagsForClassificationName, IDataController::getClassificationNamesForTag);
        // Schemes use their own prefix, so their tags and names don't clash with the
        // classification run just before.
        lookups("tagScheme_", (dc, n, t) -> dc.createClassificationSchemeEntity(new ClassificationSchemeEntity(n, "d", t), am),
                IDataController::getTagsForClassificationSchemeName, IDataController::getClassificationSchemeNamesForTag);
    }

    @Test
    void factorRiskModelTags() {
        AccessModel am = new AccessModel(TestDatabase.ADMIN, null, PermissionType.OWNER_ONLY);
        lookups("tagFrm_", (dc, n, t) -> dc.createFactorRiskModelEntity(new FactorRiskModelEntity(n, "d", t, EncryptionType.NONE, ModelType.CUSTOM), am),
                IDataController::getTagsForFactorRiskModelName, IDataController::getFactorRiskModelNamesForTag);
    }

    @Test
    void countryCurrencyAndFactorAttributeTags() {
        lookups("tagCountryAtt_", (dc, n, t) -> dc.createCountryAttributeEntity(attribute(n, t)), IDataController::getTagsForCountryAttributeName,
                IDataController::getCountryAttributeNamesForTag);
        lookups("tagCurrencyAtt_", (dc, n, t) -> dc.createCurrencyAttributeEntity(attribute(n, t)), IDataController::getTagsForCurrencyAttributeName,
                IDataController::getCurrencyAttributeNamesForTag);
        // A factor attribute is named after its model: "<model>.<name>".
        admin.createFactorRiskModelEntity(new FactorRiskModelEntity("tagFactorAtt", "d", null, EncryptionType.NONE, ModelType.CUSTOM),
                new AccessModel(TestDatabase.ADMIN, null, PermissionType.OWNER_ONLY));
        lookups("tagFactorAtt.", (dc, n, t) -> dc.createFactorAttributeEntity(attribute(n, t)), IDataController::getTagsForFactorAttributeName,
                IDataController::getFactorAttributeNamesForTag);
    }
}
