package com.brirenia.letshear.utils;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

/**
 * FlowableOnSubscribe that keeps the emitter it is subscribed with for later use.
 * @param <T>
 */

public class MyFlowableOnSubscribe<T> implements FlowableOnSubscribe<T> {
	/**
	 * Null before the first subscription; each later subscription overwrites it, keeping only the
	 * newest.
	 */
	private FlowableEmitter emitter;

	@Override
	public void subscribe(FlowableEmitter emitter) throws Exception {
		this.emitter = emitter;
	}

	public FlowableEmitter getEmitter() {
		return emitter;
	}
}
