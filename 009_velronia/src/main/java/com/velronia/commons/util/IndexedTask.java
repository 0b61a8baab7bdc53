/*
 * Carries the index Threader assigns before a task runs; the worker thread is named from it.
 */
package com.velronia.commons.util;

public class IndexedTask {
	protected int index;
	
	public IndexedTask(){
		@SuppressWarnings("unused") String threadName = Thread.currentThread().getName();
	}
	
	public final void setIndex(int i){
		this.index = i;
	}
}
