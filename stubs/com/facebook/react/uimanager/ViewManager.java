// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.uimanager;

/** Creates native views of type T with shadow nodes of type C. */
public abstract class ViewManager<T, C> {}
