/*
 * Append-only growable list of ints kept in columns of 16384 entries, each allocated lazily when
 * its first slot is written. When every column slot is used, the outer column array grows by 16384
 * slots by copying references, so existing values stay in place. An index splits into column index
 * / 16384 and offset index % 16384, e.g. 16385 is column 1, offset 1.
 */
package com.brivilio.qwframework.collections;

public final class FastListInt
{
	private static final int ColumnSize = 1024 * 16;
	private static final int InitialColumns = 1024 * 16;
	private static final int ColumnIncrement = 1024 * 16;

	private int[][] items;
	private volatile int count;

	public FastListInt()
	{
		items = new int[InitialColumns][];
		count = 0;
	}

	public boolean add(int value)
	{
		int curColumn = count / ColumnSize;
		int curIndex = count % ColumnSize;
		if (curIndex == 0)
		{
			if (curColumn == items.length)
			{
				int[][] items2 = new int[items.length + ColumnIncrement][];
				for (int i = 0; i < items.length; i++)
					items2[i] = items[i];
				items = items2;
			}
			items[curColumn] = new int[ColumnSize];
		}
		int[] curArray = items[curColumn];
		curArray[curIndex] = value;
		count++;
		return true;
	}

	public int size()
	{
		return count;
	}

	public boolean isEmpty()
	{
		return count == 0;
	}

	public void clear()
	{
		// Clears the count first, then releases every column; later adds rebuild columns from
		// column 0.
		count = 0;
		for (int i = 0; i < items.length; i++)
			items[i] = null;
	}

	public int get(int index)
	{
		if (index >= count)
		{
			throw new ArrayIndexOutOfBoundsException("FastList.get");
		}
		int curColumn = index / ColumnSize;
		int curIndex = index % ColumnSize;
		int[] curArray = items[curColumn];
		return curArray[curIndex];
	}

	public int set(int index, int element)
	{
		if (index >= count)
		{
			throw new ArrayIndexOutOfBoundsException("FastList.get");
		}
		int curColumn = index / ColumnSize;
		int curIndex = index % ColumnSize;
		int[] curArray = items[curColumn];
		curArray[curIndex] = element;
		return element;
	}
}
