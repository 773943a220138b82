/*
 * Application subclass whose onCreate only calls the superclass, holding no state.
 */
package com.dravelin.feacapan;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate(){
		super.onCreate();
	}

}
