package com.telverel.util;

/**
 * An immutable pair of values; ProtocolBase queues a command byte with its payload in one.
 */
public final class Pair<A, B> {
	/**
	 * The fields are final, but the objects they refer to may still change.
	 */
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> of(A first, B second) {
		return new Pair<A, B>(first, second);
	}
}
