/*
 * Relays integer codes that arrive from native code to registered listeners. eventFromJNI records
 * the code and has the shared handler start one new thread per listener. Each thread calls its
 * listener only when the code is negative.
 */
package com.telvetor.android.jni.listener;

import android.util.Log;

import java.util.ArrayList;

import unnamed.ValueChangeListener;

public class JNIEventHandler  {
	public int errorCode;
	private ArrayList<ValueChangeListener> listeners = new ArrayList<ValueChangeListener>();

	private static JNIEventHandler inst;

	public static JNIEventHandler getJNIEventHandler() {
		if (inst == null)
			inst = new JNIEventHandler();
		return inst;
	}

	public void eventFromJNI(int intCode) {
		Log.d("JNIEventHandler", "Receive Error Code = " + intCode);
		errorCode = intCode;
		// The notification goes through the shared instance, so when this method runs on any other
		// instance, only the singleton's listeners are called.
		getJNIEventHandler().receivedNotify(errorCode);
	}

	public void addListener(ValueChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ValueChangeListener listener) {
		// ArrayList.remove drops only the first equal entry, so a listener added twice must be
		// removed twice.
		listeners.remove(listener);
	}

	public void receivedNotify(int errorCode) {
		if (listeners.size() > 0) {
			for (ValueChangeListener listener : listeners) {
				// One thread per listener per event, so listeners run concurrently and in no set
				// order; for example, code -3 with two listeners starts two threads, and each
				// calls onValueChanged(-3).
				new Thread(new ErrorNotifier(listener, errorCode)).start();
			}
		}
	}
	
	public class ErrorNotifier implements Runnable {

		ValueChangeListener listener;
		int code;

		public ErrorNotifier(ValueChangeListener listener, int errorCode) {
			JNIEventHandler.this.errorCode = errorCode;
			this.code = errorCode;
			this.listener = listener;
		}

		public void run() {
			if (listener != null) {
				// Checks the captured code, not the shared errorCode. The
				// listener gets code only if code is negative.
				if(code<0){
					listener.onValueChanged(code);
				}
			}
		}
	}
}
