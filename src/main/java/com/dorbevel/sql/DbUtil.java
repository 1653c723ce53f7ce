/*
 * Classifies a SQLException as fatal by its vendor error code, matched against a fixed set of
 * Oracle codes for a lost link or a database that is down or shutting down.
 */
package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class DbUtil {

  public static final int ERROR_CODE_ORA_END_OF_FILE_ON_COM_CHANNEL          = 3113;
  public static final int ERROR_CODE_ORA_NOT_CONNECTED_TO_ORACLE             = 3114;
  public static final int ERROR_CODE_ORA_INIT_SHUTDOWN_IN_PROGRESS           = 1033;
  public static final int ERROR_CODE_ORA_ORACLE_NOT_AVAILABLE                = 1034;
  public static final int ERROR_CODE_ORA_IMMEDIATE_SHUTDOWN_IN_PROGRESS      = 1089;
  public static final int ERROR_CODE_ORA_SHUTDOWN_IN_PROGRESS_CONN_NOT_PERMITTED = 1090;


  /**
   * Only the given exception's own code is checked, not any chained exception. Example: code 3113
   * returns true, code 0 returns false.
   */
  public static boolean oracleFatalError (SQLException exc, Connection physicalConnection) {

    boolean retVal = false;
    int errorCode = exc.getErrorCode();


    if ( errorCode == ERROR_CODE_ORA_END_OF_FILE_ON_COM_CHANNEL ||
         errorCode == ERROR_CODE_ORA_NOT_CONNECTED_TO_ORACLE ||
         errorCode == ERROR_CODE_ORA_INIT_SHUTDOWN_IN_PROGRESS ||
         errorCode == ERROR_CODE_ORA_ORACLE_NOT_AVAILABLE ||
         errorCode == ERROR_CODE_ORA_IMMEDIATE_SHUTDOWN_IN_PROGRESS ||
         errorCode == ERROR_CODE_ORA_SHUTDOWN_IN_PROGRESS_CONN_NOT_PERMITTED) {

         retVal = true;
    }

    return retVal;
  }
}
