/*
 * Lists the search types accepted from input. Each has a unique type name used for lookup and a
 * syntax naming the query form it is built as, which several types share.
 */
package com.velremex.model;

import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

public enum SearchType {

    TERM("term", "term"),
    PREFIX("prefix", "prefix"),
    /**
     * SUFFIX and WILDCARD share the wildcard syntax, and MATCH_PHRASE_SUFFIX uses
     * match_phrase_prefix, so a syntax cannot be mapped back to one constant.
     */
    SUFFIX("wildcard", "suffix"),
    WILDCARD("wildcard", "wildcard"),
    MATCH_PHRASE("match_phrase", "match_phrase"),
    MATCH_PHRASE_PREFIX("match_phrase_prefix", "match_phrase_prefix"),
    MATCH_PHRASE_SUFFIX("match_phrase_prefix", "match_phrase_suffix"),
    RANGE("range", "range"),
    BOOL_MUST("must", "bool_must"),
    BOOL_MUST_NOT("must_not", "bool_must_not"),
    EXISTS("exists", "exists");

    private final static Log log = Log.getLogger(SearchType.class);

    private String syntax;

    private String type;

    SearchType(String syntax, String type) {
        this.syntax = syntax;
        this.type = type;
    }

    /**
     * Matches on type, not syntax: "Suffix" yields SUFFIX while "wildcard" yields WILDCARD.
     * Unmatched input throws AppArgumentException.
     */
    public static SearchType findByType(String typeAsString) {
        log.trace("SearchType: {}", typeAsString);

        typeAsString= typeAsString.toLowerCase(); // make case-insensitive
        for(SearchType type : SearchType.values()) {
            if(type.type.equals(typeAsString)){
                return type;
            }
        }

        throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, "Unsupported search_type: " + typeAsString);
    }


    public String type() {return this.type;}

    public String syntax() {return this.syntax;}
}
