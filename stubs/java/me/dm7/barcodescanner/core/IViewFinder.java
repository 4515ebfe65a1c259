// Stand-in for dm77's barcodescanner IViewFinder: the frame drawn over the camera picture.
package me.dm7.barcodescanner.core;

public interface IViewFinder {

    void setSquareViewFinder(boolean isSquareViewFinder);
}
