/*
 * Contract for a simulation core: advance one timestep with a color array, and receive rectangle
 * cell ids.
 */
package com.evralin.lb2m.lbm;

public interface LBMCore
{
  void computeTimestep(short[]color);
  void setRectangle(Integer[]cell_ids);
}
