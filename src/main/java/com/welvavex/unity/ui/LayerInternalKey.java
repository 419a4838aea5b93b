package com.welvavex.unity.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * Keys must fill a contiguous block starting at Integer.MIN_VALUE. A new constant takes the next
 * value after the last one.
 */
public enum LayerInternalKey
{
	CHILD_WORK_ORDERS(Integer.MIN_VALUE),
	FORM_ASSETS(Integer.MIN_VALUE + 1),
	WORK_ORDER_FORMS(Integer.MIN_VALUE + 2),
	HEAT_MAP(Integer.MIN_VALUE + 3),
	BASE_LAYER(Integer.MIN_VALUE + 4),
	SELECTION_LAYER(Integer.MIN_VALUE + 5),
	DESTINATION_LAYER(Integer.MIN_VALUE + 6),
	DRAWING_LAYER(Integer.MIN_VALUE + 7),
	POLYGON_LAYER(Integer.MIN_VALUE + 8),
	TELOG_SITES(Integer.MIN_VALUE + 9);
	

	private final long key;

	/**
	 * Stays Integer.MIN_VALUE until the first showInLayerSwitcher call runs the key check.
	 */
	private static long maxInternalKey = Integer.MIN_VALUE;
	
	private LayerInternalKey(int key)
	{
		this.key = key;
	}

	public long getKey()
	{
		return key;
	}

	public boolean equalsKey(long test)
	{
		return key == test;
	}

    /**
     * test if the call being made from Unity is to lookup the
     * layer that should be shown in the Switcher or not
     * @param test
     * @return true if the call should be shown in the layer switcher
     */
    public static boolean showInLayerSwitcher(long test)  {
        // Initialize max value for internal key
        if (maxInternalKey == Integer.MIN_VALUE) {
            // Check for any duplicate keys
            Set<Long> keys = new HashSet<>();
            for (LayerInternalKey key : LayerInternalKey.values()) {
                if (keys.contains(key.getKey()))
                    throw new RuntimeException("Duplicate key in BaseMapScreen.LayerInternalKey enumeration");
                // With 10 constants, any key at Integer.MIN_VALUE + 10 or above throws. Together
                // with the duplicate check, keys must be exactly MIN_VALUE to MIN_VALUE + 9.
                if (key.getKey() >= (Integer.MIN_VALUE + LayerInternalKey.values().length)) {
                    throw new RuntimeException("Unexpected key value in BaseMapScreen.LayerInteralKey enumeration. Expected max: " + String.valueOf(Integer.MIN_VALUE + LayerInternalKey.values().length) + " found key: " + key.getKey());
                }
                keys.add(key.getKey());
                if (key.getKey() > maxInternalKey)
                    maxInternalKey = key.getKey();
            }
        }

        // Only ids above the highest internal key are shown, so every internal layer stays hidden.
        return test > maxInternalKey;
    }
}
