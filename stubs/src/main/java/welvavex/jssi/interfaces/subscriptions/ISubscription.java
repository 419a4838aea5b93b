// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a subscription held by the receiver.
package welvavex.jssi.interfaces.subscriptions;

import java.util.Date;

public interface ISubscription {
    SubscriptionType getSubscriptionType();
    Date getStart();
    Date getEnd();
    String getOption();
}
