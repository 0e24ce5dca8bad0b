/*
 * Maps x positions to Integer annotation values, with Date keys stored as their millisecond time
 * so dates and numbers share one key space; every method locks on the instance.
 */
package org.achartengine.model;

import java.util.Date;
import java.util.HashMap;

public class AnnotationSeries {
  
  private HashMap<Double, Integer> mSeries;
  
  public AnnotationSeries() {
    mSeries = new HashMap<Double, Integer>();
  }

  public synchronized void add(double x, Integer l) {
    mSeries.put(x, l);
  }

  public synchronized void remove(double x) {
    mSeries.remove(x);
  }
  
  public synchronized void add(Date x, Integer l) {
    // A Date whose getTime() is 1000 is stored under key 1000.0, so getValue(1000.0) finds it.
    mSeries.put((double)x.getTime(), l);
  }

  public synchronized void remove(Date x) {
    mSeries.remove((double)x.getTime());
  }
  
  public synchronized Integer getValue(double x) {
    return mSeries.get(x);
  }

  public synchronized int size() {
    return mSeries.size();
  }

  public synchronized void clear() {
    mSeries.clear();
  }
  
  public synchronized HashMap<Double, Integer> getMap() {
    // Returns the internal map itself, so changes made through it change this series.
    return mSeries;
  }
}
