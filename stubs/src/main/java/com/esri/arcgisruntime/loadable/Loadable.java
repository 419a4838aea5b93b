// Stand-in for the map SDK's Loadable interface: objects that load their content in the background.
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public interface Loadable {
    LoadStatus getLoadStatus();

    ArcGISRuntimeException getLoadError();

    void loadAsync();

    void retryLoadAsync();

    void addDoneLoadingListener(Runnable listener);
}
