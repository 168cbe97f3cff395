/*
 * Constant table of six resource ids, where (int)0xffffffff equals -1.
 */
package app.font.tables;

public interface CharTable {

    int[] resourceIds = new int[]{
			0x10001, (int)0xffffffff, 0x10002, 0x10003, (int)0xffffffff, 0x10004
	    };
}
