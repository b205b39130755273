/*
 * One-method callback that a request calls with its outcome; callers must handle a null list as
 * well as a filled one.
 */
package com.alrano.android.listener;

import java.util.ArrayList;

/**
 * Gets the outcome of a request: null after success (or a module's missing answer), else a list
 * holding an error code or the module's answer.
 */
public interface AppListener {

	void onServerSync(ArrayList<String> result);

}
