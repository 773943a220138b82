/*
 * Side from which FpView draws its finger slot: left, right or top edge.
 */
package com.dravelin.fpcam.inds.capfplib;

public enum CapFpDirec {

    Left, Right, Top

}
