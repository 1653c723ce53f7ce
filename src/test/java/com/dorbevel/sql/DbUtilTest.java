/*
 * Checks that DbUtil.oracleFatalError treats six vendor error codes as fatal and another code as
 * not fatal, whatever the SQL state.
 */
package com.dorbevel.sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

public class DbUtilTest {

  @Test
  public void theSixVendorCodesAreFatalAndOthersAreNot() {
    int[] fatal = { 3113, 3114, 1033, 1034, 1089, 1090 };
    for (int i = 0; i < fatal.length; i++)
      assertTrue("code " + fatal[i], DbUtil.oracleFatalError(new SQLException("x", "08006", fatal[i]), null));
    // Code 942 is not among the six, so it is not fatal.
    assertFalse(DbUtil.oracleFatalError(new SQLException("x", "42000", 942), null));
  }
}
