/*
 * Stores and reads accounts as three pieces: an account row through one DAO, a set of
 * account-to-portfolio links through another, and tags through a tag manager. save writes the row,
 * reconciles the stored portfolio links with the account's current list, and then saves the tags.
 * getSet rebuilds Account objects from the row and its tags and attaches portfolio names only for
 * ResultType.FULL; the name, tag and header lookups all build on it. rename and delete read a zero
 * row count from the DAO as a missing account. SQLExceptions are rethrown as DataException.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.AccountDAO;
import com.teltavo.dataaccess.dao.AccountPortfolioDAO;
import com.teltavo.dataaccess.dto.AccountDTO;
import com.teltavo.dataaccess.dto.AccountPortfolioDTO;
import com.teltavo.dataaccess.key.AccountPortfolioKey;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.tag.AccountTagManager;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.account.Account;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class AccountManager implements IDataManagerSaveUnEncrypted<Account> {
	private static final Logger LOG = Logger.getLogger(AccountManager.class);
	
	@Inject
	private AccountTagManager tagManager;
	
	@Inject
	private AccountDAO accountDAO_;
	
	@Inject
	private AccountPortfolioDAO accountPortfolioDAO_;
	
	@Override
	public void save(Account account, IUserCredentials credentials) {
		try {
			AccountDTO dto = new AccountDTO();
			dto.setName(account.getName());
			dto.setDescription(account.getDescription());
			// The row is written before the links and tags, and a failure at any step is wrapped
			// without undoing the steps already done.
			accountDAO_.saveOrUpdate(dto);
			
			saveAccountPortfolioData(account, credentials);
			tagManager.saveTags(account, credentials);
		} catch (SQLException ex) {
			throw new DataException("Error saving account " + account.getName(), ex);
		}		
	}
	
	/**
	 * Computes a difference instead of rewriting every link. With stored links {P1, P2} and
	 * account portfolios {P2, P3}, the P1 link is deleted, P2 is removed from the collection as
	 * already stored, and only P3 is saved. remove is called on the collection that
	 * account.getPortfolios() returned.
	 */
	private void saveAccountPortfolioData(Account account, IUserCredentials credentials) throws SQLException {
		// The account may have modified the set of its portfolios
		Collection<String> portfolioNames = account.getPortfolios();
		
		String accountName = account.getName();
		List<AccountPortfolioDTO> dtos = accountPortfolioDAO_.findAllByAccount(accountName);
		// Delete all old associations that are no longer needed
		for (AccountPortfolioDTO dto : dtos) {
			String portfolioName = dto.getPortfolioName();
			if (portfolioNames.contains(portfolioName)) {
				// Remove string because it is already stored
				portfolioNames.remove(portfolioName);
			} else {
				// Detach because the association doesn't exist anymore
			    AccountPortfolioKey key = new AccountPortfolioKey();
			    key.setAccountName(accountName);
			    key.setPortfolioName(portfolioName);
				accountPortfolioDAO_.delete(key);
			}
		}

		// Create all remaining new associations
		for (String portfolioName : portfolioNames) {
			AccountPortfolioDTO dto = new AccountPortfolioDTO();
			dto.setAccountName(accountName);
			dto.setPortfolioName(portfolioName);
			accountPortfolioDAO_.saveOrUpdate(dto);
		}
	}

	@Override
	public void saveSet(Set<? extends Account> accounts, IUserCredentials credentials) {
		// Accounts are saved one at a time, so a failure partway leaves the earlier accounts
		// saved.
		for (Account account : accounts) {
			save(account, credentials);
			LOG.info("Account "+account.getName()+" saved to database");
		}
	}
	
	public SortedSet<Account> getSet(String accountName, ResultType resultType, IUserCredentials credentials) {
		try {
			SortedSet<Account> accounts = new TreeSet<>();

			// A null name means every account: each stored name is loaded by a recursive call that
			// makes its own lookups.
			if (accountName == null) {
				Set<String> names = getNames();
				for (String name : names) {
					accounts.addAll(getSet(name, resultType, credentials));
				}
			} else {
			    AccountDTO dto = accountDAO_.findByName(accountName);
				// An unknown name gives an empty set, not an exception.
				if (dto == null) return accounts;

				Set<Tag> tags = tagManager.getTags(accountName);
				Account account = new Account(dto.getName(), dto.getDescription(), tags);
				// Only FULL loads portfolio names; any other result type returns the account with
				// tags but no portfolios.
				if (resultType == ResultType.FULL) {
					Set<String> portfolioNames = getPortfolioNames(accountName);
					for (String portfolioName : portfolioNames) {
						account.addPortfolio(portfolioName);
					}
				}
				accounts.add(account);
			}
			return accounts;
			
		} catch (SQLException ex) {
			throw new DataException("Error getting account " + accountName, ex);
		}
	}
	
	public void rename(String oldName, String newName) {
		try {
			// The DAO's return value is read as the number of rows changed, so zero means no
			// account has the old name.
			if (accountDAO_.rename(oldName, newName) == 0) {
				throw new ModelObjectNotFoundException("Account " + oldName + " does not exist");
			}
		} catch (SQLException ex) {
			throw new DataException("Error renaming account " + oldName + " to " + newName, ex);
		}
	}

	public void delete(String name) {
		try {
			if (accountDAO_.delete(name) == 0) {
				throw new ModelObjectNotFoundException("Account " + name + " does not exist");
			}
		} catch (SQLException ex) {
			throw new DataException("Error deleting account " + name, ex);
		}
	}

	public Account getFromHeader(Account accountHeader, IUserCredentials credentials) {
		// Only the header's name is used. A null name makes getSet load every account, and the
		// first one in sort order is returned; an empty result gives null.
		Set<Account> accounts = getSet(accountHeader.getName(), ResultType.FULL, credentials);
		if (accounts.isEmpty()) return null;
		return accounts.iterator().next();
	}

	public SortedSet<String> getNames() {
		// The TreeSet sorts the names and drops duplicates from findAll.
		SortedSet<String> names = new TreeSet<String>();
		try {
		    List<AccountDTO> dtos = accountDAO_.findAll();
		    for (AccountDTO dto : dtos) {
		        String accountName = dto.getName();
		        names.add(accountName);
		    }
		} catch (SQLException ex) {
			throw new DataException("Error getting names", ex);
		}
		return names;
	}

	public SortedSet<Account> getSetForTag(Tag tag, ResultType type, IUserCredentials credentials) {
		SortedSet<Account> accounts = new TreeSet<Account>();
		// The tag is matched by its name alone, and each matching account is then loaded
		// separately with the requested result type.
		Set<String> accountNames = tagManager.getNamesByTag(tag.getName());
		for (String name : accountNames) {
			accounts.addAll(getSet(name, type, credentials));
		}
		return accounts;
	}
	
	public SortedSet<String> getNamesForTag(Tag tag) {
		return tagManager.getNamesByTag(tag.getName());
	}
	
	public Set<Tag> getTagsForName(String name) {
		return tagManager.getTags(name);
	}

	public SortedSet<String> getPortfolioNames(String accountName) {
		try {
			SortedSet<String> names = new TreeSet<String>();
			List<AccountPortfolioDTO> dtos = accountPortfolioDAO_.findAllByAccount(accountName);
			for (AccountPortfolioDTO dto : dtos) {
				names.add(dto.getPortfolioName());
			}
			return names;
		} catch (SQLException ex) {
			throw new DataException("Error getting portfolio names for account " + accountName, ex);
		}
	}	
	
}
