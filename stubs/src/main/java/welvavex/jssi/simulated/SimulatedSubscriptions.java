// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): subscriptions and option codes of the simulated receiver; subscriptions come from its settings (ReceiverConfig: subscription.<SubscriptionType> = <start yyyy-MM-dd> <end yyyy-MM-dd>), an installed option code is only recorded.
package welvavex.jssi.simulated;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import welvavex.jssi.interfaces.AsyncCallback;
import welvavex.jssi.interfaces.gnss.optioncode.ISsiOptionCode;
import welvavex.jssi.interfaces.subscriptions.ISsiSubscriptions;
import welvavex.jssi.interfaces.subscriptions.ISubscription;
import welvavex.jssi.interfaces.subscriptions.SubscriptionType;

final class SimulatedSubscriptions implements ISsiSubscriptions, ISsiOptionCode {
    private final SimulatedSensor sensor;
    private volatile String optionCode;

    SimulatedSubscriptions(SimulatedSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public List<SubscriptionType> listSupportedSubscriptionTypes() {
        return Arrays.asList(SubscriptionType.values());
    }

    @Override
    public boolean hasSubscription(SubscriptionType type) {
        return getSubscription(type) != null;
    }

    /** The subscription of the settings, with the option code installed last. */
    @Override
    public ISubscription getSubscription(SubscriptionType type) {
        String[] dates = ReceiverConfig.load().group("subscription").getOrDefault(type.name(), "").split("\\s+");
        if (dates.length < 2) {
            return null;
        }
        return new Subscription(type, ReceiverConfig.date(dates[0]), ReceiverConfig.date(dates[1]), optionCode);
    }

    @Override
    public void beginInstallOptionCode(String optionCode, AsyncCallback<Void> callback) {
        sensor.whenConnected(callback, () -> {
            this.optionCode = optionCode;
            SimulatedSensor.succeed(callback, null);
        });
    }

    private record Subscription(SubscriptionType subscriptionType, Date start, Date end, String option) implements ISubscription {
        @Override
        public SubscriptionType getSubscriptionType() {
            return subscriptionType;
        }

        @Override
        public Date getStart() {
            return start;
        }

        @Override
        public Date getEnd() {
            return end;
        }

        @Override
        public String getOption() {
            return option;
        }
    }
}
