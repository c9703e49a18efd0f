/*
 * Converts between asset objects and the type strings "SIMPLE", "CASH", "FUTURE" and "COMPOSITE",
 * and builds assets through AssetFactory. getAssetType yields the string for an asset's class, and
 * getAsset accepts those same strings, ignoring case, to create an asset, so a type read with one
 * can be fed to the other. getCashAsset turns a currency into the cash asset for that currency's
 * asset ID.
 */
package com.teltavo.datacontroller.internal.util;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.asset.SimpleAsset;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;

public final class AssetUtil {
	
	private AssetUtil(){
		
	}
	
	/**
	 * Returns null for an asset of none of the four classes, including a null asset; the first
	 * instanceof test that matches decides.
	 */
	public static String getAssetType(Asset asset) {

		String assetTypeByEvent = null;

		if (asset instanceof SimpleAsset) {
			assetTypeByEvent = "SIMPLE";
		} else if (asset instanceof CashAsset) {
			assetTypeByEvent = "CASH";
		} else if (asset instanceof FutureAsset) {
			assetTypeByEvent = "FUTURE";
		} else if (asset instanceof CompositeAsset) {
			assetTypeByEvent = "COMPOSITE";
		}
		return assetTypeByEvent;
	}

	/**
	 * A null or unrecognised type throws IllegalArgumentException; "cash" and "CASH" both pick the
	 * cash branch.
	 */
	public static Asset getAsset(String symbol, String assetType, String compAssetName, String bmname, String futureCompAssetName,
			String futureCompAssetCompositionAttributeName) {

		Asset asset = null;
		if (assetType != null) {
			if (assetType.equalsIgnoreCase("CASH")) {
				asset = AssetFactory.getCashAsset(symbol);
			} else if (assetType.equalsIgnoreCase("SIMPLE")) {
				asset = AssetFactory.getSimpleAsset(symbol);
			} else if (assetType.equalsIgnoreCase("COMPOSITE")) {
				asset = AssetFactory.getCompositeAsset(symbol, compAssetName);
			} else if (assetType.equalsIgnoreCase("FUTURE")) {
				// With no composite name, whether null or only whitespace, the attribute name is
				// passed on as given.
				if (futureCompAssetName == null || "".equals(futureCompAssetName.trim())) {
					asset = AssetFactory.getFutureAsset(symbol, bmname, futureCompAssetName, futureCompAssetCompositionAttributeName);
				} else if (futureCompAssetCompositionAttributeName == null) {
					String futureCompAssetCompositionAttributeNameModified = getModifiedNameForCompositeAttribute(futureCompAssetName);
					asset = AssetFactory.getFutureAsset(symbol, bmname, futureCompAssetName, futureCompAssetCompositionAttributeNameModified);
				} else {
					asset = AssetFactory.getFutureAsset(symbol, bmname, futureCompAssetName, futureCompAssetCompositionAttributeName);

				}
			} else {
				throw new IllegalArgumentException("Invalid asset type: " + assetType);
			}
		} else {
			throw new IllegalArgumentException("Asset type should not be null");
		}
		return asset;
	}

	private static String getModifiedNameForCompositeAttribute(String compAssetName) {
		return "market.Composition of " + compAssetName;
	}

	public static CashAsset getCashAsset(Currency currency) {
		String cashAssetId = Converter.getCurrencyAssetID(currency);
		return AssetFactory.getCashAsset(cashAssetId);
	}

}
