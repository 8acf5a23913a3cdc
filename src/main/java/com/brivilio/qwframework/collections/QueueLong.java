/*
 * FIFO queue of primitive longs in a ring buffer that tracks its element count separately, so
 * every array slot can be filled. enqueue grows the array when it is full, then writes at _tail;
 * dequeue reads at _head; both indices wrap modulo the array length. Growth goes through
 * setCapacity, which copies the elements to the front in queue order and resets _head to 0.
 */
package com.brivilio.qwframework.collections;

public final class QueueLong {
	static long[] _emptyArray = new long[0];
	// Implemented as a ring buffer
	// whenever _head meets _tail, it's time to grow

	private long[] _array;
	private int _head; // First valid element in the queue
	private int _tail; // Next free slot in the queue
	private int _size; // Number of elements.

	private static final int _GrowFactor = 200; // double each time
	private static final int _MinimumGrow = 4;

	public QueueLong() {
		_array = _emptyArray;
	}

	public QueueLong(int capacity) {
		if (capacity < 0)
			throw new IllegalArgumentException("Capacity can not be negative.");
		_array = new long[capacity];
		_head = 0;
		_tail = 0;
		_size = 0;
	}

	public int size() {
		return _size;
	}

	public void clear() {
		_head = 0;
		_tail = 0;
		_size = 0;
		_version++;
	}

	private int _version;

	public void enqueue(long item) {
		if (_size == _array.length) {
			// Doubles the length, computed in long so the product cannot overflow int, with a
			// floor of 4 extra slots: an empty array becomes 4, then 8, then 16.
			int newcapacity = (int) ((long) _array.length * _GrowFactor / 100);
			if (newcapacity < _array.length + _MinimumGrow) {
				newcapacity = _array.length + _MinimumGrow;
			}
			setCapacity(newcapacity);
		}

		_array[_tail] = item;
		_tail = (_tail + 1) % _array.length;
		_size++;
		_version++;
	}

	public long dequeue() {
		if (_size == 0)
			throw new RuntimeException("Queue is empty.");

		long removed = _array[_head];
		_head = (_head + 1) % _array.length;
		_size--;
		_version++;
		return removed;
	}

	public long peek() {
		if (_size == 0)
			throw new RuntimeException("Queue is empty.");

		return _array[_head];
	}

	// capacity must be >= _size
	private void setCapacity(int capacity) {
		long[] newarray = new long[capacity];
		if (_size > 0) {
			// A full buffer has _head == _tail, so it takes the two-copy path, e.g. length 4 and
			// head 2 copies slots 2-3 and then slots 0-1.
			if (_head < _tail) {
				System.arraycopy(_array, _head, newarray, 0, _size);
			} else {
				System.arraycopy(_array, _head, newarray, 0, _array.length
						- _head);
				System.arraycopy(_array, 0, newarray, _array.length - _head,
						_tail);
			}
		}
		_array = newarray;
		_head = 0;
		_tail = _size;
		_version++;
	}
}
