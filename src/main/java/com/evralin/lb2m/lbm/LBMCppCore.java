/*
 * Implements LBMCore by handing all work to a native library. The constructor loads "lbmv2" and
 * then calls init with the parameters, so native methods are usable only after that succeeds.
 * Otherwise the constructor throws UnsatisfiedLinkError. computeTimestep forwards to
 * nativeTimestep, and setRectangle converts boxed ids to an int array for the native overload. The
 * getters expose native-side arrays and values.
 */
package com.evralin.lb2m.lbm;

import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;

public class LBMCppCore implements LBMCore {

	// reference to C++ application class
	private long cpp_ref;

	// constructor
	public LBMCppCore(Parameter parameter) throws UnsatisfiedLinkError {
		// load required native library
		System.loadLibrary("lbmv2");
		
		// call constructor in C++ (void)	
		init(parameter);
	}
	
	// native methods
	public native void init(Parameter parameter);
	public native void nativeTimestep(Parameter global, short[] color);
	public native void setRectangle(int[] arr);
	public native int[] getTopOutflow();
	public native int[] getRightOutflow();
	public native int[] getBottomOutflow();
	public native int[] getLeftOutflow();
	public native int getx();
	public native int gety();
	public native int getNumCells();
	public native float getTau();
	public native float[] getF();
	public native int[] getTopWall();
	public native int[] getRightWall();
	public native int[] getBottomWall();
	public native int[] getLeftWall();
	public native int[] getInnerCells();
	public native float[] getTopInflow();
	public native float[] getRightInflow();
	public native float[] getBottomInflow();
	public native float[] getLeftInflow();

	// methods
	@Override
	public void computeTimestep(short[] color) {
		// Reads the static Global.Parameter on each call instead of keeping the constructor's
		// argument.
		nativeTimestep(Global.Parameter, color);
	}
	
	@Override 
	public void setRectangle(Integer[] cell_ids) {

		// copy Integer array into primitive int array.
		int[] tmp_array = new int[cell_ids.length];
		for(int i = 0; i<cell_ids.length;++i) {
			// Auto-unboxing throws NullPointerException if any element is null. An empty input
			// passes an empty array on.
			tmp_array[i] = cell_ids[i];
		}
		
		// pass it to LB method.
		this.setRectangle(tmp_array);
	}

	
}
