package com.lorrerex.audio.base;

/**
 * Thread-safe int FIFO shared by the audio input and output threads. A full queue doubles its
 * capacity, so Add never fails; Pool throws when the queue is empty.
 */
public class CQUEUE {
	private int[] buffer;
	private int head = 0;
	private int size = 0;

	public CQUEUE() {
		this(1024);
	}

	public CQUEUE(int capacity) {
		buffer = new int[Math.max(capacity, 1)];
	}

	public synchronized void Add(int value) {
		if (size == buffer.length) {
			int[] grown = new int[buffer.length * 2];
			for (int i = 0; i < size; i++) {
				grown[i] = buffer[(head + i) % buffer.length];
			}
			buffer = grown;
			head = 0;
		}
		buffer[(head + size) % buffer.length] = value;
		size++;
	}

	public synchronized void Add(int[] data, int len) {
		for (int i = 0; i < len; i++) {
			Add(data[i]);
		}
	}

	public synchronized void Clear() {
		head = 0;
		size = 0;
	}

	public synchronized boolean HasData() {
		return size > 0;
	}

	public synchronized int getDataSize() {
		return size;
	}

	public synchronized int Pool() throws Exception {
		if (size == 0) {
			throw new Exception("CQUEUE is empty");
		}
		int value = buffer[head];
		head = (head + 1) % buffer.length;
		size--;
		return value;
	}
}
