/*
 * Adds to ApiBaseRequest a product, four short-named strings and a purchase flag, each with a
 * plain getter and setter. The flag is read through isPurchase and written through setPurchase.
 */
package qualatix.com.quiz360.model;

/**
 * Object posted to server describing an in-app purchase
 */
public class ApiIAP extends ApiBaseRequest {

    private String product;

    private String dp;
    private String pl;
    private String pt;
    private String oID;

    /**
     * The flag defaults to false, so an instance reads as not a purchase until setPurchase(true)
     * is called.
     */
    private boolean isPurchase;

    public String getDp() {
        return dp;
    }

    public String getPl() {
        return pl;
    }

    public String getProduct() {
        return product;
    }

    public String getPt() {
        return pt;
    }

    public String getoID() {
        return oID;
    }

    public boolean isPurchase() {
        return isPurchase;
    }

    public void setDp(String dp) {
        this.dp = dp;
    }

    public void setPl(String pl) {
        this.pl = pl;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public void setPurchase(boolean purchase) {
        isPurchase = purchase;
    }

    public void setoID(String oID) {
        this.oID = oID;
    }
}
