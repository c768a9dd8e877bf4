/**
 * Stands in for the operator's billing service, through which the handset charged a purchase to
 * the phone bill. That service belongs to the handset and the operator's network and cannot be had
 * here, so this stand-in never charges anything: every purchase is answered unpaid. Overlay asks
 * service for each purchase. A test alone may put a subclass that answers paid in service; the
 * game never changes it.
 */
public class Billing
{
    /**
     * The service Overlay asks.
     */
    public static Billing service = new Billing();

    /**
     * Asks for item (1..5, as in ChessGame.onPurchase) to be charged at price, the text the offer
     * shows. Returns true only when the purchase is paid; this stand-in always returns false.
     */
    public boolean charge(int item, String price)
    {
        return false;
    }
}
