/*
 * Plain holder for one order. The game fills in the subject, its own order id, amount, currency,
 * goods id, extras, SKU type and callback URL, and the SDK's order number is set later. The
 * payment flow uses the goods id, SKU type and qkOrderNo for the store purchase. It then hands
 * qkOrderNo, productOrderId and skuType, plus extrasParams on success, back through the payment
 * callback.
 */
package com.torrora.android.sdk.bean;

/**
 * One purchase the game asks for; qkOrderNo is the SDK's order number once the backend made it.
 */
public class QGOrderInfo {
    public String orderSubject;
    public String productOrderId;
    /**
     * A boxed Double, so an amount that was never set stays null. It has a setter but no getter.
     */
    public Double amount;
    public String suggestCurrency;
    public String goodsId;
    public String extrasParams;
    /**
     * The payment receiver compares it with "subs" to tell a subscription from any other product.
     */
    public String skuType;
    public String callbackURL;
    /** Google Play, the one store the SDK pays through. */
    public String payType = "8";
    /**
     * Null until set. The store purchase and its consumption use it as the order key.
     */
    public String qkOrderNo;

    public String getOrderSubject() { return orderSubject; }
    public void setOrderSubject(String orderSubject) { this.orderSubject = orderSubject; }
    public String getProductOrderId() { return productOrderId; }
    public void setProductOrderId(String productOrderId) { this.productOrderId = productOrderId; }
    public void setAmount(Double amount) { this.amount = amount; }
    public void setSuggestCurrency(String suggestCurrency) { this.suggestCurrency = suggestCurrency; }
    public String getGoodsId() { return goodsId; }
    public void setGoodsId(String goodsId) { this.goodsId = goodsId; }
    public String getExtrasParams() { return extrasParams; }
    public void setExtrasParams(String extrasParams) { this.extrasParams = extrasParams; }
    public String getSkuType() { return skuType; }
    public void setSkuType(String skuType) { this.skuType = skuType; }
    public String getCallbackURL() { return callbackURL; }
    public void setCallbackURL(String callbackURL) { this.callbackURL = callbackURL; }
    public String getPayType() { return payType; }
    public String getQkOrderNo() { return qkOrderNo; }
    public void setQkOrderNo(String qkOrderNo) { this.qkOrderNo = qkOrderNo; }

    @Override
    public String toString() {
        // Lists every field, including the extras and the callback URL.
        return "QGOrderInfo{orderSubject=" + orderSubject + ", productOrderId=" + productOrderId + ", amount=" + amount
                + ", suggestCurrency=" + suggestCurrency + ", goodsId=" + goodsId + ", extrasParams=" + extrasParams
                + ", skuType=" + skuType + ", callbackURL=" + callbackURL + ", payType=" + payType + ", qkOrderNo=" + qkOrderNo + "}";
    }
}
