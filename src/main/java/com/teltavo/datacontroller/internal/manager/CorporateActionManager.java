/*
 * Saves, deletes and loads corporate actions for assets, converting between model objects and the
 * DTOs that the DAO reads and writes. Single and bulk saves both go through executeSaveBulk. For
 * each asset and date group it checks the input, deletes the stored rows and turns each action
 * whose assets are all known into a DTO. When asked, the type, subtype and a colon-delimited data
 * string are scrambled using the symbol and date, and all DTOs go to the DAO in one batch at the
 * end. Loading queries the date range in chunks of at most 1000 assets, then unscrambles and
 * parses each row back into its model class. SQL failures are rethrown as DataException.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.CorporateActionDAO;
import com.teltavo.dataaccess.dto.CorporateActionDTO;
import com.teltavo.dataaccess.key.CorporateActionKey;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.corporateaction.Acquisition;
import com.teltavo.model.corporateaction.AdjustmentFactor;
import com.teltavo.model.corporateaction.CashDividend;
import com.teltavo.model.corporateaction.CorporateAction;
import com.teltavo.model.corporateaction.Spinoff;
import com.teltavo.model.corporateaction.Termination;
import com.teltavo.utils.encrypt.DigestUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Corporate actions entity manager that provides the data access interface services for corporate actions.
 */
public class CorporateActionManager {

  private static final Logger LOG = Logger.getLogger(CorporateActionManager.class);

  /**
   * Separates the referenced asset symbol from the numeric value in the data string;
   * getCorporateActionData writes it and getModelObjectFromDTO splits on it.
   */
  private static final String CORP_ACTION_DATA_DELIM = ":";
  /**
   * Largest number of assets passed to one DAO lookup in get.
   */
  private static final int DEFAULT_MAX_ASSET_RETRIEVE_CHUNK_SIZE = 1000;

  /**
   * Used for the batch insert, key-based deletes and the date-range lookup.
   */
  @Inject
  private CorporateActionDAO corpActionDAO;
  /**
   * Supplies the symbol-keyed map of stored assets used to check saves, and resolves stored
   * symbols back to Asset objects on load.
   */
  @Inject
  private AssetManager assetMgr;

  /**
   * Saves the corporate actions of an asset for a date, replacing any existing ones.
   */
  public void save(Asset asset, LocalDate date, Set<CorporateAction> corporateActions,
      boolean encrypted, String username) {
    executeSave(asset, date, corporateActions, encrypted, username);
  }

  /**
   * Saves corporate actions grouped by asset and date, replacing any existing ones.
   */
  public void saveBulk(Map<Pair<Asset, LocalDate>, Set<CorporateAction>> corporateActionsMap,
      boolean encrypted, String username) {
    executeSaveBulk(corporateActionsMap, encrypted, username);
  }

  /**
   * Get a set of corporate actions for a set of assets and a corporate action date range.
   */
  public Set<CorporateAction> get(final Set<Asset> assets, LocalDate startDate, LocalDate endDate,
      boolean customOnly) {
    // Holds the results of every chunk; being a set, it drops actions that are equal to one
    // already added.
    final Set<CorporateAction> corporateActions = Sets.newHashSet();
    try {
      // For example, 1000 assets take one query, while 2500 assets take chunks of 1000 and 1000
      // inside the loop, then 500 after it.
      if (assets.size() <= DEFAULT_MAX_ASSET_RETRIEVE_CHUNK_SIZE) {
        corporateActions.addAll(getCorporateActions(assets, startDate, endDate, customOnly));
      } else {
        Set<Asset> subAssets = Sets.newHashSet();
        for (Asset asset : assets) {
          subAssets.add(asset);
          if (subAssets.size() == DEFAULT_MAX_ASSET_RETRIEVE_CHUNK_SIZE) {
            corporateActions.addAll(getCorporateActions(subAssets, startDate, endDate, customOnly));
            subAssets.clear();
          }
        }
        // Sends the last partial chunk, which the loop never flushes because it is smaller than
        // the chunk size.
        if (!subAssets.isEmpty()) {
          corporateActions.addAll(getCorporateActions(subAssets, startDate, endDate, customOnly));
        }
      }
    } catch (SQLException ex) {
      throw new DataException(ex);
    }
    return corporateActions;
  }

  /**
   * Delete corporate actions of an asset and date; a null sequence number deletes all of them.
   */
  public void delete(Asset asset, LocalDate date, Integer sequenceNumber) {
    executeDelete(asset, date, sequenceNumber);
  }

  /**
   * Wraps the single group in a one-entry map so that single and bulk saves share one path.
   */
  private void executeSave(Asset asset, LocalDate date, Set<CorporateAction> corporateActions,
      boolean encrypted, String username) {
    Map<Pair<Asset, LocalDate>, Set<CorporateAction>> corporateActionsMap = Maps.newHashMap();
    corporateActionsMap.put(Pair.of(asset, date), corporateActions);
    executeSaveBulk(corporateActionsMap, encrypted, username);
  }

  private void executeSaveBulk(Map<Pair<Asset, LocalDate>, Set<CorporateAction>> corporateActionsMap,
      boolean encrypted, String username) {
    // Loaded once per call and looked up by asset symbol for every existence check below.
    Map<String, Asset> assets = assetMgr.getMap();
    String message;
    try {
      List<CorporateActionDTO> dtos = Lists.newArrayList();
      for (Map.Entry<Pair<Asset, LocalDate>, Set<CorporateAction>> corporateActionsEntry : corporateActionsMap
          .entrySet()) {
        Asset asset = corporateActionsEntry.getKey().getLeft();
        LocalDate date = corporateActionsEntry.getKey().getRight();
        Set<CorporateAction> corporateActions = corporateActionsEntry.getValue();
        // Runs before any delete for this group; a mismatch throws before saveBatch, so no DTO
        // from any group is saved.
        validateParams(asset, date, corporateActions);
        // An unknown primary asset skips the whole group, and its stored rows are left untouched.
        if (!assetExists(asset, assets)) {
          message = String.format("Skip saving all corporate action(s) for %s and %s, "
              + "as the asset is not present in database", asset.getSymbol(), date);
          LOG.warn(message);
          continue;
        }
        message =
            String.format("Deleting all corporate action(s) for %s and %s", asset.getSymbol(), date);
        LOG.debug(message);
        // A null sequence number removes every stored action for this asset and date, so the save
        // replaces them rather than merging. Actions skipped below are therefore absent
        // afterwards.
        executeDelete(asset, date, null);
        message =
            String.format("Saving %d corporate action(s) for %s and %s", corporateActions.size(),
                asset.getSymbol(), date);
        LOG.debug(message);
        for (CorporateAction action : corporateActions) {
          // An action that refers to an unknown asset is dropped with a warning, and the rest of
          // the group is still saved.
          if (corporateActionAllAssetsExists(action, assets)) {
            dtos.add(buildCorporateActionDto(encrypted, asset, date, action));
          } else {
            LOG.warn(String.format("Skip saving %s corporate action for %s and %s, "
                + "as the action has assets that are not present in the database", action,
                asset.getSymbol(), date));
          }
        }
      }
      // One batch holds the DTOs of all groups. It is sent even if every action was skipped and
      // the list is empty.
      corpActionDAO.saveBatch(dtos);
    } catch (SQLException ex) {
      throw new DataException(ex);
    }
  }

  /**
   * Returns false unless the action's own asset exists. Cash dividends also need their cash asset,
   * and acquisitions and spinoffs their new asset; any other action type needs only its own asset.
   */
  private boolean corporateActionAllAssetsExists(CorporateAction action, Map<String, Asset> assets) {
    boolean allAssetsExists = false;
    if (assetExists(action.getAsset(), assets)) {
      if (action instanceof CashDividend) {
        allAssetsExists = assetExists(((CashDividend) action).getCashAsset(), assets);
      } else if (action instanceof Acquisition) {
        allAssetsExists = assetExists(((Acquisition) action).getNewAsset(), assets);
      } else if (action instanceof Spinoff) {
        allAssetsExists = assetExists(((Spinoff) action).getNewAsset(), assets);
      } else {
        allAssetsExists = true;
      }
    }
    return allAssetsExists;
  }

  /**
   * Looks the asset up by symbol only and logs a warning for each miss, so a skipped save can log
   * both this warning and the caller's.
   */
  private boolean assetExists(Asset asset, Map<String, Asset> assets) {
    if (assets.get(asset.getSymbol()) == null) {
      LOG.warn(String.format("Asset %s not present in database.", asset.getSymbol()));
      return false;
    }
    return true;
  }

  /**
   * Symbol, date and sequence number are always stored as given. Type, subtype and data are
   * scrambled only when requested, keyed on the same symbol and date that are stored in the row,
   * which is what getModelObjectFromDTO later uses to reverse them.
   */
  private CorporateActionDTO buildCorporateActionDto(boolean encrypted, Asset asset,
      LocalDate date, CorporateAction action) {
    CorporateActionDTO dto = new CorporateActionDTO();
    String assetSymbol = asset.getSymbol();
    dto.setPrimarySymbol(assetSymbol);
    dto.setDate(date);
    dto.setSequenceNumber(action.getSequenceNumber());
    dto.setEncrypted(encrypted);
    String corporateActionType = action.getType();
    String corporateActionSubtype = action.getSubType();
    String corpActionData = getCorporateActionData(action);
    if (encrypted) {
      corporateActionType = encrypt(corporateActionType, assetSymbol, date);
      corporateActionSubtype = encrypt(corporateActionSubtype, assetSymbol, date);
      corpActionData = encrypt(corpActionData, assetSymbol, date);
    }
    dto.setCorporateActionType(corporateActionType);
    dto.setCorporateActionSubtype(corporateActionSubtype);
    dto.setCorporateActionData(corpActionData);
    return dto;
  }

  /**
   * Builds the delete key from whatever is supplied. A null asset leaves the key's symbol unset,
   * and the sequence number is passed through even when it is null.
   */
  private void executeDelete(Asset asset, LocalDate date, Integer sequenceNumber) {
    try {
      CorporateActionKey key = new CorporateActionKey();
      if (asset != null) {
        key.setPrimarySymbol(asset.getSymbol());
      }
      key.setDate(date);
      key.setSequenceNumber(sequenceNumber);
      corpActionDAO.delete(key);
    } catch (SQLException ex) {
      throw new DataException(ex);
    }
  }

  /**
   * Rejects a null set, and any action whose asset or date does not equal the group's key. An
   * empty set passes, so the save then just deletes the stored rows.
   */
  private void validateParams(Asset asset, LocalDate date, Set<CorporateAction> corporateActions) {
    Preconditions.checkNotNull(corporateActions,
        "corporateActions for a given asset and date cannot be null");
    for (CorporateAction action : corporateActions) {
      if (!action.getAsset().equals(asset) || !action.getDate().equals(date)) {
        throw new IllegalArgumentException(
            "All actions to be saved should have the same asset and date as in supplied parameters");
      }
    }
  }

  /**
   * Runs one DAO query for the chunk's symbols and keeps only the rows that could be parsed into
   * model objects.
   */
  private Set<CorporateAction> getCorporateActions(Set<Asset> assets, LocalDate startDate,
      LocalDate endDate, boolean customOnly)
      throws SQLException {
    Set<CorporateAction> corporateActions = Sets.newHashSet();
    List<CorporateActionDTO> dtos =
        corpActionDAO.findAllByAssetsAndDateRange(getPrimarySymbols(assets), startDate, endDate,
            customOnly);
    for (CorporateActionDTO dto : dtos) {
      CorporateAction action = getModelObjectFromDTO(dto);
      if (action != null) {
        corporateActions.add(action);
      }
    }
    return corporateActions;
  }

  /**
   * Reverses buildCorporateActionDto: it unscrambles if needed, resolves the symbols through the
   * asset manager and picks the model class from the type string.
   */
  private CorporateAction getModelObjectFromDTO(CorporateActionDTO dto) {
    CorporateAction o = null;
    String type = dto.getCorporateActionType();
    String subtype = dto.getCorporateActionSubtype();
    String primarySymbol = dto.getPrimarySymbol();
    LocalDate date = dto.getDate();
    Integer sequenceNum = dto.getSequenceNumber();
    String corporateActionData = dto.getCorporateActionData();
    Boolean encrypted = dto.isEncrypted();
    // The type must be unscrambled before the string comparisons below, or no branch would match a
    // scrambled row.
    if (encrypted) {
      type = decrypt(type, primarySymbol, date);
      subtype = decrypt(subtype, primarySymbol, date);
      corporateActionData = decrypt(corporateActionData, primarySymbol, date);
    }
    Asset asset = assetMgr.getAsset(primarySymbol);

    // Built once in advance and logged by whichever branch finds the wrong number of fields.
    String errorMsg =
        String
            .format(
                "Unable to convert dto to model object. "
                    + "Invalid corporate action data %s for asset %s, date %s and sequence number %s",
                corporateActionData, asset, date, sequenceNum);
    // For example, the data "NEWSYM:1.5" splits into the new asset's symbol and the value 1.5.
    // Data with no delimiter splits into one field and is rejected.
    if ("ACQUISITION".equals(type) || "SPIN_OFF".equals(type)) {
      String[] corpActionData = corporateActionData.split(CORP_ACTION_DATA_DELIM);
      if (corpActionData.length != 2) {
        LOG.warn(errorMsg);
      } else {
        String newAssetPrimarySymbol = corpActionData[0];
        String value = corpActionData[1];
        Asset newAsset = assetMgr.getAsset(newAssetPrimarySymbol);
        if ("ACQUISITION".equals(type)) {
          o =
              new Acquisition(asset, date, sequenceNum, newAsset, Double.parseDouble(value));
        } else {
          o =
              new Spinoff(asset, date, sequenceNum, newAsset, Double.parseDouble(value));
        }
      }
    } else if ("ADJ_FACTOR".equals(type)) {
      String[] corpActionData = corporateActionData.split(CORP_ACTION_DATA_DELIM);
      // split drops trailing empty strings, so data such as "2.0:" still yields one field and is
      // accepted.
      if (corpActionData.length != 1) {
        LOG.warn(errorMsg);
      } else {
        String sharesaf = corpActionData[0];
        o = new AdjustmentFactor(asset, date, subtype, sequenceNum, Double.parseDouble(sharesaf));
      }
    } else if ("CASH_DIV".equals(type)) {
      String[] corpActionData = corporateActionData.split(CORP_ACTION_DATA_DELIM);
      if (corpActionData.length != 2) {
        LOG.warn(errorMsg);
      } else {
        String cashAssetSymbol = corpActionData[0];
        String value = corpActionData[1];
        // The cast assumes the stored symbol resolves to a CashAsset.
        CashAsset cashAsset = (CashAsset) assetMgr.getAsset(cashAssetSymbol);
        o =
            new CashDividend(asset, date, subtype, sequenceNum, Double.parseDouble(value),
                cashAsset);
      }
    } else if ("TERMINATION".equals(type)) {
      // A termination needs no fields, so its data is not read at all.
      o = new Termination(asset, date, sequenceNum);
    }
    // This is null for an unrecognised type or malformed data. The caller skips it.
    return o;
  }

  /**
   * Encodes the type-specific fields. A cash dividend in the cash asset CASH worth 0.25 becomes
   * "CASH:0.25", and an adjustment factor of 2 becomes "2.0". A termination, or any other type,
   * gives an empty string.
   */
  private String getCorporateActionData(CorporateAction action) {
    StringBuilder sb = new StringBuilder();
    if (action instanceof AdjustmentFactor) {
      AdjustmentFactor af = (AdjustmentFactor) action;
      sb.append(af.getSharesAdjustmentFactor());
    } else if (action instanceof CashDividend) {
      CashDividend cd = (CashDividend) action;
      sb.append(cd.getCashAsset().getSymbol());
      sb.append(CORP_ACTION_DATA_DELIM);
      sb.append(cd.getValue());
    } else if (action instanceof Acquisition) {
      Acquisition acq = (Acquisition) action;
      sb.append(acq.getNewAsset().getSymbol());
      sb.append(CORP_ACTION_DATA_DELIM);
      sb.append(acq.getValue());
    } else if (action instanceof Spinoff) {
      Spinoff spinOff = (Spinoff) action;
      sb.append(spinOff.getNewAsset().getSymbol());
      sb.append(CORP_ACTION_DATA_DELIM);
      sb.append(spinOff.getValue());
    } else if (action instanceof Termination) {
      return "";
    }
    return sb.toString();
  }

  /**
   * Assets that share a symbol collapse into one entry.
   */
  private Set<String> getPrimarySymbols(Set<Asset> assets) {
    Set<String> symbols = Sets.newHashSet();
    for (Asset asset : assets) {
      symbols.add(asset.getSymbol());
    }
    return symbols;
  }

  /**
   * Scrambles the text using the asset symbol and date, then Base64-encodes the bytes so they fit
   * the string columns of the DTO.
   */
  private String encrypt(String data, String assetSymbol, LocalDate date) {
    DigestUtil digestUtil = new DigestUtil();
    byte[] scrambledBytes = digestUtil.scrambleString(data, 25, assetSymbol, date, "");
    return Base64.encodeBase64String(scrambledBytes);
  }

  /**
   * Reverses encrypt; it needs the same symbol and date that were used to scramble, which the row
   * supplies.
   */
  private String decrypt(String data, String assetSymbol, LocalDate date) {
    DigestUtil digestUtil = new DigestUtil();
    byte[] scrambledBytes = Base64.decodeBase64(data);
    return digestUtil.unscrambleString(scrambledBytes, assetSymbol, date, "");
  }
}
