/*
 * Holds four private string fields and declares no constructors or methods.
 */
package com.velremex.web;

public class KeywordTangleResponse {
    private String text;
    private String forward;
    private String reverse;
    private String shuffled;
}
