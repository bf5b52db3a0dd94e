/*
 * Stores the ObservableEmitter passed to subscribe so other code can emit items through it later.
 */
package com.brirenia.letshear.utils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class MyOberservableOnSubscribe<T> implements ObservableOnSubscribe<T> {

	/**
	 * Returns null until subscribe runs; each later subscription replaces the stored emitter.
	 */
	public ObservableEmitter getEmitter() {
		return emitter;
	}

	private ObservableEmitter emitter;

	@Override
	public void subscribe(ObservableEmitter<T> emitter) throws Exception {
		this.emitter = emitter;
	}
}
