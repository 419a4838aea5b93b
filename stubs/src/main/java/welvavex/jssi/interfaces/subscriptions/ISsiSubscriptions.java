// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the subscriptions interface of a sensor.
package welvavex.jssi.interfaces.subscriptions;

import java.util.List;

public interface ISsiSubscriptions {
    List<SubscriptionType> listSupportedSubscriptionTypes();
    boolean hasSubscription(SubscriptionType type);
    ISubscription getSubscription(SubscriptionType type);
}
