/*
 * Generic FIFO queue backed by a circular array whose length starts at 1 and doubles when full, so
 * the length is always a power of two. add writes at _tail and remove reads at _head, each index
 * wrapping modulo the length. One slot is always left empty, so _head == _tail means the queue is
 * empty. The iterator walks from _head to _tail without removing anything.
 */
package com.brivilio.qwframework.collections;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayQueue<E> implements Serializable, Iterable<E>
{
	private static final long serialVersionUID = 1L;
	private int _head = 0;
	private int _tail = 0;
	private E[] _queue = (E[])new Object[1];

	public boolean add(E e)
	{
		doubleCapacityIfNeeded();
		_queue[_tail] = e;
		_tail = (_tail + 1) % _queue.length;
		return true;
	}

	public boolean offer(E e) { return add(e); }

	public E remove()
	{
		if (isEmpty()) throw new NoSuchElementException();
		E element = _queue[_head];
		_head = (_head + 1) % _queue.length;
		return element;
	}

	public E poll()
	{
		return (isEmpty() ? null : remove());
	}

	public E element()
	{
		if (isEmpty()) throw new NoSuchElementException();
		return _queue[_head];
	}
	
	public E peek() { return (isEmpty() ? null : _queue[_head]); }

	/**
	 * This depends on the power-of-two length: the mask turns a negative difference into the
	 * wrapped count, e.g. length 8, head 6, tail 2 gives (2 - 6) & 7 = 4.
	 */
	public int size() { return (_tail - _head) & (_queue.length - 1); }

	public boolean isEmpty() { return (_tail == _head); }

	public Iterator<E> iterator()
	{
		return new IteratorImpl();
	}

	int capacity()
	{
		return _queue.length;
	}

	private void doubleCapacityIfNeeded()
	{
		// Grows when one more add would make _tail reach _head, so the initial length 1 becomes 2
		// before the first add. Elements are copied to the front in queue order, and _head and
		// _tail are reset to match.
		int next = (_tail + 1) % _queue.length;
		if (next == _head)
		{
			int c = _queue.length << 1;
			Object[] values = new Object[c];
			int s = size();
			for (int i = 0; i != s; i++)
				values[i] = _queue[(_head + i) % _queue.length];
			_queue = (E[])values;
			_head = 0;
			_tail = s;
		}
	}

	private class IteratorImpl implements Iterator<E>
	{
		private int _index = _head;

		public boolean hasNext()
		{
			return (_index != _tail);
		}

		public E next()
		{
			if (!hasNext()) throw new NoSuchElementException();
			E element = _queue[_index];
			_index = (_index + 1) % _queue.length;
			return element;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
