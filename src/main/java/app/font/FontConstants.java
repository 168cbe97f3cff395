/*
 * Constant interface exposing a byte step table and CharTable's resource ids to implementers.
 */
package app.font;

import app.font.tables.CharTable;

public interface FontConstants extends BaseConstants {

    byte[] byteSteps = new byte[]{4, 10, 16, 24};
    int[] resourceIds = CharTable.resourceIds;
	
}
