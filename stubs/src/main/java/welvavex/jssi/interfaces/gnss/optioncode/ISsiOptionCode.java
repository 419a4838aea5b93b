// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): option code installation on the receiver.
package welvavex.jssi.interfaces.gnss.optioncode;

import welvavex.jssi.interfaces.AsyncCallback;

public interface ISsiOptionCode {
    void beginInstallOptionCode(String optionCode, AsyncCallback<Void> callback);
}
