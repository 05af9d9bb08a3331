/*
 * Maps raw preferred-network-mode values, as read by NetUtils.networkType, to a 2G, 3G or 4G
 * label; each constant owns a disjoint set of values.
 */
package com.evberel.intelli3g;

public enum NetworkType
{
	NT_2G("2G", new int[] { 1 }), NT_3G("3G", new int[] { 0, 2, 3, 4, 5, 6, 7 }), NT_4G("4G", new int[] { 8, 9, 10,
			11, 12 });

	private String typeName;

	private int[]  networkTypes;

	private NetworkType(String typeName, int[] networkTypes)
	{
		this.typeName = typeName;
		this.networkTypes = networkTypes;
	}

	public int[] getNetworkTypes()
	{
		return networkTypes;
	}

	public String getTypeName()
	{
		return typeName;
	}

	/**
	 * Returns the label with the value in brackets, e.g. 2 gives "3G(2)", while an unlisted 13
	 * gives just "(13)".
	 */
	public static String getTypeName(int networkType)
	{
		for (NetworkType networkTypeValue : NetworkType.values())
		{
			for (int type : networkTypeValue.getNetworkTypes())
			{
				if (type == networkType)
				{
					return networkTypeValue.getTypeName() + "(" + networkType + ")";
				}
			}
		}
		return "(" + networkType + ")";
	}

	public static NetworkType getType(int networkType)
	{
		for (NetworkType networkTypeValue : NetworkType.values())
		{
			for (int type : networkTypeValue.getNetworkTypes())
			{
				if (type == networkType)
				{
					return networkTypeValue;
				}
			}
		}
		// An unlisted value is reported as NT_2G.
		return NetworkType.NT_2G;
	}
}
