package com.dravelin.face.engine;

/*
 * Stand-in for the face SDK facade under its second name: the same class as
 * com.dravelin.sdk.engine.FaceEngine (stubs/java), which holds the code.
 */
public class FaceEngine extends com.dravelin.sdk.engine.FaceEngine {
}
