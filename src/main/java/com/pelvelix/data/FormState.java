package com.pelvelix.data;

/**
 * All mutable form data for a player whilst they are filling out a GUI report.
 * One instance lives per player inside {@link com.pelvelix.ReportSystem#getFormStates()}.
 */
public class FormState {
    /**
     * String fields start as empty strings rather than null, and both indices start at 0.
     */
    public String reportedUsername = "";
    public int    reasonIndex      = 0;
    public String discord          = "";
    public int    serverIndex      = 0;
    public String notes            = "";
    /** "PLAYER" | "BUG" | "STAFF" */
    public String reportType       = "PLAYER";
    /** Free-text explanation entered in the form. */
    public String elaborate        = "";
}
