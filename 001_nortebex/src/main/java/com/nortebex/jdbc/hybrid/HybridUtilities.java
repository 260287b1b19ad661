package com.nortebex.jdbc.hybrid;

import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.support.RebrandingUtilities;
import com.nortebex.utilities.JDBCVersion;

import java.lang.reflect.Constructor;

/**
 * Utility class with hybrid-specific logic.
 */
public class HybridUtilities {
  /**
   * Static members only. The private constructor prevents instantiation.
   */
  private HybridUtilities() { }

  /**
   * Initializes the ExceptionConverter with branding specific to the JDBC
   * version provided.
   * @param version JDBCVersion to set
   */
  public static void setExceptionConverter(JDBCVersion version) {
    // A switch on a null enum throws NullPointerException before any case is tried.
    switch (version) {
      case JDBC4:
      case JDBC41:
      case JDBC42:
        ExceptionConverter.setInstance(createJDBC4ExceptionConverter());
        break;
      default:
        // An unlisted version leaves the current converter in place. This assert only fails when
        // assertions are enabled.
        assert false;
    }
  }

  /**
   * @return a newly instantiated JDBC4ExceptionConverter
   */
  private static ExceptionConverter createJDBC4ExceptionConverter() {
      // The class is loaded by name so its package follows the branding. Any failure to load,
      // construct or cast is rethrown as an unchecked RuntimeException that wraps the cause.
      try {
        // Assumes classes are on the classpath and constructors exist.
        Class<?>       JDBC4ExceptionConverterClass       = Class.forName( getJDBC4ExceptionConverterClassName() );
        Constructor<?> JDBC4ExceptionConverterConstructor = JDBC4ExceptionConverterClass  .getConstructor();
        Object         JDBC4ExceptionConverterObj         = JDBC4ExceptionConverterConstructor.newInstance();

        return (ExceptionConverter) JDBC4ExceptionConverterObj;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
  }

  /**
   * @return JDBC4ExceptionConverter branded class name
   */
  private final static String getJDBC4ExceptionConverterClassName () {
    // If getPackageBranding() returned "nortebex", this yields
    // com.nortebex.exceptions.jdbc4.JDBC4ExceptionConverter.
    return String.format("com.%s.exceptions.jdbc4.JDBC4ExceptionConverter", RebrandingUtilities.getPackageBranding());
  }
}
