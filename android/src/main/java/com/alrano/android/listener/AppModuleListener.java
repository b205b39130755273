/*
 * Callback interface for module loaded, closed, failed and cached events.
 */
package com.alrano.android.listener;

public interface AppModuleListener {

	void onModuleLoaded();

	void onModuleClosed();

	void onModuleFailed();
	
	void onModuleCached();

}
