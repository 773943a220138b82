/*
 * Sets the static FaceGarraDorHelper.bGarraDorClose flag to true when run, printing any exception
 * it catches.
 */
package com.garrador.application;

import garrador.FaceGarraDorHelper;

public class FlagSetterTask implements Runnable {

    @Override
    public void run() {

        try {
            FaceGarraDorHelper.bGarraDorClose = true;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
