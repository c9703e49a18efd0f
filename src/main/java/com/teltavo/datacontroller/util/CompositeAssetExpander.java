package com.teltavo.datacontroller.util;

import com.teltavo.datacontroller.internal.util.AssetUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.asset.ICompositeAssetExpander;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeUtils;
import com.teltavo.model.currency.Currency;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * <p>
 * This class is used to expand a composite asset to its underlying assets.
 * </p>
 * 
 * Nested composite assets are replaced by their composition attributes, weighted by the composite asset's weight. If
 * there are any assets which cannot be expanded, these are passed back to the caller for further processing.
 * 
 * When expanding future assets whose legs all share one currency that differs from the future's currency, the cash
 * exposure is moved from the legs' currency to the future's currency.
 */
public class CompositeAssetExpander implements ICompositeAssetExpander
{
   /**
    * A helper to aid in the process of expanding composite assets.
    */
   private final ICompositeExpandHelper expandHelper;

   public CompositeAssetExpander(ICompositeExpandHelper assetCurrencyHelper)
   {
      this.expandHelper = assetCurrencyHelper;
   }

   /**
    * Returns an expanded attribute. This simply loops through the given attribute, checks if the
    * underlying assets are composite assets, and if they are, then it replaces those composite assets
    * with their composite attribute, which is then weighted by the composite asset's weight in this
    * composite attribute. This recurses if the underlying assets are composite assets to arbitrary depth.
    * Throws a RuntimeException if there was a failure during the expansion.
    * @param srcAttribute The attribute to expand.
    * @return The expanded attribute.
    */
   @Override
   public Attribute<Double> getExpandedAttribute(final Attribute<Double> srcAttribute)
   {
      // A null map makes any failure throw instead of being collected.
      return getExpandedAttribute(srcAttribute, null);
   }
   /**
    * Returns the expanded composite attribute.
    * 
    * @param asset the composite asset.
    * @param date the attribute date.
    * @return the expanded composite attribute. May return null if expansion fails. If {@code skippedAssets} is null,
    *         throws a RuntimeException if there was a failure during the expansion.
    */
   @Override
   public Attribute<Double> getExpandedCompositionAttribute(CompositeAsset asset, LocalDate date)
   {
      // A null map makes any failure throw instead of being collected.
      return getExpandedCompositionAttribute(asset, date, null);
   }

   /**
    * Returns an expanded copy of the given attribute. Assets that could not be expanded are added to the
    * {@code skippedAssets} map, if provided. If {@code skippedAssets} is null, throws a RuntimeException if there was a
    * failure during the expansion.
    */
   @Override
   public Attribute<Double> getExpandedAttribute(final Attribute<Double> srcAttribute, Map<CompositeAsset, RuntimeException> skippedAssets)
   {
      // Expansion edits the attribute in place, so it works on a copy and leaves srcAttribute
      // unchanged.
      Attribute<Double> compAttribute = srcAttribute.makeCopy();
      // The set starts empty because the source attribute is not itself a composite asset.
      expandCompAttribute(compAttribute, srcAttribute.getDate(), new HashSet<CompositeAsset>(), skippedAssets);
      return compAttribute;
   }

   /**
    * Returns the expanded composite attribute of the given asset. Assets that could not be expanded are added to the
    * {@code skippedAssets} map, if provided; otherwise a RuntimeException is thrown on failure.
    */
   @Override
   public Attribute<Double> getExpandedCompositionAttribute(CompositeAsset asset, LocalDate date,
            Map<CompositeAsset, RuntimeException> skippedAssets)
   {
      // The asset is added first so that a composition that contains the asset itself is reported
      // as circular.
      Set<CompositeAsset> compositeAssetsUsed = Sets.newHashSet();
      compositeAssetsUsed.add(asset);
      return getExpandedCompositionAttribute(asset, date, compositeAssetsUsed, skippedAssets);
   }

   /**
    * Returns null when no composition attribute can be found, or when a future's currency is
    * unknown; the cause goes to skippedAssets or is thrown. A leg with no currency is recorded and
    * skipped, and expansion still continues.
    */
   private Attribute<Double> getExpandedCompositionAttribute(CompositeAsset asset, LocalDate date,
            Set<CompositeAsset> compositeAssetsUsed, Map<CompositeAsset, RuntimeException> skippedAssets)
   {
      String compAttributeName = asset.getCompositionAttributeName();
      Currency assetCurrency = expandHelper.getAssetCurrency(asset, date);
      if (asset instanceof FutureAsset)
      {
         IDataController dc = expandHelper.getDataController();
         int numRollForwardDays = expandHelper.getNumRollForwardDays();
         // Use the underlying composite's composition attribute prevailing on the date
         Attribute<?> underlyingCompAttribute =
                  dc.getUnderlyingCompositionAttributeForFutureAsset(asset, date, numRollForwardDays, skippedAssets);
         // Returns null here without adding anything to skippedAssets.
         if (underlyingCompAttribute == null)
            return null;
         compAttributeName = underlyingCompAttribute.getName();
      }

      // A null assetCurrency asks the helper for local currency.
      Attribute<Double> compAttribute =
               expandHelper.getUnderlyingAttribute(compAttributeName, date, assetCurrency);
      if (compAttribute == null)
      {
         String message =
                  String.format("Unable to get composition attribute %s for composite asset %s on %s",
                           compAttributeName, asset.getSymbol(), date.toString());
         addSkippedAssetOrThrowException(asset, message, skippedAssets);
         return null;
      }

      // Stays null when the legs differ in currency, when there are no legs, or when no leg's
      // currency is known. In each case the unadjusted attribute is used.
      Currency legSameCurrency = null;
      if (asset instanceof FutureAsset)
      {
         // For future assets, we need to change the cash amount in the composition
         // attribute if the legs are in a currency other than the future's
         if (assetCurrency == null)
         {
            String message =
                     String
                              .format(
                                       "Unable to get composition attribute %s for composite asset %s on %s as the asset currency is null",
                                       compAttributeName, asset.getSymbol(), date.toString());
            addSkippedAssetOrThrowException(asset, message, skippedAssets);
            return null;
         }
         // Adjustments go to a copy so that the original is kept when a later leg turns out to
         // have a different currency. Leg weights are always read from the unadjusted attribute.
         Attribute<Double> currencyAdjustedAttribute = compAttribute.makeCopy();
         for (Asset leg : compAttribute.keySet())
         {
            Currency legCurrency = expandHelper.getAssetCurrency(leg, date);
            if (legCurrency == null)
            {
               String message =
                        String.format("Cannot find the local currency of future %s's leg %s on %s",
                                 asset.getSymbol(), leg.getSymbol(), date);
               addSkippedAssetOrThrowException(asset, message, skippedAssets);
               continue;
            }
            if (legSameCurrency == null)
               legSameCurrency = legCurrency;
            else if (!legSameCurrency.equals(legCurrency))
            {
               // Currencies differ amongst legs
               legSameCurrency = null;
               break;
            }
            // Every leg shares one currency, so this moves the sum of the leg weights. Example:
            // EUR legs of 0.6 and 0.4 in a USD future give EUR cash -1.0 and USD cash +1.0, added
            // to any existing cash entries.
            if (!legCurrency.equals(assetCurrency))
            {
               double legWeight = compAttribute.get(leg);
               adjustCashWeight(legCurrency, legWeight, assetCurrency, currencyAdjustedAttribute);
            }
         }
         // The copy is used only if every leg whose currency is known shares one currency.
         if (legSameCurrency != null)
            compAttribute = currencyAdjustedAttribute;
      }

      // Nested composites are expanded after the currency adjustment.
      expandCompAttribute(compAttribute, date, compositeAssetsUsed, skippedAssets);
      return compAttribute;
   }
   
   /**
    * Adjust the composition attribute such that the exposure to currency 1 cash is reduced by the given weight,
    * and exposure to currency 2 cash is increased by the same weight.
    * 
    * @param cur1 - currency 1
    * @param wt1 - weight to move from currency 1 to currency 2
    * @param cur2 - currency 2
    * @param comp - the composition attribute to adjust
    */
   private void adjustCashWeight(Currency cur1, double wt1, Currency cur2, Attribute<Double> comp)
   {
      // Adjust the exposure to currency 1 in the composition
      CashAsset cash1 = AssetUtil.getCashAsset(cur1);
      // Example: existing cash1 weight 0.2 and wt1 0.5 give -0.3.
      comp.put(cash1, -wt1 + getExistingCashWeight(cash1, comp));

      // Adjust the exposure to currency 2 in the composition
      CashAsset cash2 = AssetUtil.getCashAsset(cur2);
      comp.put(cash2, wt1 + getExistingCashWeight(cash2, comp));
   }

   private double getExistingCashWeight(CashAsset asset, Attribute<Double> comp)
   {
      // An absent cash asset counts as weight 0.0, so it is added rather than overwritten.
      return (comp.containsAsset(asset) ? comp.get(asset) : 0.0);
   }
   
   private void expandCompAttribute(Attribute<Double> compAttribute, LocalDate date,
            Set<CompositeAsset> compositeAssetsUsed, Map<CompositeAsset, RuntimeException> skippedAssets)
   {
      Set<Asset> assets = compAttribute.getAssets();
      // Collects every asset in the result, including the constituents of nested composites, for
      // the scaled addition.
      Set<Asset> allAssets = new HashSet<Asset>();
      allAssets.addAll(assets);

      // Replace the composite assets in the portfolio which are part of
      // the composite asset's unadjusted composition attribute with the
      // composite asset's composition attribute.
      for (Asset asset : assets)
      {
         // A composite is in compositeAssetsUsed only while its own expansion runs (see 228). The
         // set therefore holds the current nesting path. A composite that appears in two sibling
         // branches is expanded twice and is not reported as circular.
         if (asset instanceof CompositeAsset)
         {
            CompositeAsset compAsset = (CompositeAsset) asset;
            // Check that we don't have any circular dependencies.
            if (compositeAssetsUsed.contains(compAsset))
            {
               final String errMsg = "Detected circular dependency involving composite asset " + compAsset.getSymbol();
               // With a null map this throws and stops the whole expansion.
               addSkippedAssetOrThrowException(compAsset, errMsg, skippedAssets);
               // Cannot expand the attribute in this case, so just leave the asset in as a composite asset
               continue;
            }
            compositeAssetsUsed.add(compAsset);
            // Expand the nested composite assets.
            Attribute<Double> subCompAttribute =
                     getExpandedCompositionAttribute((CompositeAsset) asset, date, compositeAssetsUsed, skippedAssets);
            compositeAssetsUsed.remove(asset);
            // When expansion returned null, the composite is still removed at 235, so its weight
            // does not appear in the result.
            if (subCompAttribute != null)
            {
               allAssets.addAll(subCompAttribute.getAssets());
               // The composite's weight must be read here, before it is removed at 235.
               AttributeUtils.computeScaledAdditionInPlace(compAttribute, subCompAttribute, compAttribute.get(asset),
                        allAssets);
            }
            compAttribute.remove(asset);
         }
      }
   }
   
   /**
    * Call {@code addSkippedAssetOrThrowRuntimeException(asset, new IllegalArgumentException(errMsg),
    * skippedAssets)}.
    *
    * @param asset the composite asset.
    * @param errMsg the error message, and skipped asset reason.
    * @param skippedAssets either a map to receive the asset (as key) and exception (as value), or null.
    */
   public static void addSkippedAssetOrThrowException(CompositeAsset asset, String errMsg,
            Map<CompositeAsset, RuntimeException> skippedAssets)
   {
      // Every reason is recorded or thrown as an IllegalArgumentException.
      IllegalArgumentException ex = new IllegalArgumentException(errMsg);
      addSkippedAssetOrThrowRuntimeException(asset, ex, skippedAssets);
   }

   /**
    * Record the asset's skipped reason if {@code skippedAssets} is not null, or throw {@code ex}.
    *
    * @param asset the composite asset.
    * @param ex the exception.
    * @param skippedAssets either a map to receive the asset (as key) and exception (as value), or null.
    */
   private static void addSkippedAssetOrThrowRuntimeException(CompositeAsset asset, RuntimeException ex,
            Map<CompositeAsset, RuntimeException> skippedAssets)
   {
      // A null exception is ignored.
      if (ex == null)
         return;

      if (skippedAssets == null)
         throw ex;

      // A later failure for the same asset replaces the earlier one, so only the last reason is
      // kept.
      skippedAssets.put(asset, ex);
   }
}
