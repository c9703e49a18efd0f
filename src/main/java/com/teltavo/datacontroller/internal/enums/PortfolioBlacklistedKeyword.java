package com.teltavo.datacontroller.internal.enums;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

/**
 * Enum class that keeps list of blacklisted words to be used in portfolio/account name validation
 * 
 */
public enum PortfolioBlacklistedKeyword {
   
    CASH(1, "CASH");

    /**
     * The text.
     */
    private String text;
    
    /**
     * The id.
     */
    private int id;

    /**
     * Instantiates a new Portfolio blacklisted Keyword.
     *
     * @param id the id
     * @param text the text
     */
    private PortfolioBlacklistedKeyword(int id, String text) {
        this.id = id;
        this.text = text;
    }

    /**
     * Get word
     *
     * @return String
     */
    public String getWord() {
        return text;
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public int getid() {
        return id;
    }
    
    /**
     * Returns true if the provided word is blacklisted
     * @param word the search word
     * @return whether or not the provided word is blacklisted
     */
    public static boolean isBlacklisted(String word) {
        // Null and "" both fail with IllegalArgumentException, but a whitespace-only word passes
        // the check.
        Preconditions.checkArgument(StringUtils.isNotEmpty(word));
        PortfolioBlacklistedKeyword[] keywords = PortfolioBlacklistedKeyword.values();
        for (PortfolioBlacklistedKeyword keyword : keywords) {
            if (keyword.getWord().equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates whether or not the specified input contains any blacklisted words or variations of blacklisted words.
     * For example, it would match Cash$, Cash@, etc
     * @param word the input to search
     * @return whether or not the input is contains any blacklisted word
     */
    public static boolean containsBlacklistedText(String word) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(word));
        PortfolioBlacklistedKeyword[] keywords = PortfolioBlacklistedKeyword.values();
        for (PortfolioBlacklistedKeyword keyword : keywords) {
            // The test is a case-insensitive substring match: "Cash$" becomes "CASH$", which
            // contains "CASH", so it matches, and so does "Petty cash". It returns on the first
            // keyword found.
            if (keyword.getWord().equalsIgnoreCase(word) || word.toUpperCase().contains(keyword.getWord().toUpperCase())) {
                return true;
            }
        }
        return false;
    }

}
