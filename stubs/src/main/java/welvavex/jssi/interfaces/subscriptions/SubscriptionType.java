// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): kinds of subscription.
package welvavex.jssi.interfaces.subscriptions;

public enum SubscriptionType {
    RTX, XFill
}
