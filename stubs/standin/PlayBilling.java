// Stand-in for the Google Play Billing library, which these machines lack: a purchase answers unpaid unless a test's
// own call to setPaid(true) set it paid.
package standin;

public class PlayBilling {

    private static boolean paid;

    public static void setPaid(boolean paid) {
        PlayBilling.paid = paid;
    }

    public static boolean purchase(String productId) {
        return paid;
    }
}
