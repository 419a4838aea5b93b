// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the application that uses the SDK.
package welvavex.jssi.interfaces;

public interface IIsvDetails {
    String getIsvName();
    String getApplicationId();
}
