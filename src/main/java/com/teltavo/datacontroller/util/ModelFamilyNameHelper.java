package com.teltavo.datacontroller.util;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Class used to get the model family name from the model name.
 */
public final class ModelFamilyNameHelper
{
   // Teltavo Factor Risk Model name splits at this word, gets the first part
   // as the modelFamilyname. Note the difference between model names and modelfamily names
   // e.g. Model name : JP2TeltavoMH_LongTerm Model family name: JP2
   public static final String SPLIT_WORD = "Teltavo";

   /**
    * Keyed by composite or future family and mapped to a model family name of the kind produced by
    * getModelFamilyNameFromTeltavoModelName. Both maps are read-only after class initialisation.
    */
   public static final Map<String, String> COMPOSITEFAMILYTOMODELFAMILYNAMEMAP;
   public static final Map<String, String> FUTUREFAMILYTOMODELFAMILYNAMEMAP;
         
   static
   {
      // The two maps hold the same family suffixes and model families, differing only in their
      // "ETF-" and "EIF-" key prefixes. Keep them in step when adding a family.
      Map<String, String> tempMap = new HashMap<String, String>();

      // Composite Asset Families and corresponding Model Families
      tempMap.put("ETF-AP", "AP21");
      tempMap.put("ETF-APxJP", "APxJP21");
      tempMap.put("ETF-AU", "AU");
      tempMap.put("ETF-CA", "CA");
      tempMap.put("ETF-CN", "CN");
      tempMap.put("ETF-EM", "EM21");
      tempMap.put("ETF-EU", "EU21");
      tempMap.put("ETF-GB", "GB");
      tempMap.put("ETF-JP", "JP2");
      tempMap.put("ETF-NA", "NA21");
      tempMap.put("ETF-TW", "TW");
      tempMap.put("ETF-US", "US3");
      tempMap.put("ETF-WW", "WW21");
      tempMap.put("ETF-WWxUS", "WWxUS21");

      COMPOSITEFAMILYTOMODELFAMILYNAMEMAP = Collections.unmodifiableMap(tempMap);
      
      // A new map is created, so the wrapped composite map is not changed by the puts that follow.
      tempMap = new HashMap<String, String>();
      
      // Future Asset families and corresponding model families
      tempMap.put("EIF-AP", "AP21");
      tempMap.put("EIF-APxJP", "APxJP21");
      tempMap.put("EIF-AU", "AU");
      tempMap.put("EIF-CA", "CA");
      tempMap.put("EIF-CN", "CN");
      tempMap.put("EIF-EM", "EM21");
      tempMap.put("EIF-EU", "EU21");
      tempMap.put("EIF-GB", "GB");
      tempMap.put("EIF-JP", "JP2");
      tempMap.put("EIF-NA", "NA21");
      tempMap.put("EIF-TW", "TW");
      tempMap.put("EIF-US", "US3");
      tempMap.put("EIF-WW", "WW21");
      tempMap.put("EIF-WWxUS", "WWxUS21");
      
      FUTUREFAMILYTOMODELFAMILYNAMEMAP = Collections.unmodifiableMap(tempMap);
   }

   private ModelFamilyNameHelper()
   {

   }

   /**
    * Get the model family name from the Teltavo model name
    * 
    * @param teltavoModelName e.g. JP2TeltavoMH_Short_Term
    * @return modelFamilyName e.g. JP2
    */
   public static String getModelFamilyNameFromTeltavoModelName(String teltavoModelName)
   {
      // First split the model name.
      // Get the first word.
      if (teltavoModelName.contains(SPLIT_WORD))
         return teltavoModelName.split(SPLIT_WORD)[0];
      else
         return null;
   }

   /**
    * Method used to also get the model family names.
    * 
    * @param modelName Risk Model Name e.g. JP2TeltavoMH_Short_Term
    * @param dc the data controller
    * @return the model family name, or null if it cannot be derived
    */
   public static String getModelFamilyNameFromModelName(String modelName, IDataController dc)
   {
      // if it's a custom model, we should get the actual (or root) model name
      String baseModelNameIfCustomModel = getBaseModelNameIfCustomModel(modelName, dc);

      // Then use the method to get the model family name from the base model name (or actual root model name)
      return getModelFamilyNameFromTeltavoModelName(baseModelNameIfCustomModel);
   }

   /*
    * Gets the base model name if it's a custom model, otherwise the given model name.
    */
   private static String getBaseModelNameIfCustomModel(String modelName, IDataController dc)
   {
      // A custom model carries its base model's name as one of its tags.
      Set<Tag> frmTags = dc.getTagsForFactorRiskModelName(modelName);
      // if the model is not custom, return the given model name
      if (!frmTags.contains(Tag.CUSTOM_FACTOR_RISK_MODEL))
         return modelName;

      SortedSet<String> baseRiskModels = ModelFamilyNameHelper.getBaseModelNames(modelName, dc);
      // If several tags name base models, the first found in set iteration order wins.
      for (Tag tag : frmTags)
      {
         if (baseRiskModels.contains(tag.getName()))
            return tag.getName();
      }
      // A custom model with no base-model tag is treated as a data error rather than returning
      // null.
      throw new DataException("Associated base model for " + modelName + " not found in the database.");
   }

   /*
    * Returns the names of all risk models that are not custom risk models.
    */
   private static SortedSet<String> getBaseModelNames(String modelName, IDataController dc)
   {
      SortedSet<String> allRiskModels = dc.getFactorRiskModelNames();
      SortedSet<String> customRiskModels = dc.getFactorRiskModelNamesForTag(Tag.CUSTOM_FACTOR_RISK_MODEL);
      // Base models are all risk models minus those tagged custom; modelName plays no part.
      allRiskModels.removeAll(customRiskModels);
      return allRiskModels;
   }
}
