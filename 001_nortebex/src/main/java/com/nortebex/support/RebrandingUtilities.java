/*
 * Reads the brand from this class's own package name at run time, so it follows any renaming of
 * the packages.
 */
package com.nortebex.support;

/**
 * Tells the brand that names the driver's packages (com.BRAND.*), so classes looked up by name
 * follow the packages the driver is built in.
 */
public final class RebrandingUtilities
{
    private RebrandingUtilities() { }

    /**
     * @return the second part of this class's package name, e.g. "nortebex" for com.nortebex.support.
     */
    public static String getPackageBranding()
    {
        // Splits on a literal dot; index 1 needs at least two package segments.
        return RebrandingUtilities.class.getPackageName().split("\\.")[1];
    }
}
